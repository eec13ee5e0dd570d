/*
 * Holds an optional German-to-English dictionary that init loads from the classpath resource
 * /lang/en.json, and applies it to single strings through tr or to the Set commands of a UI
 * builder through translate. Until init succeeds the dictionary is empty, so both methods leave
 * the German text unchanged; texts without an entry also stay German.
 */
package de.ralradex.prefabbuilder.core.i18n;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/** Sprache der Oberfläche. Die Oberfläche ist deutsch; englische Spieler bekommen sie über das
 *  Wörterbuch {@code /lang/en.json} übersetzt. Texte ohne Eintrag bleiben deutsch. */
public final class Lang {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public static final String DE = "de";
    public static final String EN = "en";

    /** Deutscher Text → englischer Text. */
    private static Map<String, String> toEnglish = Map.of();

    private Lang() {}

    public static void init() {
        // A missing resource keeps the empty map, and any read or parse failure is logged and also
        // keeps the previous map.
        try (InputStream in = Lang.class.getResourceAsStream("/lang/en.json")) {
            if (in == null) {
                LOGGER.atInfo().log("Kein englisches Wörterbuch (/lang/en.json) gefunden – Oberfläche bleibt deutsch.");
                return;
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The TypeToken gives Gson the generic Map<String, String> type to build.
            Map<String, String> map = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
            // Gson returns null for empty input, in which case the previous map stays.
            if (map != null) toEnglish = map;
            LOGGER.atInfo().log("Sprachen: %d englische Übersetzungen geladen.", toEnglish.size());
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("Englisches Wörterbuch konnte nicht geladen werden");
        }
    }

    /** Die übersetzte Fassung eines Textes, oder der Text selbst, wenn keine vorliegt. */
    public static String tr(String german, boolean english) {
        if (!english) return german;
        // The German text serves both as lookup key and as fallback.
        return toEnglish.getOrDefault(german, german);
    }

    /** Übersetzt die Texte aller {@code Set}-Befehle des Builders, für die das Wörterbuch einen
     *  Eintrag hat. */
    public static void translate(UICommandBuilder cmd, boolean english) {
        // Returns early with an empty dictionary, saving a BSON parse for every command.
        if (!english || toEnglish.isEmpty()) return;
        for (CustomUICommand c : cmd.getCommands()) {
            if (c == null || c.type != CustomUICommandType.Set || c.data == null || c.data.isEmpty()) continue;
            try {
                // The data of a Set command is parsed as a document whose key "0" holds the text;
                // only a string value there is translated.
                BsonDocument d = BsonDocument.parse(c.data);
                BsonValue v = d.get("0");
                if (v == null || !v.isString()) continue;
                String en = toEnglish.get(v.asString().getValue());
                if (en == null) continue;
                d.put("0", new BsonString(en));
                // Only the value under "0" is replaced, and the whole document is written back as
                // JSON into the command.
                c.data = d.toJson();
            } catch (RuntimeException ignored) {
                // Nicht lesbare Daten – Befehl unverändert lassen.
            }
        }
    }
}
