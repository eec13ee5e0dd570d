/*
 * Snap placing as the plugin joins it (standin.Host -> PacketAdapters -> AirClickWatcher ->
 * CoreServices.onInteraction -> SnapPlacer): a right click into the air with the wrong block only
 * hints at the right one; a pick on the hologram cell puts that block into the hand, and the next
 * right click snaps it into the cell and uses one item.
 */
package de.ralradex.prefabbuilder.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class SnapPlacerTest {

    private static final String PLAN = "snaphut";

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
    void airClickSnapsTheHeldBlockIntoTheCellLookedAtAndPickPutsTheRightBlockInHand() throws Exception {
        Host host = new Host();
        try {
            PlayerRef sina = host.join("SnapSina");
            placeSite(host, sina);
            host.close(sina);
            host.give(sina, "Soil_Dirt", 1);
            host.give(sina, "Rock_Stone", 3);
            // From the spawn the site spans x -1..1 at y 64, z 2; look at its middle cell.
            host.tp(sina, 0.5, 64, 0.5, 0, -28.8f);

            click(host, sina, InteractionType.Secondary);
            assertEquals("Empty", host.block(0, 64, 2));
            List<Message> chat = sina.getChat();
            assertEquals("Hier gehört Rock Stone hin.", chat.get(chat.size() - 1).getText());

            click(host, sina, InteractionType.Pick);
            assertEquals("Rock_Stone", inHand(host, sina));

            click(host, sina, InteractionType.Secondary);
            assertEquals("Rock_Stone", host.block(0, 64, 2));
            assertEquals(2, (int) host.world().callAndWait(() -> InventoryComponent.getCombined(
                    sina.getReference().getStore(), sina.getReference(), InventoryComponent.HOTBAR_FIRST)
                    .count("Rock_Stone")));
        } finally {
            host.quit();
        }
    }

    private static void click(Host host, PlayerRef p, InteractionType type) {
        host.click(p, type, null);
        host.sync();
    }

    private static String inHand(Host host, PlayerRef p) throws Exception {
        return host.world().callAndWait(() -> {
            Ref<EntityStore> ref = p.getReference();
            return ref.getStore().getComponent(ref, InventoryComponent.Hotbar.getComponentType())
                    .getItemInHand().getItemId();
        });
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
