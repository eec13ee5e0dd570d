/*
 * The deposit window through the plugin's start, opened from the sites view: while it is open the
 * plan's materials move from it into the site's deposit, only as many as the plan still needs;
 * on close the rest (and anything the plan does not use) goes back to the inventory, and the
 * deposit is saved with the site.
 */
package de.ralradex.prefabbuilder.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import standin.Host;

class DepositWindowTest {

    private static final Path SITES = Path.of("mods", "PrefabBuilder", "sites");

    @Test
    void windowFeedsTheDepositUpToTheNeedAndGivesBackTheRest() throws Exception {
        Files.createDirectories(Path.of("prefabs"));
        Files.writeString(Path.of("prefabs", "deposit_hut.prefab.json"), "{\"blocks\":["
                + "{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},{\"x\":1,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},"
                + "{\"x\":0,\"y\":1,\"z\":0,\"name\":\"Wood_Oak_Planks\"},{\"x\":1,\"y\":1,\"z\":0,\"name\":\"Wood_Oak_Planks\"}]}");
        if (Files.isDirectory(SITES)) {
            try (Stream<Path> files = Files.list(SITES)) {
                for (Path f : files.toList()) Files.delete(f);
            }
        }
        Host host = new Host();
        try {
            PlayerRef p = host.join("Depositor");
            host.command(p, "/pb");
            act(host, p, "view:LIBRARY", () -> text(host, p, "#LibraryView.Visible").equals("true"));
            act(host, p, "lib:deposit_hut", () -> !text(host, p, "#InfoBlocks.Text").isEmpty());
            act(host, p, "place", () -> text(host, p, "#SitesView.Visible").equals("true"));
            // The redraw once the site's blueprint is built clears the one-shot feedback bar.
            await(() -> text(host, p, "#FeedbackBar.Visible").equals("false"));
            act(host, p, "confirmpos", () -> text(host, p, "#BuildSection.Visible").equals("true"));
            host.give(p, "Rock_Stone", 5);
            host.give(p, "Soil_Dirt", 3);

            act(host, p, "sitedeposit", () -> host.pages(p).getPage() == Page.Bench);
            assertEquals(5, host.put(p, "Rock_Stone", 5));
            assertEquals(3, host.put(p, "Soil_Dirt", 3));
            // Taken in while the window is open: the two stones the plan needs.
            await(() -> window(p).getItemContainer().count("Rock_Stone") == 3);
            assertEquals(3, window(p).getItemContainer().count("Soil_Dirt"));
            assertTrue(host.close(p));

            assertEquals(3, count(host, p, "Rock_Stone"));
            assertEquals(3, count(host, p, "Soil_Dirt"));
            Path file = SITES.resolve(p.getUuid() + ".json");
            await(() -> read(file).replaceAll("\\s", "").contains("\"deposit\":{\"items\":{\"Rock_Stone\":2}}"));
        } finally {
            host.quit();
        }
    }

    private static ContainerWindow window(PlayerRef p) {
        Ref<EntityStore> ref = p.getReference();
        return (ContainerWindow) ref.getStore().getComponent(ref, Player.getComponentType())
                .getWindowManager().getWindows().get(0);
    }

    private static int count(Host host, PlayerRef p, String item) {
        Ref<EntityStore> ref = p.getReference();
        return host.world().callAndWait(() -> InventoryComponent
                .getCombined(ref.getStore(), ref, InventoryComponent.HOTBAR_FIRST).count(item));
    }

    /**
     * Clicks the element bound to the action until the page shows the effect (a redraw by
     * background work in between makes a click stale, and the page drops it).
     */
    private static void act(Host host, PlayerRef p, String action, BooleanSupplier effect) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            CustomUIEventBinding b = host.pages(p).getBindings().stream()
                    .filter(x -> action.equals(x.data.get("Action"))).findFirst().orElseThrow();
            host.uiClick(p, b.selector, Map.of());
            if (effect.getAsBoolean()) return;
            Thread.sleep(100);
        }
        throw new AssertionError(action + " shows no effect");
    }

    private static String text(Host host, PlayerRef p, String selector) {
        var v = host.pages(p).getValues().get(selector);
        return v == null ? "" : v.getAsString();
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean(), "not reached within 10 s");
    }
}
