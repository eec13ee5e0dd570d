/*
 * The sites view of the main screen, played from the plugin's start on the stand-in host with a
 * site placed from the library: choose and move a site, rotate and mirror it; confirm and reopen
 * its position, step through its layers, hide its hologram; open its deposit window and material
 * list, and delete it.
 */
package de.ralradex.prefabbuilder.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.Page;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Recorded;

class MainPageSitesTest {

    /**
     * Each test starts from a fresh server folder that holds only the "turm" plan.
     */
    @BeforeEach
    void plans() throws Exception {
        MainPageSession.freshServer(Map.of("turm", MainPageSession.TOWER));
    }

    /** Places the tower in front of the player and waits until its blueprint is loaded. */
    private static void placeTower(MainPageSession s) throws InterruptedException {
        s.click("#TabLibrary");
        s.act("lib:turm");
        s.await("#InfoBlocks.Text", "Blöcke: 3");
        s.click("#Place");
        // The progress line is drawn only once the site's blueprint is loaded; at that point none
        // of the tower's 3 blocks are set.
        s.await("#SiteProgress.Text", "0 % · 0 / 3 Blöcke · 0 falsch");
    }

    /** How many ghost blocks were shown or removed in these packets. */
    private static long ghosts(List<Packet> sent, String what) {
        // Only recorded entity packets count, and only those whose text starts with the given word
        // and names a BlockEntity.
        return sent.stream().filter(p -> p instanceof Recorded r && r.kind().equals("entity")
                && r.text().startsWith(what) && r.text().contains("BlockEntity")).count();
    }

    @Test
    void chooseMoveRotateAndMirrorASite() throws Exception {
        try (var s = new MainPageSession("Lena")) {
            placeTower(s);
            // The second tower is placed after a teleport 20 blocks along x, so the two sites
            // differ in x. The newest site is then the chosen one.
            s.host.tp(s.player, 20.5, 64, 0.5, 0, 0);
            placeTower(s);
            s.await("#SiteWhere.Text", "default · 20, 64, 2 · 0°");

            // Picking the first row chooses the tower at x 0 and marks its row.
            s.click("#SiteEntries[0] #Pick");
            assertEquals("default · 0, 64, 2 · 0°", s.value("#SiteWhere.Text"));
            assertEquals("true", s.value("#SiteEntries[0] #Mark.Visible"));
            s.click("#Step", "@Choice", "5");
            // With the step set to 5, one nudge along +x moves the chosen site from x 0 to x 5.
            s.click("#NudgeXp");
            assertEquals("default · 5, 64, 2 · 0°", s.value("#SiteWhere.Text"));
            // Moving the site to the player puts it back at x 20, where the player stands after
            // the teleport.
            s.click("#SiteHere");
            // shown reads the click handler's own redraw. Background work may draw Feedback again
            // before value could be read.
            assertEquals("Moved.", s.shown("#Feedback.Text"));
            assertEquals("default · 20, 64, 2 · 0°", s.value("#SiteWhere.Text"));

            // Rotating right from 0° gives 90°. Mirroring keeps that angle and adds the mirrored
            // mark.
            s.click("#SiteRotR");
            assertEquals("Rotated.", s.shown("#Feedback.Text"));
            assertTrue(s.shown("#SiteWhere.Text").endsWith(" · 90°"));
            s.click("#SiteMirror");
            assertEquals("Mirrored.", s.shown("#Feedback.Text"));
            assertTrue(s.shown("#SiteWhere.Text").endsWith(" · 90° · gespiegelt"));
        }
    }

    @Test
    void confirmPositionLayersAndHologram() throws Exception {
        try (var s = new MainPageSession("Lena")) {
            placeTower(s);
            // Confirming swaps the position section for the build section and locks the site, so
            // the nudge below is refused.
            s.click("#ConfirmPos");
            assertEquals("Position confirmed – now build!", s.shown("#Feedback.Text"));
            assertEquals("false", s.value("#PosSection.Visible"));
            assertEquals("true", s.value("#BuildSection.Visible"));
            s.click("#NudgeXp");
            assertEquals("The build site is locked.", s.shown("#Feedback.Text"));

            s.click("#SiteMode", "@Choice", "LAYER");
            assertEquals("Schicht 1 / 2", s.value("#LayerValue.Text"));
            // The tower has two layers, so the second LayerUp stays at 2 / 2.
            s.click("#LayerUp");
            s.click("#LayerUp");
            assertEquals("Schicht 2 / 2", s.value("#LayerValue.Text"));
            s.click("#LayerDown");
            assertEquals("Schicht 1 / 2", s.value("#LayerValue.Text"));
            s.click("#SiteBelow");
            assertEquals("Below: visible", s.value("#SiteBelow.Text"));

            // Ghost blocks are drawn by background work, so this waits over every packet sent so
            // far, not only those since the last click.
            assertTrue(s.await(() -> ghosts(s.player.getPacketHandler().getSent(), "shown") > 0));
            s.click("#SiteHide");
            assertEquals("Hologram hidden.", s.shown("#Feedback.Text"));
            assertEquals("Show hologram", s.value("#SiteHide.Text"));
            // Hiding must remove ghost blocks in the packets that followed the click, and showing
            // again must draw them anew.
            assertTrue(ghosts(s.sent(), "removed") > 0);
            s.click("#SiteHide");
            assertEquals("Hologram visible.", s.shown("#Feedback.Text"));
            assertTrue(ghosts(s.sent(), "shown") > 0);

            s.click("#ChangePos");
            assertEquals("Position can be changed again.", s.shown("#Feedback.Text"));
            assertEquals("true", s.value("#PosSection.Visible"));
        }
    }

    @Test
    void depositWindowMaterialListAndDelete() throws Exception {
        try (var s = new MainPageSession("Lena")) {
            placeTower(s);
            s.click("#BuildMatList");
            assertEquals("true", s.value("#MaterialsView.Visible"));
            assertEquals("Rock_Stone", s.value("#MatEntries[0] #Icon.ItemId"));

            s.click("#TabSites");
            // The deposit window replaces the custom page with the bench page. Closing it and
            // running /pb again brings the screen back.
            s.click("#BuildDeposit");
            assertNull(s.pages().getCustomPage());
            assertEquals(Page.Bench, s.pages().getPage());
            s.host.close(s.player);

            s.open();
            // Deleting takes two clicks: the first only turns the button into a confirmation
            // prompt.
            s.click("#SiteDelete");
            assertEquals("Really delete?", s.value("#SiteDelete.Text"));
            s.click("#SiteDelete");
            assertEquals("Build site deleted.", s.shown("#Feedback.Text"));
            assertEquals("true", s.value("#SitesEmpty.Visible"));
        }
    }
}
