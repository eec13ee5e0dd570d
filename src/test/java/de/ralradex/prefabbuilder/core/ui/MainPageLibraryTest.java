/*
 * The library view of the main screen, played from the plugin's start on the stand-in host: search
 * and page through plans, inspect one (size, blocks, layers, materials, 3D preview), place it as a
 * site with a rotation up to the site limit, and delete it (admin right, two clicks).
 */
package de.ralradex.prefabbuilder.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MainPageLibraryTest {

    private static final String SHED = "{\"blocks\":[{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Soil_Dirt\"}]}";

    @Test
    void searchFindsPlansAndPagesThroughThem() throws Exception {
        // Thirty-one plans match plus one that does not; the two-digit numbers keep the names in
        // numeric order, and the search with a capital S still finds the lower-case file names.
        Map<String, String> plans = new HashMap<>(Map.of("turm", MainPageSession.TOWER));
        for (int i = 1; i <= 31; i++) plans.put(String.format("schuppen_%02d", i), SHED);
        MainPageSession.freshServer(plans);
        try (var s = new MainPageSession("Lena")) {
            s.click("#Search", "@Search", "Schuppen");
            // The turm plan is not counted, and at 30 entries a page (indices 0 to 29) the 31
            // matches need two pages.
            assertEquals("Seite 1 / 2 · 31 Pläne", s.value("#LibPage.Text"));
            assertEquals("Schuppen 01", s.value("#LibEntries[0] #Name.Text"));
            assertEquals("Schuppen 30", s.value("#LibEntries[29] #Name.Text"));
            // The back button is disabled on the first page, as the next button is on the last.
            assertEquals("true", s.value("#LibPrev.Disabled"));

            s.click("#LibNext");
            assertEquals("Seite 2 / 2 · 31 Pläne", s.value("#LibPage.Text"));
            assertEquals("Schuppen 31", s.value("#LibEntries[0] #Name.Text"));
            assertEquals("true", s.value("#LibNext.Disabled"));
            s.click("#LibNext"); // past the end stays on the last page
            assertEquals("Seite 2 / 2 · 31 Pläne", s.value("#LibPage.Text"));

            // A search with no match shows the empty state in place of the list.
            s.click("#Search", "@Search", "kathedrale");
            assertEquals("true", s.value("#LibEmpty.Visible"));
            assertEquals("No matches", s.value("#LibEmptyTitle.Text"));
        }
    }

    @Test
    void inspectingAPlanShowsItsSizeMaterialsAndPreview() throws Exception {
        MainPageSession.freshServer(Map.of("turm", MainPageSession.TOWER));
        try (var s = new MainPageSession("Lena")) {
            s.act("lib:turm");
            // The details fill in after the plan is chosen, so the test waits for the size rather
            // than reading it at once.
            s.await("#InfoSize.Text", "Größe: 2 × 2 × 1");
            assertEquals("Turm", s.value("#PreviewTitle.Text"));
            assertEquals("Blöcke: 3", s.value("#InfoBlocks.Text"));
            assertEquals("Schichten: 2", s.value("#InfoLayers.Text"));
            // The tower has three blocks of two kinds; Rock_Stone, listed first, makes up two of
            // them.
            assertEquals("Materialien (2 Sorten)", s.value("#InfoMaterialsTitle.Text"));
            assertEquals("Rock_Stone", s.value("#InfoMaterials[0] #Icon.ItemId"));
            assertEquals("2×", s.value("#InfoMaterials[0] #Count.Text"));
            List<Packet> sent = s.player.getPacketHandler().getSent();
            // The preview goes to the client as a BuilderToolPrefabPreview packet; the sent
            // packets are searched newest first to get the latest one.
            var preview = (BuilderToolPrefabPreview) sent.reversed().stream()
                    .filter(BuilderToolPrefabPreview.class::isInstance).findFirst().orElseThrow();
            // The preview holds one block change for each of the plan's three blocks.
            assertEquals(3, preview.blocksChange.length);
            assertEquals(23, preview.tilt);
        }
    }

    @Test
    void placingCreatesARotatedSiteUpToTheSiteLimit() throws Exception {
        MainPageSession.freshServer(Map.of("turm", MainPageSession.TOWER));
        try (var s = new MainPageSession("Lena")) {
            // This permission caps Lena at one site, so the second place below hits the limit.
            s.host.perm("Lena", "prefabbuilder.limit.sites.1");
            s.act("lib:turm");
            s.await("#InfoBlocks.Text", "Blöcke: 3");
            // One click on the rotation button turns it to 90°, which the site's location text
            // then shows as well.
            s.click("#PlaceRot");
            assertEquals("Drehung: 90°", s.value("#PlaceRot.Text"));
            s.click("#Place");
            assertEquals("Placed! Nudge the build site into place and confirm the position.", s.shown("#Feedback.Text"));
            assertEquals("true", s.value("#SitesView.Visible"));
            assertEquals("default · 0, 64, 2 · 90°", s.value("#SiteWhere.Text"));

            s.click("#TabLibrary");
            // A second place at the limit is refused with red feedback and creates no site, so the
            // site list has no second row.
            s.click("#Place");
            assertEquals("You already have the maximum number of build sites.", s.shown("#Feedback.Text"));
            assertEquals("#e07a6a", s.shown("#Feedback.Style.TextColor"));
            s.click("#TabSites");
            assertNull(s.value("#SiteEntries[1] #Name.Text"));
        }
    }

    @Test
    void deletingAPlanNeedsTheAdminRightAndTwoClicks() throws Exception {
        MainPageSession.freshServer(Map.of("turm", MainPageSession.TOWER));
        Path file = Path.of("prefabs", "turm.prefab.json");
        try (var s = new MainPageSession("Lena")) {
            s.act("lib:turm");
            // The delete button is hidden without the right, yet a click still reaches the page
            // and is refused with the missing right named.
            assertEquals("false", s.value("#DeletePlan.Visible"));
            s.click("#DeletePlan");
            assertEquals("Dafür fehlt dir das Recht prefabbuilder.admin.library.", s.shown("#Feedback.Text"));

            // Membership in PrefabAdmin takes effect on the next click, with no reopening of the
            // page.
            s.host.group("Lena", "PrefabAdmin");
            s.click("#DeletePlan");
            // The first click only arms the delete; the file is still there until the second
            // click.
            assertEquals("Really delete? Click again", s.value("#DeletePlan.Text"));
            assertTrue(Files.exists(file));
            s.click("#DeletePlan");
            assertEquals("Plan gelöscht: Turm", s.shown("#Feedback.Text"));
            assertFalse(Files.exists(file));
            // After deletion no binding in the library sends lib:turm any more.
            assertTrue(s.pages().getBindings().stream().noneMatch(b -> b.data.get("Action").equals("lib:turm")));
        }
    }
}
