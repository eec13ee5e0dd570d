/*
 * Auto-build through the plugin's start and the sites view: blocks are placed into the world and
 * paid from the chosen sources (deposit, inventory, nearby containers once the server allows
 * them), undo removes them and refunds the items; without material a run waits, says so once and
 * can be stopped.
 */
package de.ralradex.prefabbuilder.core.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class AutoBuilderTest {

    private static final Path SETTINGS = Path.of("mods", "PrefabBuilder", "settings.json");

    private byte[] settings;
    private Host host;
    private PlayerRef p;

    /** Server defaults (chests off), no sites, and a 2 × 2 wall: two stone below two planks. */
    @BeforeEach
    void start() throws Exception {
        settings = Files.exists(SETTINGS) ? Files.readAllBytes(SETTINGS) : null;
        Files.deleteIfExists(SETTINGS);
        Path sites = Path.of("mods", "PrefabBuilder", "sites");
        if (Files.isDirectory(sites)) {
            try (Stream<Path> files = Files.list(sites)) {
                for (Path f : files.toList()) Files.delete(f);
            }
        }
        Files.createDirectories(Path.of("prefabs"));
        Files.writeString(Path.of("prefabs", "auto_wall.prefab.json"), "{\"blocks\":["
                + "{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},{\"x\":1,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},"
                + "{\"x\":0,\"y\":1,\"z\":0,\"name\":\"Wood_Oak_Planks\"},{\"x\":1,\"y\":1,\"z\":0,\"name\":\"Wood_Oak_Planks\"}]}");
        host = new Host();
    }

    @AfterEach
    void quit() throws Exception {
        host.quit();
        if (settings == null) Files.deleteIfExists(SETTINGS);
        else Files.write(SETTINGS, settings);
    }

    @Test
    void buildsFromDepositAndInventoryAndUndoRefunds() throws Exception {
        p = host.join("Builder");
        int[] o = placeSite();
        host.give(p, "Rock_Stone", 2);
        act("sitedeposit", Map.of(), () -> host.pages(p).getPage() == Page.Bench);
        assertEquals(2, host.put(p, "Rock_Stone", 2));
        host.close(p);
        host.give(p, "Wood_Oak_Planks", 2);
        host.command(p, "/pb");
        act("autosrc:deposit", Map.of("@Checked", "true"), () -> true);
        act("autosrc:inv", Map.of("@Checked", "true"), () -> true);

        act("autostart", Map.of(), () -> bound("autostop"));
        await(() -> chat("Auto-Build fertig: 4 Blöcke gesetzt.") == 1);
        assertEquals("Rock_Stone Rock_Stone Wood_Oak_Planks Wood_Oak_Planks", blocks(o));
        assertEquals(0, count("Rock_Stone") + count("Wood_Oak_Planks"));

        act("autoundo", Map.of(), () -> text("#FeedbackBar.Visible").equals("true"));
        await(() -> chat("Rückgängig: 4 Blöcke entfernt, 4 Items zurück ins Inventar.") == 1);
        assertEquals("Empty Empty Empty Empty", blocks(o));
        assertEquals(2, count("Rock_Stone"));
        assertEquals(2, count("Wood_Oak_Planks"));
    }

    @Test
    void chestsPayOnlyOnceTheServerAllowsThem() throws Exception {
        host.group("Chester", "PrefabAdmin");
        p = host.join("Chester");
        int[] o = placeSite();
        World w = host.world();
        ItemContainer crate = w.callAndWait(() -> {
            w.setBlock(-2, 64, 0, BlockType.getAssetMap().getAsset("Furniture_Village_Crate").getIndex(), 0);
            ItemContainer c = w.getChunkStore().getContainerAt(-2, 64, 0);
            c.addItemStack(new ItemStack("Rock_Stone", 2));
            c.addItemStack(new ItemStack("Wood_Oak_Planks", 2));
            return c;
        });
        act("autosrc:deposit", Map.of("@Checked", "false"), () -> true);
        act("autosrc:inv", Map.of("@Checked", "false"), () -> true);
        act("autosrc:chests", Map.of("@Checked", "true"), () -> true);

        act("autostart", Map.of(), () -> text("#FeedbackBar.Visible").equals("true"));
        assertEquals("#e07a6a", text("#Feedback.Style.TextColor"), "no source left while the server forbids chests");

        act("view:ADMIN", Map.of(), () -> text("#AdminView.Visible").equals("true"));
        act("adm:AdmChests", Map.of("@Checked", "true"), () -> true);
        act("view:SITES", Map.of(), () -> text("#AutoSrcChestsRow.Visible").equals("true"));
        act("autostart", Map.of(), () -> bound("autostop"));
        await(() -> chat("Auto-Build fertig: 4 Blöcke gesetzt.") == 1);
        assertEquals("Rock_Stone Rock_Stone Wood_Oak_Planks Wood_Oak_Planks", blocks(o));
        assertEquals(0, crate.count("Rock_Stone") + crate.count("Wood_Oak_Planks"));
    }

    @Test
    void withoutMaterialItWaitsSaysSoOnceAndStops() throws Exception {
        p = host.join("Waiter");
        int[] o = placeSite();
        host.give(p, "Rock_Stone", 2);
        // Free building needs its own right, which a plain player lacks.
        act("autosrc:free", Map.of("@Checked", "true"), () -> true);
        act("autosrc:inv", Map.of("@Checked", "true"), () -> true);

        act("autostart", Map.of(), () -> bound("autostop"));
        await(() -> chat("Auto-Build wartet auf Material") > 0);
        Thread.sleep(500);
        assertEquals(1, chat("Auto-Build wartet auf Material"));
        assertEquals("Rock_Stone Rock_Stone Empty Empty", blocks(o));

        act("autostop", Map.of(), () -> bound("autostart"));
        host.give(p, "Wood_Oak_Planks", 2);
        Thread.sleep(500);
        assertEquals("Rock_Stone Rock_Stone Empty Empty", blocks(o));
    }

    /** Places the plan in front of the player through the library and confirms it; the site's origin. */
    private int[] placeSite() throws InterruptedException {
        host.command(p, "/pb");
        act("view:LIBRARY", Map.of(), () -> text("#LibraryView.Visible").equals("true"));
        act("lib:auto_wall", Map.of(), () -> !text("#InfoBlocks.Text").isEmpty());
        act("place", Map.of(), () -> text("#SitesView.Visible").equals("true"));
        // The redraw once the site's blueprint is built clears the one-shot feedback bar.
        await(() -> text("#FeedbackBar.Visible").equals("false"));
        act("confirmpos", Map.of(), () -> text("#BuildSection.Visible").equals("true"));
        // Auto-build places only where the site's first check of the world found nothing.
        act("view:SITES", Map.of(), () -> !text("#SiteState.Text").contains("…"));
        Matcher m = Pattern.compile("(-?\\d+), (-?\\d+), (-?\\d+)").matcher(text("#SiteWhere.Text"));
        assertTrue(m.find());
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }

    /** The site's four cells: the two on the ground, then the two above. */
    private String blocks(int[] o) {
        return host.block(o[0], o[1], o[2]) + " " + host.block(o[0] + 1, o[1], o[2]) + " "
                + host.block(o[0], o[1] + 1, o[2]) + " " + host.block(o[0] + 1, o[1] + 1, o[2]);
    }

    private int count(String item) {
        Ref<EntityStore> ref = p.getReference();
        return host.world().callAndWait(() -> InventoryComponent
                .getCombined(ref.getStore(), ref, InventoryComponent.HOTBAR_FIRST).count(item));
    }

    private long chat(String text) {
        return p.getChat().stream().filter(m -> m.getText().startsWith(text)).count();
    }

    private boolean bound(String action) {
        return host.pages(p).getBindings().stream().anyMatch(b -> action.equals(b.data.get("Action")));
    }

    /**
     * Clicks the element bound to the action until the page shows the effect (a redraw by
     * background work in between makes a click stale, and the page drops it).
     */
    private void act(String action, Map<String, String> values, BooleanSupplier effect) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            CustomUIEventBinding b = host.pages(p).getBindings().stream()
                    .filter(x -> action.equals(x.data.get("Action"))).findFirst().orElseThrow();
            host.uiClick(p, b.selector, values);
            if (effect.getAsBoolean()) return;
            Thread.sleep(100);
        }
        throw new AssertionError(action + " shows no effect");
    }

    private String text(String selector) {
        var v = host.pages(p).getValues().get(selector);
        return v == null ? "" : v.getAsString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean(), "not reached within 10 s");
    }
}
