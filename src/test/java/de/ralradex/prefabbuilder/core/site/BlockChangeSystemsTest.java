/*
 * Building at a site as the plugin joins it (standin.Host block events -> BlockChangeSystems ->
 * SnapPlacer.redirect / SiteManager.onBlockChanged): a placement behind a ghost cell lands on it,
 * progress and a wrong block are counted at once and the wrong block is marked, a finished layer
 * and the finished site are announced in chat and the owner's completion flight starts.
 */
package de.ralradex.prefabbuilder.core.site;

import static de.ralradex.prefabbuilder.core.site.SiteTestHost.await;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.ROW;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.freshPlan;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.placeSite;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.player.DisplayDebug;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Recorded;

class BlockChangeSystemsTest {

    private static final String PLAN = "bauhut";

    @Test
    void placingAndBreakingAtASiteCountsMarksAnnouncesAndFlies() throws Exception {
        freshPlan(PLAN, ROW);
        Host host = new Host();
        try {
            PlayerRef bea = host.join("BuildBea");
            placeSite(host, bea, PLAN);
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
            awaitSent(bea, p -> p instanceof DisplayDebug d && d.flags == 2
                    && d.matrix[12] == 1.5f && d.matrix[13] == 64.5f && d.matrix[14] == 2.5f);

            host.breakBlock(bea, 1, 64, 2);
            assertEquals("50 % · 2 / 4 Blöcke · 0 falsch", progress(host, bea));
            host.place(bea, 1, 64, 2, "Rock_Stone");
            host.sync();
            assertEquals("Schicht fertig! Weiter mit Schicht 2 / 2.", lastChat(bea));
            host.place(bea, -1, 65, 2, "Wood_Oak_Planks");
            host.sync();
            assertEquals("Baustelle \"" + PLAN + "\" ist zu 100 % fertig!", lastChat(bea));
            awaitSent(bea, p -> p instanceof Recorded r && r.kind().equals("camera"));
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

    /** Waits for a packet to the player that matches. */
    private static void awaitSent(PlayerRef p, Predicate<Packet> match) throws InterruptedException {
        await(() -> p.getPacketHandler().getSentSince(0).stream().anyMatch(match));
    }
}
