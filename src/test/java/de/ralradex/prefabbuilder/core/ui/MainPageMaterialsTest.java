/*
 * The materials view of the main screen, driven through the page's own bindings: a placed plan's
 * needs per scope (whole plan / current layer) and filter, the site deposit filled through the
 * deposit window, one kind taken back, the rest withdrawn, and the empty deposit refused.
 */
package de.ralradex.prefabbuilder.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.server.core.inventory.InventoryComponent;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MainPageMaterialsTest {

    /**
     * The expected numbers follow TOWER: two Rock_Stone on the bottom layer and one
     * Wood_Oak_Planks above. So the whole plan needs 3 blocks and the current layer needs 2.
     */
    @Test
    void needsPerScopeAndFilterDepositTakeBackAndWithdraw() throws Exception {
        MainPageSession.freshServer(Map.of("mattest_tower", MainPageSession.TOWER));
        try (var s = new MainPageSession("Mats")) {
            s.click("#TabSettings");
            // Start-in-layer-mode is switched on before placing, so the new site has a current
            // layer for the layer scope to count.
            s.click("#SetStartLayer", "@Checked", "true");
            s.click("#TabLibrary");
            s.act("lib:mattest_tower");
            // The blueprint loads in background work, so the test waits for the block count before
            // it can place the plan.
            s.await("#InfoBlocks.Text", "Blöcke: 3");
            s.click("#Place");
            s.await("#SitesView.Visible", "true");

            s.click("#TabMaterials");
            assertEquals("Noch zu setzen: 3 · fehlt im Vorrat: 3", s.value("#MatSummary.Text"));
            s.click("#MatScope", "@Choice", "layer");
            assertEquals("Noch zu setzen: 2 · fehlt im Vorrat: 2", s.value("#MatSummary.Text"));
            s.click("#MatScope", "@Choice", "all");

            s.host.give(s.player, "Rock_Stone", 5);
            s.host.give(s.player, "Wood_Oak_Planks", 1);
            s.click("#MatDepositBtn");
            // The deposit window accepts all five stone and the single plank that the player
            // holds.
            assertEquals(5, s.host.put(s.player, "Rock_Stone", 5));
            assertEquals(1, s.host.put(s.player, "Wood_Oak_Planks", 1));
            s.host.close(s.player);
            s.host.sync();
            // Closing the window gives back what the site does not need. The site wants 2 stone,
            // so 5 − 2 = 3 stone return to the inventory, and 2 stone plus 1 plank stay as a
            // deposit of 3.
            assertEquals(3, count(s, "Rock_Stone"), "what the site does not need comes back");

            s.open();
            assertEquals("Vorrat der Baustelle: 3 Blöcke", s.value("#MatDeposit.Text"));
            assertEquals("Noch zu setzen: 3 · fehlt im Vorrat: 0", s.value("#MatSummary.Text"));
            s.click("#MatFilter", "@Choice", "missing");
            assertEquals("true", s.value("#MatEmpty.Visible"));
            s.click("#MatFilter", "@Choice", "open");

            // The take-back action names a row index and an item, so the index is whichever of the
            // first two rows shows the stone icon.
            s.act("takeitem:" + ("Rock_Stone".equals(s.value("#MatEntries[0] #Icon.ItemId")) ? 0 : 1) + ":Rock_Stone");
            assertEquals("2× Rock Stone entnommen.", s.value("#Feedback.Text"));
            // Taking back the 2 deposited stone raises the inventory from 3 to 5.
            assertEquals(5, count(s, "Rock_Stone"));
            s.click("#MatWithdrawBtn");
            // Only the plank is still in the deposit, so withdrawing returns exactly one block.
            assertEquals("1 Blöcke zurück ins Inventar.", s.value("#Feedback.Text"));
            assertEquals(1, count(s, "Wood_Oak_Planks"));
            assertEquals("Vorrat der Baustelle: 0 Blöcke", s.value("#MatDeposit.Text"));

            // Again on the emptied deposit (a click racing the disabling redraw): nothing to give.
            s.click("#MatWithdrawBtn");
            assertEquals("The stock is empty or your inventory is full.", s.value("#Feedback.Text"));
        }
    }

    private static int count(MainPageSession s, String item) {
        // The count runs on the world thread through callAndWait, over the combined inventory that
        // starts with the hotbar.
        return s.host.world().callAndWait(() -> InventoryComponent.getCombined(s.player.getReference().getStore(),
                s.player.getReference(), InventoryComponent.HOTBAR_FIRST).count(item));
    }
}
