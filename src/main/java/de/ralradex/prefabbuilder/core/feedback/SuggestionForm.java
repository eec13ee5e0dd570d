/*
 * Static helpers for the suggestion page. check validates the text a player typed, and toJson
 * builds the request body. success and message interpret the HTTP status returned after sending.
 * Lengths are counted in code points after the same trimming used for the body.
 */
package de.ralradex.prefabbuilder.core.feedback;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

/**
 * Prüfung und Aufbereitung für die Seite "Vorschlag senden": Kategorie, Text und Senden-Status.
 */
public final class SuggestionForm {

    /** Erlaubte Kategorien. */
    public static final List<String> CATEGORIES = List.of("idee", "fehler", "sonstiges");

    /**
     * Bounds in code points of the trimmed text, both inclusive.
     */
    public static final int MIN = 10;
    public static final int MAX = 1000;
    private static final int MAX_NAME = 32;

    private SuggestionForm() {}

    /**
     * Schneidet Leerraum an beiden Enden ab, ähnlich JavaScripts {@code String.prototype.trim()} –
     * einschließlich BOM (U+FEFF).
     */
    static String trimJs(String s) {
        int a = 0, b = s.length();
        while (a < b && isJsSpace(s.charAt(a))) a++;
        while (b > a && isJsSpace(s.charAt(b - 1))) b--;
        // A string made only of spaces yields an empty string.
        return s.substring(a, b);
    }

    private static boolean isJsSpace(char c) {
        // isSpaceChar adds Unicode space separators such as the no-break space, which isWhitespace
        // alone does not cover.
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == 0xFEFF;
    }

    /**
     * Vorprüfung des Texts: {@code null} heißt ok, sonst der fertige Hinweis. Zählt in Codepoints.
     */
    public static String check(String text) {
        String t = text == null ? "" : trimJs(text);
        // Code points count a surrogate pair as one character: nine letters plus one emoji reach
        // the minimum of 10.
        int n = t.codePointCount(0, t.length());
        // null and whitespace-only text both count as length 0 and get this message.
        if (n < MIN) return "Bitte schreib mindestens " + MIN + " Zeichen.";
        if (n > MAX) return "Höchstens " + MAX + " Zeichen.";
        return null;
    }

    /**
     * Der Body für {@code POST {prefabhub}/feedback}. Der Spielername wird auf MAX_NAME Codepoints
     * gekürzt, der Text getrimmt.
     */
    public static String toJson(String serverId, UUID playerId, String playerName,
                                String category, String text, String pluginVersion, String lang) {
        String name = playerName == null ? "" : playerName;
        if (name.codePointCount(0, name.length()) > MAX_NAME) {
            // Cutting by code point offset never splits a surrogate pair; a 40-code-point name
            // keeps its first 32.
            name = name.substring(0, name.offsetByCodePoints(0, MAX_NAME));
        }
        JsonObject o = new JsonObject();
        o.addProperty("serverId", serverId);
        // playerId must not be null, since toString is called on it directly.
        o.addProperty("playerId", playerId.toString());
        o.addProperty("playerName", name);
        o.addProperty("category", category);
        // Only trimming happens here; length rules live in check, which callers run beforehand.
        o.addProperty("text", text == null ? "" : trimJs(text));
        o.addProperty("pluginVersion", pluginVersion);
        o.addProperty("lang", lang);
        return o.toString();
    }

    /** Nur 201 gilt als angekommen. */
    public static boolean success(int status) {
        // Any other 2xx code, such as 200, counts as failure.
        return status == 201;
    }

    /**
     * Hinweistext zum Sende-Status.
     */
    public static String message(int status) {
        return switch (status) {
            case 201 -> "Danke! Dein Vorschlag ist angekommen.";
            case 400 -> "Der Vorschlag wurde nicht angenommen – bitte den Text prüfen.";
            case 403 -> "Dein Vorschlag wurde nicht angenommen.";
            case 409 -> "Diesen Vorschlag hast du schon geschickt.";
            case 429 -> "Gerade kommen zu viele Vorschläge an – bitte später nochmal.";
            // Also covers -1 from SuggestionService, which means nothing was sent or no answer
            // came.
            default -> "PrefabHub ist gerade nicht erreichbar – bitte später nochmal.";
        };
    }
}
