/*
 * Auto-build through the plugin's start and the sites view: blocks are placed into the world and
 * paid from the chosen sources (deposit, inventory, nearby containers once the server allows
 * them), undo removes them and refunds the items; without material a run waits, says so once and
 * can be stopped; an undo that comes before an already queued step leaves no block behind.
 */
package de.ralradex.prefabbuilder.core.build;

import static de.ralradex.prefabbuilder.core.site.SiteTestHost.WALL;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.act;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.await;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.freshPlan;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.placeSite;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.component.Ref;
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
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Each test starts a new Host after removing the server settings file and writing the wall plan.
 * The file is put back afterwards, so a test never sees settings saved by another.
 */
class AutoBuilderTest {

    /**
     * The path is relative to the working directory, so the tests read and write the same file as
     * anything else run from there. That is why its old contents are kept and restored.
     */
    private static final Path SETTINGS = Path.of("mods", "PrefabBuilder", "settings.json");

    /**
     * These are the file's bytes as found before the test, or null when there was no file. quit
     * uses the null to choose between deleting and writing back.
     */
    private byte[] settings;
    private Host host;
    private PlayerRef p;

    /** Server defaults (chests off), no sites, and a 2 × 2 wall: two stone below two planks. */
    @BeforeEach
    void start() throws Exception {
        settings = Files.exists(SETTINGS) ? Files.readAllBytes(SETTINGS) : null;
        Files.deleteIfExists(SETTINGS);
        freshPlan("auto_wall", WALL);
        host = new Host();
    }

    @AfterEach
    void quit() throws Exception {
        host.quit();
        // A null means no file existed, so whatever the test caused to be written is removed.
        // Otherwise the original bytes come back unchanged.
        if (settings == null) Files.deleteIfExists(SETTINGS);
        else Files.write(SETTINGS, settings);
    }

    @Test
    void buildsFromDepositAndInventoryAndUndoRefunds() throws Exception {
        p = host.join("Builder");
        // o is the site's first ground cell; blocks(o) reads the four wall cells relative to it.
        int[] o = placeSite(host, p, "auto_wall");
        host.give(p, "Rock_Stone", 2);
        act(host, p, "sitedeposit", Map.of(), () -> host.pages(p).getPage() == Page.Bench);
        // put reports two stone moved, so the whole stone cost now sits in the site deposit rather
        // than the inventory.
        assertEquals(2, host.put(p, "Rock_Stone", 2));
        host.close(p);
        host.give(p, "Wood_Oak_Planks", 2);
        host.command(p, "/pb");
        // The condition is () -> true, so these clicks wait on no visible change beyond act
        // itself.
        act(host, p, "autosrc:deposit", Map.of("@Checked", "true"), () -> true);
        act(host, p, "autosrc:inv", Map.of("@Checked", "true"), () -> true);

        // The start counts as done once the page binds autostop, that is, once the start action
        // has been replaced by a stop action.
        act(host, p, "autostart", Map.of(), () -> bound("autostop"));
        await(() -> chat("Auto-Build fertig: 4 Blöcke gesetzt.") == 1);
        assertEquals("Rock_Stone Rock_Stone Wood_Oak_Planks Wood_Oak_Planks", blocks(o));
        // The stone was paid from the deposit and the planks from the inventory, so neither item
        // is left in the inventory.
        assertEquals(0, count("Rock_Stone") + count("Wood_Oak_Planks"));

        act(host, p, "autoundo", Map.of(), () -> text(host, p, "#FeedbackBar.Visible").equals("true"));
        await(() -> chat("Rückgängig: 4 Blöcke entfernt, 4 Items zurück ins Inventar.") == 1);
        assertEquals("Empty Empty Empty Empty", blocks(o));
        // Undo hands all four items back to the inventory, the stone paid from the deposit
        // included, giving two of each.
        assertEquals(2, count("Rock_Stone"));
        assertEquals(2, count("Wood_Oak_Planks"));
    }

    @Test
    void chestsPayOnlyOnceTheServerAllowsThem() throws Exception {
        // Being in the PrefabAdmin group lets this player open the admin view and change the chest
        // setting later in the test.
        host.group("Chester", "PrefabAdmin");
        p = host.join("Chester");
        int[] o = placeSite(host, p, "auto_wall");
        World w = host.world();
        // The crate is placed and filled on the world thread. The container is returned so the
        // test can count what the build took from it.
        ItemContainer crate = w.callAndWait(() -> {
            w.setBlock(-2, 64, 0, BlockType.getAssetMap().getAsset("Furniture_Village_Crate").getIndex(), 0);
            ItemContainer c = w.getChunkStore().getContainerAt(-2, 64, 0);
            c.addItemStack(new ItemStack("Rock_Stone", 2));
            c.addItemStack(new ItemStack("Wood_Oak_Planks", 2));
            return c;
        });
        // Deposit and inventory are switched off, so chests are the only source chosen.
        act(host, p, "autosrc:deposit", Map.of("@Checked", "false"), () -> true);
        act(host, p, "autosrc:inv", Map.of("@Checked", "false"), () -> true);
        act(host, p, "autosrc:chests", Map.of("@Checked", "true"), () -> true);

        // With chests still forbidden by the server defaults, the start finds no source at all and
        // shows feedback instead of binding autostop.
        act(host, p, "autostart", Map.of(), () -> text(host, p, "#FeedbackBar.Visible").equals("true"));
        assertEquals("#e07a6a", text(host, p, "#Feedback.Style.TextColor"),
                "no source left while the server forbids chests");

        act(host, p, "view:ADMIN", Map.of(), () -> text(host, p, "#AdminView.Visible").equals("true"));
        act(host, p, "adm:AdmChests", Map.of("@Checked", "true"), () -> true);
        act(host, p, "view:SITES", Map.of(), () -> text(host, p, "#AutoSrcChestsRow.Visible").equals("true"));
        act(host, p, "autostart", Map.of(), () -> bound("autostop"));
        await(() -> chat("Auto-Build fertig: 4 Blöcke gesetzt.") == 1);
        assertEquals("Rock_Stone Rock_Stone Wood_Oak_Planks Wood_Oak_Planks", blocks(o));
        // All four items came out of the crate, which leaves it empty.
        assertEquals(0, crate.count("Rock_Stone") + crate.count("Wood_Oak_Planks"));
    }

