// Stand-in of the game server API: the assets of one type, by id and by dense integer index.
package com.hypixel.hytale.server.core.asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class AssetMap<T> {

    private final List<T> byIndex = new ArrayList<>();
    private final Map<String, Integer> indexOf = new HashMap<>();
    /** Finds an asset that is not in the map yet (an asset pack on the class path), or null. */
    private final Function<String, T> more;

    public AssetMap(Function<String, T> more) {
        this.more = more;
    }

    public synchronized int add(String id, T asset) {
        int i = byIndex.size();
        byIndex.add(asset);
        indexOf.put(id, i);
        return i;
    }

    public synchronized T getAsset(String id) {
        if (id == null) return null;
        Integer i = indexOf.get(id);
        if (i != null) return byIndex.get(i);
        T found = more == null ? null : more.apply(id);
        if (found != null) add(id, found);
        return found;
    }

    public synchronized T getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }

    /** The index of an id, or -1. */
    public synchronized int getIndex(String id) {
        Integer i = id == null ? null : indexOf.get(id);
        return i == null ? -1 : i;
    }

    public synchronized int size() {
        return byIndex.size();
    }

    public synchronized List<T> getAssets() {
        return List.copyOf(byIndex);
    }
}
