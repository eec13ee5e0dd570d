/*
 * The five hotkeys as the plugin registers them, pressed through standin.Host: without a selected
 * site and without the right they refuse in chat; on a site placed through the screen they open the
 * panel, step the layer, hide and show the hologram and start and stop auto-build, each with its
 * chat line.
 */
package de.ralradex.prefabbuilder.core.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.ralradex.prefabbuilder.core.ui.MainPage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class HotkeysTest {

    private static final String PLAN = "hotkeyhut";

    /** A plan in a folder the registry reads, freshly seeded rights, and no sites left from earlier runs. */
    @BeforeEach
    void planAndNoSites() throws IOException {
        Files.deleteIfExists(Path.of(PermissionsModule.FILE));
        Files.deleteIfExists(Path.of("mods", "PrefabBuilder", ".permissions_v3"));
        Files.createDirectories(Path.of("prefabs"));
        Files.writeString(Path.of("prefabs", PLAN + ".prefab.json"), """
                {"blocks":[{"x":0,"y":0,"z":0,"name":"Rock_Stone"},{"x":1,"y":0,"z":0,"name":"Rock_Stone"},
                 {"x":0,"y":1,"z":0,"name":"Wood_Oak_Planks"}]}""");
        try (var files = Files.walk(Path.of("mods", "PrefabBuilder", "sites"))) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
        } catch (IOException absent) {
            // noch keine Baustellen
        }
    }

    @Test
    void hotkeysRefuseOrActOnTheSelectedSiteWithTheirChatLines() throws Exception {
        Host host = new Host();
        try {
            PlayerRef hugo = host.join("HotkeyHugo");
            host.perm("HotkeyHugo", "-prefabbuilder.site.edit");
            host.key(hugo, Hotkeys.LAYER_NEXT);
            assertEquals(List.of("[PrefabBuilder] You don't have permission for that."), chat(hugo));

            PlayerRef hanna = host.join("HotkeyHanna");
            host.key(hanna, Hotkeys.HOLOGRAM);
            assertEquals(List.of("[PrefabBuilder] Select a build site in PrefabBuilder first."), chat(hanna));

            placeSite(host, hanna);
            host.close(hanna);
            assertTrue(host.key(hanna, Hotkeys.OPEN));
            assertInstanceOf(MainPage.class, host.pages(hanna).getCustomPage());
            host.close(hanna);
            for (String key : List.of(Hotkeys.LAYER_NEXT, Hotkeys.LAYER_NEXT, Hotkeys.LAYER_PREV,
                    Hotkeys.HOLOGRAM, Hotkeys.HOLOGRAM, Hotkeys.AUTOBUILD, Hotkeys.AUTOBUILD)) {
                host.key(hanna, key);
            }
            assertEquals(List.of("Layer 1/2", "Layer 2/2", "Layer 1/2", "Hologram hidden.", "Hologram shown.",
                    "Auto-build started.", "Auto-build stopped."),
                    chat(hanna).stream().skip(1).map(t -> t.substring("[PrefabBuilder] ".length())).toList());
        } finally {
            host.quit();
        }
    }

    /** The plugin's own chat lines (auto-build may add others of its own). */
    private static List<String> chat(PlayerRef p) {
        return p.getChat().stream().map(Message::getText).filter(t -> t.startsWith("[PrefabBuilder] ")).toList();
    }

    /** Picks the plan on the screen, places it in front of the player and confirms it once it is checked. */
    private static void placeSite(Host host, PlayerRef p) throws InterruptedException {
        host.command(p, "/pb");
        act(host, p, "view:LIBRARY", "#LibraryView.Visible", new JsonPrimitive(true));
        act(host, p, "lib:" + PLAN, "#PreviewLoading.Visible", new JsonPrimitive(false));
        act(host, p, "place", "#SitesView.Visible", new JsonPrimitive(true));
        act(host, p, "view:SITES", "#SiteState.Text", new JsonPrimitive("Set position"));
        act(host, p, "confirmpos", "#SiteState.Text", new JsonPrimitive("Ready to build"));
    }

    /** Sends a page action until the page shows the value (a redraw from the background may outdate a revision). */
    private static void act(Host host, PlayerRef p, String action, String selector, JsonPrimitive shown)
            throws InterruptedException {
        await(() -> {
            String revision = host.pages(p).getBindings().get(0).data.get("Revision");
            host.uiEvent(p, "{\"Action\":\"" + action + "\",\"Revision\":\"" + revision + "\"}");
            return shown.equals(host.pages(p).getValues().get(selector));
        });
    }

    /** Asks until true, five seconds at most (each ask may act, so none is repeated after success). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 250, "timed out");
            Thread.sleep(20);
        }
    }
}
