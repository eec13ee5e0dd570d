/*
 * Building at a site as the plugin joins it (standin.Host block events -> BlockChangeSystems ->
 * SnapPlacer.redirect / SiteManager.onBlockChanged): a placement behind a ghost cell lands on it,
 * progress and a wrong block are counted at once and the wrong block is marked, a finished layer
 * and the finished site are announced in chat and the owner's completion flight starts.
 */
package de.ralradex.prefabbuilder.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.player.DisplayDebug;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Recorded;

class BlockChangeSystemsTest {

    private static final String PLAN = "bauhut";

    /** A plan in a folder the registry reads, freshly seeded rights, and no sites left from earlier runs. */
    @BeforeEach
    void planAndNoSites() throws IOException {
        Files.deleteIfExists(Path.of(PermissionsModule.FILE));
        Files.deleteIfExists(Path.of("mods", "PrefabBuilder", ".permissions_v3"));
        Files.createDirectories(Path.of("prefabs"));
        Files.writeString(Path.of("prefabs", PLAN + ".prefab.json"), """
                {"blocks":[{"x":0,"y":0,"z":0,"name":"Rock_Stone"},{"x":1,"y":0,"z":0,"name":"Rock_Stone"},
                 {"x":2,"y":0,"z":0,"name":"Rock_Stone"},{"x":0,"y":1,"z":0,"name":"Wood_Oak_Planks"}]}""");
        try (var files = Files.walk(Path.of("mods", "PrefabBuilder", "sites"))) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
        } catch (IOException absent) {
            // noch keine Baustellen
        }
    }

    @Test
    void placingAndBreakingAtASiteCountsMarksAnnouncesAndFlies() throws Exception {
        Host host = new Host();
        try {
            PlayerRef bea = host.join("BuildBea");
            placeSite(host, bea);
            await(() -> {
                host.uiClick(bea, "#SiteMode", Map.of("@Choice", "LAYER"));
                return new JsonPrimitive("LAYER").equals(host.pages(bea).getValues().get("#SiteMode.Value"));
            });
            host.close(bea);
            host.give(bea, "Rock_Stone", 3);
            host.give(bea, "Soil_Dirt", 1);
            host.give(bea, "Wood_Oak_Planks", 1);
            // The site spans x -1..1 at y 64, z 2 (planks above x -1); stand in front of its west end.
            host.tp(bea, -0.5, 64, 0.5, 0, 0);

            assertTrue(host.place(bea, -1, 64, 3, "Rock_Stone"));
            assertEquals("Rock_Stone", host.block(-1, 64, 2));
            assertEquals("Empty", host.block(-1, 64, 3));
            host.place(bea, 0, 64, 2, "Rock_Stone");
            host.place(bea, 1, 64, 2, "Soil_Dirt");
            assertEquals("50 % · 2 / 4 Blöcke · 1 falsch", progress(host, bea));
            await(bea, p -> p instanceof DisplayDebug d && d.flags == 2
                    && d.matrix[12] == 1.5f && d.matrix[13] == 64.5f && d.matrix[14] == 2.5f);

            host.breakBlock(bea, 1, 64, 2);
            assertEquals("50 % · 2 / 4 Blöcke · 0 falsch", progress(host, bea));
            host.place(bea, 1, 64, 2, "Rock_Stone");
            host.sync();
            assertEquals("Schicht fertig! Weiter mit Schicht 2 / 2.", lastChat(bea));
            host.place(bea, -1, 65, 2, "Wood_Oak_Planks");
            host.sync();
            assertEquals("Baustelle \"" + PLAN + "\" ist zu 100 % fertig!", lastChat(bea));
            await(bea, p -> p instanceof Recorded r && r.kind().equals("camera"));
        } finally {
            host.quit();
        }
    }

    /** The progress line of the site as the screen shows it right after the world thread is done. */
    private static String progress(Host host, PlayerRef p) {
        host.sync();
        host.command(p, "/pb");
        String shown = host.pages(p).getValues().get("#SiteProgress.Text").getAsString();
        host.close(p);
        return shown;
    }

    private static String lastChat(PlayerRef p) {
        var chat = p.getChat();
        return chat.isEmpty() ? null : chat.get(chat.size() - 1).getText();
    }

    /** Waits up to five seconds for a packet to the player that matches. */
    private static void await(PlayerRef p, Predicate<Packet> match) throws InterruptedException {
        await(() -> p.getPacketHandler().getSentSince(0).stream().anyMatch(match));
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