    @Test
    void withoutMaterialItWaitsSaysSoOnceAndStops() throws Exception {
        p = host.join("Waiter");
        int[] o = placeSite(host, p, "auto_wall");
        host.give(p, "Rock_Stone", 2);
        // Free building needs its own right, which a plain player lacks.
        act(host, p, "autosrc:free", Map.of("@Checked", "true"), () -> true);
        // Only the inventory pays here, and it holds just the two stone, enough for the ground
        // row.
        act(host, p, "autosrc:inv", Map.of("@Checked", "true"), () -> true);

        act(host, p, "autostart", Map.of(), () -> bound("autostop"));
        await(() -> chat("Auto-Build wartet auf Material") > 0);
        // The half-second pause gives the waiting run time to repeat its message; the count must
        // still be one.
        Thread.sleep(500);
        assertEquals(1, chat("Auto-Build wartet auf Material"));
        assertEquals("Rock_Stone Rock_Stone Empty Empty", blocks(o));

        act(host, p, "autostop", Map.of(), () -> bound("autostart"));
        host.give(p, "Wood_Oak_Planks", 2);
        Thread.sleep(500);
        // Planks given after the stop are not used: a stopped run does not pick the build up
        // again.
        assertEquals("Rock_Stone Rock_Stone Empty Empty", blocks(o));
    }

    @Test
    void undoBeforeAQueuedStepLeavesNoBlockBehind() throws Exception {
        host.group("Undoer", "PrefabAdmin");
        p = host.join("Undoer");
        int[] o = placeSite(host, p, "auto_wall");
        act(host, p, "view:ADMIN", Map.of(), () -> text(host, p, "#AdminView.Visible").equals("true"));
        // Speed 1 slows the steps so that the undo can be placed between two of them.
        act(host, p, "adm:AdmAutoSpeed", Map.of("@Number", "1"), () -> true);
        act(host, p, "view:SITES", Map.of(), () -> text(host, p, "#SitesView.Visible").equals("true"));
        act(host, p, "autosrc:free", Map.of("@Checked", "true"), () -> true);
        act(host, p, "autostart", Map.of(), () -> bound("autostop"));
        // Waiting for the first block makes sure a run is in progress and a next step will follow.
        await(() -> !blocks(o).equals("Empty Empty Empty Empty"));

        // The world thread is held while the undo click and then the next step queue up behind it.
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the world thread until hold is released, so later work piles up behind
        // it.
        host.world().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The click runs on its own thread so the test thread stays free to release the hold. The
        // 300 ms sleep lets the click queue first; join then waits for the click to return.
        Thread click = new Thread(() -> host.uiClick(p, "#AutoUndo", Map.of()));
        click.start();
        Thread.sleep(300);
        hold.countDown();
        click.join();
        await(() -> chat("Rückgängig: ") == 1);
        // The extra 300 ms let any step queued after the undo run. All four cells must still be
        // empty afterwards.
        Thread.sleep(300);
        assertEquals("Empty Empty Empty Empty", blocks(o));
    }

    /** The site's four cells: the two on the ground, then the two above. */
    private String blocks(int[] o) {
        // Cells are read in this order: ground x, ground x+1, then the same two one block up.
        return host.block(o[0], o[1], o[2]) + " " + host.block(o[0] + 1, o[1], o[2]) + " "
                + host.block(o[0], o[1] + 1, o[2]) + " " + host.block(o[0] + 1, o[1] + 1, o[2]);
    }

    private int count(String item) {
        Ref<EntityStore> ref = p.getReference();
        // The inventory is read on the world thread. The combined view starting at the hotbar
        // counts the item across all the containers it joins.
        return host.world().callAndWait(() -> InventoryComponent
                .getCombined(ref.getStore(), ref, InventoryComponent.HOTBAR_FIRST).count(item));
    }

    private long chat(String text) {
        // Messages are matched by prefix, so "Rückgängig: " counts any undo summary whatever its
        // numbers.
        return p.getChat().stream().filter(m -> m.getText().startsWith(text)).count();
    }

    private boolean bound(String action) {
        // This is true when any button binding on the current page carries this Action value.
        return host.pages(p).getBindings().stream().anyMatch(b -> action.equals(b.data.get("Action")));
    }
}
