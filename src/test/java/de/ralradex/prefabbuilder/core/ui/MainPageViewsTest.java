/*
 * Switching views on the main screen, played from the plugin's start on the stand-in host: the tabs
 * and subpage buttons, the remembered last view and closing; and every view of the screen opened in
 * German and in English through the stand-in's check of the UI documents and element ids.
 */
package de.ralradex.prefabbuilder.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorded;
import standin.curseforge.CurseForgeStandIn;
import standin.hub.PrefabHubStandIn;

class MainPageViewsTest {

    @TempDir
    Path tmp;

    @Test
    void tabsAndSubpagesSwitchViewsAndTheLastViewIsReopened() throws Exception {
        MainPageSession.freshServer(Map.of("turm", MainPageSession.TOWER));
        try (var s = new MainPageSession("Lena")) {
            s.click("#TabSites");
            assertEquals("true", s.value("#SitesView.Visible"));
            // The active tab is recognised by its style, besides the view it makes visible.
            assertTrue(s.value("#TabSites.Style").contains("TabActiveButton"));
            s.click("#TabLibrary");
            s.click("#OpenBrowser");
            assertEquals("true", s.value("#BrowserView.Visible"));
            assertTrue(s.value("#TabLibrary.Style").contains("TabActiveButton"));
            s.click("#CfBack");
            assertEquals("true", s.value("#LibraryView.Visible"));
            s.click("#TabSettings");
            s.click("#OpenFeedback2");
            assertEquals("true", s.value("#FeedbackView.Visible"));
            s.click("#FbBack");
            assertEquals("true", s.value("#SettingsView.Visible"));
            s.click("#TabAdmin"); // hidden for a player without admin rights
            // Without admin rights, the click leaves the page on the library view instead of the
            // admin view.
            assertEquals("true", s.value("#LibraryView.Visible"));

            s.click("#TabMaterials");
            // Closing clears the custom page, and the last packet sent to the player is a prefab
            // preview.
            s.click("#CloseButton");
            assertNull(s.pages().getCustomPage());
            assertInstanceOf(BuilderToolPrefabPreview.class, s.sent().getLast());
            // Opening again shows the materials view, the one that was shown when the screen was
            // closed.
            s.open();
            assertEquals("true", s.value("#MaterialsView.Visible"));
        }
    }

    @Test
    void everyViewOpensInGermanAndInEnglish() throws Exception {
        MainPageSession.freshServer(Map.of("turm", MainPageSession.TOWER));
        // freshServer does not clear the import folder, so the file written here is deleted again
        // in the finally block.
        Files.createDirectories(Path.of("import"));
        Path file = Files.writeString(Path.of("import", "huette.prefab.json"), MainPageSession.TOWER);
        // A single news item carries its texts in both languages, for the News tab to list.
        Files.writeString(tmp.resolve("news.json"), "{\"news\":[{\"id\":\"n1\",\"kind\":\"update\","
                + "\"publishAt\":\"2025-10-01T09:00:00Z\",\"title\":{\"de\":\"Neu\",\"en\":\"New\"},"
                + "\"body\":{\"de\":\"Text\",\"en\":\"Text\"},\"hasImage\":false}]}");
        try (var hub = new PrefabHubStandIn(tmp, tmp.resolve("sug.jsonl"), "hub-key", 0);
             var cf = new CurseForgeStandIn(Path.of("../../stubs/curseforge-data"), "cf-key", 0, 0, tmp)) {
            Files.createDirectories(Path.of("mods", "PrefabBuilder"));
            Files.writeString(Path.of("mods", "PrefabBuilder", "connections.json"), "{\"prefabHubUrl\":\""
                    + hub.url() + "\",\"prefabHubApiKey\":\"hub-key\",\"curseforgeApiKey\":\"cf-key\","
                    + "\"curseforgeApiUrl\":\"" + cf.apiUrl() + "\"}");
            // The PrefabAdmin group makes the admin and permissions views reachable.
            try (var s = new MainPageSession("Vera", "PrefabAdmin")) {
                s.act("lib:turm");
                s.await("#InfoBlocks.Text", "Blöcke: 3");
                // Placing a site gives the site lists a row to draw.
                s.click("#Place");
                // News arrives through background work. Each attempt clicks the library tab again
                // so the page redraws whether the News tab is visible.
                assertTrue(s.await(() -> {
                    s.click("#TabLibrary");
                    return "true".equals(s.value("#TabNews.Visible"));
                }), "news arrived");

                for (String lang : new String[] {"de", "en"}) {
                    s.click("#TabSettings");
                    s.click("#SetLang", "@Choice", lang);
                    // Packets are counted from here, so the documents collected below belong to
                    // this language only.
                    int start = s.player.getPacketHandler().size();
                    String main = "de".equals(lang) ? "PrefabBuilder/Main.ui" : "PrefabBuilder/Main.en.ui";
                    assertEquals(main, s.pages().getCommands().getFirst().text);
                    s.click("#TabLibrary");
                    s.act("lib:turm");
                    assertNotNull(s.value("#InfoMaterials[0] #Item.Text"));
                    s.click("#OpenImport");
                    assertTrue(s.await("#ImpFiles[0] #Name.Text", v -> v != null), "import folder listed");
                    s.click("#ImpBack");
                    s.click("#OpenBrowser");
                    assertTrue(s.await("#CfGrid[0] #Name.Text", v -> v != null), "CurseForge cards");
                    // Each pair is a button and the view it must make visible. Each subpage button
                    // follows the tab whose view holds it: OpenFeedback2 after settings,
                    // OpenPermissions after admin, and OpenFeedback after news.
                    for (String[] step : new String[][] {{"#TabSites", "Sites"}, {"#TabMaterials", "Materials"},
                            {"#TabSettings", "Settings"}, {"#OpenFeedback2", "Feedback"}, {"#TabAdmin", "Admin"},
                            {"#OpenPermissions", "Permissions"}, {"#TabNews", "News"}, {"#OpenFeedback", "Feedback"}}) {
                        s.click(step[0]);
                        assertEquals("true", s.value("#" + step[1] + "View.Visible"), step[0]);
                    }
                    // A TreeSet drops repeated documents and sorts them by name, which matches the
                    // alphabetical order of the expected list.
                    Set<String> rows = new TreeSet<>();
                    for (Packet p : s.player.getPacketHandler().getSentSince(start)) {
                        if (p instanceof Recorded r && r.data() instanceof List<?> commands) {
                            for (Object o : commands) {
                                CustomUICommand c = (CustomUICommand) o;
                                // Only appends that have a selector are gathered, so the set holds
                                // the row documents added into lists.
                                if (c.type == CustomUICommandType.Append && c.selector != null) rows.add(c.text);
                            }
                        }
                    }
                    String ext = "de".equals(lang) ? ".ui" : ".en.ui";
                    // All eleven row documents must come in the chosen language: .ui for German
                    // and .en.ui for English.
                    assertEquals(Stream.of("AdminSiteEntry", "CurseCard", "FileEntry", "GroupRow", "LibraryEntry",
                            "MaterialEntry", "NewsEntry", "PermHeader", "PermRow", "SiteEntry", "SmallMaterialEntry")
                            .map(d -> "PrefabBuilder/" + d + ext).toList(), List.copyOf(rows));
                }
            } finally {
                // Removes the import file, which freshServer would not clear.
                Files.delete(file);
            }
        }
    }
}
