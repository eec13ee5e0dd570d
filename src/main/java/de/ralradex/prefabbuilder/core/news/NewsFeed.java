/*
 * Pure helpers that turn parsed news items into display strings and decide whether the feed holds
 * anything the player has not yet seen. The two records are the model that NewsJson builds. Texts
 * are per-language maps resolved with a German/English fallback, and the unread check and lookup
 * expect a list ordered newest first.
 */
package de.ralradex.prefabbuilder.core.news;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Aufbereitungs-Helfer für den PrefabHub-News-Feed: Sprachauflösung,
 * Meta-Zeile, Ungelesen-Erkennung. Reines Java ohne Hytale-Abhängigkeiten.
 */
public final class NewsFeed {

    /** Texte sind Maps Sprachkürzel → Text ({@code "de"}, {@code "en"}). */
    public record Item(String id, String kind, Instant publishAt, Instant updatedAt,
                       Map<String, String> title, Map<String, String> body,
                       List<Btn> buttons, boolean hasImage) {
        /** Cache-Key der Bildbytes: {@code id@updatedAtMs} (ersatzweise
         *  publishAt) – ein neuer updatedAt ergibt damit einen neuen Key. */
        public String imageKey() {
            // Falls back to publishAt when updatedAt is null; items built by NewsJson always carry
            // updatedAt, filled with publishAt when it is absent. Example: id n1 with a timestamp
            // of t milliseconds gives n1@t.
            Instant v = updatedAt != null ? updatedAt : publishAt;
            return id + "@" + v.toEpochMilli();
        }
    }

    public record Btn(Map<String, String> label, String url) {}

    /**
     * Both formatters use UTC, so the printed day does not depend on the server's time zone;
     * DATE_DE prints day.month.year, DATE_EN an English month abbreviation, day and year.
     */
    private static final DateTimeFormatter DATE_DE =
            DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DATE_EN =
            DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    private NewsFeed() {}

    /** Sprachkürzel aus der Spieler-Einstellung: {@code "de"} bleibt deutsch,
     *  alles andere (auch leer/null) wird englisch. */
    public static String lang(String prefLanguage) {
        return "de".equals(prefLanguage) ? "de" : "en";
    }

    /** Wunsch- + Fallback-Sprache auflösen (deutsch ↔ englisch). */
    public static String text(Map<String, String> m, String lang) {
        // A null map gives "". An empty wanted text also triggers the fallback. Every lang other
        // than "de" falls back to German: with {"de":"Hallo"}, both "en" and "fr" return "Hallo".
        // A fallback that is itself empty is returned as is.
        if (m == null) return "";
        String want = m.get(lang);
        if (want != null && !want.isEmpty()) return want;
        String other = m.get("de".equals(lang) ? "en" : "de");
        return other != null ? other : "";
    }

    /** "Kategorie · Datum" für die Kopfzeile der Nachrichtenkarte. */
    public static String metaLine(Item it, String lang) {
        boolean de = "de".equals(lang);
        // kind is matched exactly, so null, empty or unknown values all become Update; Event is
        // the same in both languages.
        String label = switch (it.kind() == null ? "" : it.kind()) {
            case "event" -> "Event";
            case "hinweis" -> de ? "Hinweis" : "Notice";
            default -> "Update";
        };
        return label + " · " + (de ? DATE_DE : DATE_EN).format(it.publishAt());
    }

    /** Wie {@link #unread(List, String, long)} ohne Zeitmarke. */
    public static boolean unread(List<Item> items, String lastSeenId) {
        // With a time mark of 0, a remembered id that is not in the list makes the feed unread
        // whenever the newest item was published after the epoch.
        return unread(items, lastSeenId, 0L);
    }

    /** Erwartet die neueste Nachricht vorn. Ist sie die gemerkte, ist nichts
     *  neu; steht die Marke weiter unten im Feed, gibt es Neues. Sonst
     *  entscheidet, ob die neueste nach {@code lastSeenAtMs} veröffentlicht
     *  wurde. */
    public static boolean unread(List<Item> items, String lastSeenId, long lastSeenAtMs) {
        // Worked cases for items [A, B, C]: lastSeenId A gives false, B gives true, and an id
        // absent from the list, or null, falls through to the time comparison.
        if (items.isEmpty()) return false;
        Item newest = items.get(0);
        if (newest.id().equals(lastSeenId)) return false;  // Marke = Spitze → nichts neu
        for (Item it : items) {
            if (it.id().equals(lastSeenId)) return true;   // Marke weiter unten → neu
        }
        return newest.publishAt().toEpochMilli() > lastSeenAtMs;
    }

    /** Nachricht mit der id, sonst die erste; {@code null} bei leerer Liste. */
    public static Item find(List<Item> items, String id) {
        // An id that is not found, including null, returns the newest item rather than null; only
        // an empty list gives null.
        for (Item it : items) if (it.id().equals(id)) return it;
        return items.isEmpty() ? null : items.get(0);
    }
}
