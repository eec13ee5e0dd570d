/*
 * Thread-safe per-item counter behind a site's deposit; every method locks on the instance. add
 * ignores null ids and non-positive amounts, and take removes an entry when it reaches zero, so
 * these two methods never leave zero or negative counts behind. LinkedHashMap keeps the items in
 * insertion order.
 */
package de.ralradex.prefabbuilder.core.site;

import java.util.LinkedHashMap;
import java.util.Map;

/** Zählung pro Item. */
public final class MaterialStock {

    /** itemId → Menge. */
    private Map<String, Integer> items = new LinkedHashMap<>();

    /** Alle Zugriffe sind synchronisiert, da mehrere Threads zugreifen können. */
    public synchronized int get(String itemId) {
        Integer n = items.get(itemId);
        // Unknown items count as 0.
        return n == null ? 0 : n;
    }

    public synchronized int total() {
        int sum = 0;

        for (int n : items.values()) {
            sum += n;
        }

        return sum;
    }

    public synchronized void add(String itemId, int n) {
        if (itemId == null || n <= 0) {
            return;
        }

        // Adds to an existing count: 5 of an item plus add(…, 3) gives 8.
        items.merge(itemId, n, Integer::sum);
    }

    /** Eine Einheit geholt; {@code false} wenn leer. */
    public synchronized boolean take(String itemId) {
        Integer n = items.get(itemId);

        if (n == null || n <= 0) {
            return false;
        }

        // The entry is removed at 1 rather than stored as 0, so isEmpty and view see only items
        // that are present.
        if (n == 1) {
            items.remove(itemId);
        } else {
            items.put(itemId, n - 1);
        }

        return true;
    }

    /** Entfernt ein Item ganz; liefert die Menge. */
    public synchronized int removeAll(String itemId) {
        Integer n = items.remove(itemId);
        return n == null ? 0 : n;
    }

    /** Unveränderlicher Schnappschuss. */
    public synchronized Map<String, Integer> view() {
        // Map.copyOf returns an immutable copy, so later changes to the stock do not show up in
        // it.
        return Map.copyOf(items);
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized void clearAll() {
        items.clear();
    }
}
