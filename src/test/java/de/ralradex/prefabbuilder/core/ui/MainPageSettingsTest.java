/*
 * The settings view of the main screen, driven through the page's own bindings: choosing German
 * gives the German documents and texts, English the .en.ui documents and the /lang/en.json texts;
 * choosing the language already set does nothing; the personal preferences are saved for the player.
 */
package de.ralradex.prefabbuilder.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MainPageSettingsTest {

    @Test
    void languageAndPersonalPreferences() throws Exception {
        MainPageSession.freshServer(Map.of());
        UUID id;
        try (var s = new MainPageSession("Lotte")) {
            id = s.player.getUuid();
            s.click("#TabSettings");
            assertEquals("en", s.value("#SetLang.Value"));

            s.click("#SetLang", "@Choice", "de");
            assertEquals("PrefabBuilder/Main.ui", s.pages().getCommands().get(0).text);
            s.click("#TabLibrary");
            assertEquals("Kein Plan gewählt", s.value("#PreviewTitle.Text"));
            s.click("#TabSettings");
            s.click("#SetLang", "@Choice", "en");
            assertEquals("PrefabBuilder/Main.en.ui", s.pages().getCommands().get(0).text);
            s.click("#TabLibrary");
            assertEquals("No plan selected", s.value("#PreviewTitle.Text"));

            s.click("#TabSettings");
            s.click("#SetLang", "@Choice", "en");
            assertEquals(List.of(), s.sent(), "the language already set: no redraw");

            for (String box : List.of("#SetMarkers", "#SetOutline", "#SetSnap", "#SetFlight")) {
                s.click(box, "@Checked", "false");
            }
            s.click("#SetStartLayer", "@Checked", "true");
        }
        JsonObject saved = JsonParser.parseString(Files.readString(Path.of("mods/PrefabBuilder/players.json")))
                .getAsJsonObject().getAsJsonObject(id.toString());
        for (String pref : List.of("markers", "outline", "snapPlace", "completionFlight")) {
            assertEquals(false, saved.get(pref).getAsBoolean(), pref);
        }
        assertEquals(true, saved.get("startInLayerMode").getAsBoolean());
        assertEquals("en", saved.get("language").getAsString());
    }
}
