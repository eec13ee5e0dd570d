/*
 * Turns the raw response text of the news list endpoint into immutable NewsFeed items, dropping
 * anything that does not fit instead of failing. parse guards the top-level JSON and parseList
 * isolates each entry, so a bad entry only drops itself. parseItem validates the required fields
 * through the small str and langMap readers, which return empty values rather than null.
 */
package de.ralradex.prefabbuilder.core.news;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsing des PrefabHub-News-Contracts – robust gegen fehlende/defekte
 * Felder (jede Nachricht separat: eine kaputte darf den Feed nicht kippen).
 * {@code hasImage} ist optional; nur ein boolesches {@code true} zählt.
 */
public final class NewsJson {

    /**
     * One shared Gson instance, used here only to read the top-level JsonObject.
     */
    private static final Gson GSON = new Gson();

    private NewsJson() {}

    /**
     * Ganze {@code GET /news/list}-Antwort &rarr; validierte News.
     * {@code null} = der body ist kein gültiges JSON-Objekt. Ein Objekt ohne
     * {@code news}-Array ergibt eine leere Liste.
     */
    public static List<NewsFeed.Item> parse(String body) {
        JsonObject o;
        try {
            // Broken syntax, or a top-level value that is not an object such as an array, fails
            // with a RuntimeException and yields null.
            o = GSON.fromJson(body, JsonObject.class);
        } catch (RuntimeException e) {
            return null; // kaputtes JSON
        }
        // When Gson returns no object at all, that also counts as invalid.
        return o == null ? null : parseList(o);
    }

    /** Alle brauchbaren Einträge des {@code news}-Arrays. */
    public static List<NewsFeed.Item> parseList(JsonObject o) {
        // A missing or non-array news field gives an empty list, not null, so callers can tell "no
        // news" apart from invalid JSON.
        if (o.has("news") && o.get("news").isJsonArray()) {
            List<NewsFeed.Item> out = new ArrayList<>();
            for (JsonElement el : o.getAsJsonArray("news")) {
                // Non-object entries are skipped silently, and so are entries that parseItem
                // rejects with null or that throw.
                if (!el.isJsonObject()) continue;
                try {
                    NewsFeed.Item it = parseItem(el.getAsJsonObject());
                    if (it != null) out.add(it);
                } catch (RuntimeException e) {
                    // eine defekte Nachricht darf den Feed nicht kippen
                }
            }
            // The result is immutable and keeps the feed's order, which the newest-first logic in
            // NewsFeed.unread depends on.
            return List.copyOf(out);
        }
        return List.of();
    }

    /** Einzelnes News-Objekt auf die validierte Modellform heben;
     *  {@code null} = Nachricht hat keine brauchbare id/publishAt-Zeit. */
    public static NewsFeed.Item parseItem(JsonObject n) {
        String id = str(n, "id");
        // A missing, non-string or blank id rejects the whole item.
        if (id.isBlank()) return null;
        Instant publishAt;
        try {
            // str yields "" for a missing or non-string publishAt, and Instant.parse rejects that,
            // so the item is dropped; the value must be an ISO-8601 instant ending in Z or an
            // offset.
            publishAt = Instant.parse(str(n, "publishAt"));
        } catch (DateTimeParseException e) {
            return null;
        }
        Instant updatedAt;
        try {
            updatedAt = Instant.parse(str(n, "updatedAt"));
        } catch (DateTimeParseException e) {
            // A missing or malformed updatedAt takes publishAt, so every parsed item has a
            // non-null updatedAt.
            updatedAt = publishAt;
        }
        List<NewsFeed.Btn> buttons = new ArrayList<>();
        if (n.has("buttons") && n.get("buttons").isJsonArray()) {
            for (JsonElement el : n.getAsJsonArray("buttons")) {
                if (!el.isJsonObject()) continue;
                JsonObject b = el.getAsJsonObject();
                Map<String, String> label = langMap(b, "label");
                String url = str(b, "url");
                // A button is kept only if it has at least one string label and a non-blank url;
                // dropping a button never rejects the item.
                if (!label.isEmpty() && !url.isBlank()) buttons.add(new NewsFeed.Btn(label, url));
            }
        }
        // Only a JSON boolean true counts; the string "true" or the number 1 leaves hasImage
        // false.
        boolean hasImage = n.has("hasImage") && n.get("hasImage").isJsonPrimitive()
                && n.get("hasImage").getAsJsonPrimitive().isBoolean()
                && n.get("hasImage").getAsBoolean();
        // kind may be "" here, and title and body may be empty maps, which NewsFeed.text turns
        // into "".
        return new NewsFeed.Item(id, str(n, "kind"), publishAt, updatedAt,
                langMap(n, "title"), langMap(n, "body"),
                List.copyOf(buttons), hasImage);
    }

    /** {@code {"de":..,"en":..}}-Objekt als Map; Nicht-String-Werte werden übergangen. */
    public static Map<String, String> langMap(JsonObject o, String key) {
        JsonElement v = o.get(key);
        if (v != null && v.isJsonObject()) {
            Map<String, String> m = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
                JsonElement s = e.getValue();
                if (s.isJsonPrimitive() && s.getAsJsonPrimitive().isString()) {
                    m.put(e.getKey(), s.getAsString());
                }
            }
            // Values that are not JSON strings, including JSON null, are left out, and a missing
            // or non-object field gives an empty map; either result is immutable.
            return Map.copyOf(m);
        }
        return Map.of();
    }

    public static String str(JsonObject o, String key) {
        // Returns "" for a missing key, JSON null, numbers, booleans or nested values, so callers
        // test with isBlank instead of checking for null.
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()
                ? v.getAsString() : "";
    }
}
