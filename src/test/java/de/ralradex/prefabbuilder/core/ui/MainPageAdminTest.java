/*
 * The admin and permissions views of the main screen, driven by a member of the admin group through
 * the page's own bindings: server settings saved to settings.json (a number of 0 is ignored), a
 * library rescan that finds a new plan file, another player's site deleted with two clicks; a
 * group's rights and site limit changed, the own group's permission right kept, a player put into a
 * group.
 */
package de.ralradex.prefabbuilder.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.ralradex.prefabbuilder.core.perm.Perms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MainPageAdminTest {

    @Test
    void serverSettingsRescanAndDeletingAnySite() throws Exception {
        MainPageSession.freshServer(Map.of("admtest_tower", MainPageSession.TOWER));
        Path later = Path.of("prefabs/admtest_later.prefab.json");
        try (var s = new MainPageSession("Adam", Perms.GROUP_ADMIN)) {
            // A second player places a site, so the admin list holds someone else's site to
            // delete; the wait is needed because the plan's details fill in after the click, not
            // at once.
            PlayerRef bert = s.host.join("Bert");
            s.host.command(bert, "/pb");
            s.host.uiClick(bert, selector(s.host.pages(bert), "lib:admtest_tower"), Map.of());
            s.await(() -> s.host.pages(bert).getValues().get("#InfoBlocks.Text").getAsString().equals("Blöcke: 3"));
            s.host.uiClick(bert, "#Place", Map.of());
            s.await(() -> s.host.pages(bert).getValues().get("#SitesView.Visible").getAsBoolean());

            s.click("#TabAdmin");
            // Number fields take their value as the "@Number" string, checkboxes as "@Checked".
            s.click("#AdmSites", "@Number", "7");
            // The 0 is ignored, so the saved ghostMaxBlocks stays at 512, as checked below.
            s.click("#AdmGhost", "@Number", "0");
            s.click("#AdmChests", "@Checked", "true");

            // The count is read before the new file is written, so the rescan check holds no
            // matter how many plans the prefabs folder already has.
            int plans = Integer.parseInt(s.value("#AdmLibraryCount.Text").split(" ")[0]);
            Files.writeString(later, MainPageSession.TOWER);
            s.click("#AdmRescan");
            assertEquals((plans + 1) + " Pläne verfügbar", s.value("#AdmLibraryCount.Text"));
            // A number field echoes its value as decimal text, here "7.0".
            assertEquals("7.0", s.value("#AdmSites.Value"));

            // The title shows all sites and, after the comma, the active ones.
            assertEquals("Alle Baustellen (1, 1 aktiv)", s.value("#AdmSitesTitle.Text"));
            // The first click only arms the delete and relabels the button "Sure?"; the second
            // click deletes.
            s.click("#AdmSiteList[0] #Delete");
            assertEquals("Sure?", s.value("#AdmSiteList[0] #Delete.Text"));
            s.click("#AdmSiteList[0] #Delete");
            assertEquals("Build site deleted.", s.value("#Feedback.Text"));
            assertEquals("Alle Baustellen (0, 0 aktiv)", s.value("#AdmSitesTitle.Text"));
        } finally {
            Files.deleteIfExists(later);
        }
        // The settings are parsed before freshServer sets up the next server, and the assertions
        // run on that parsed copy.
        JsonObject saved = JsonParser.parseString(Files.readString(Path.of("mods/PrefabBuilder/settings.json"))).getAsJsonObject();
        MainPageSession.freshServer(Map.of());
        assertEquals(7, saved.get("maxSitesPerPlayer").getAsInt());
        assertEquals(512, saved.get("ghostMaxBlocks").getAsInt());
        assertTrue(saved.get("autoBuildChests").getAsBoolean());
    }

    @Test
    void groupRightsLimitsAndAPlayersGroups() throws Exception {
        MainPageSession.freshServer(Map.of());
        try (var s = new MainPageSession("Petra", Perms.GROUP_ADMIN)) {
            PlayerRef paul = s.host.join("Paul");
            s.click("#TabAdmin");
            s.click("#OpenPermissions");

            // The permgroup action takes the group's index in Perms.editableGroups(), not its
            // name.
            s.act("permgroup:" + Perms.editableGroups().indexOf(Perms.GROUP_PLAYER));
            // The right is checked before and after the checkbox, so the change shows at once for
            // Paul, a member of the player group.
            assertFalse(Perms.has(paul.getUuid(), Perms.Node.IMPORT_FILE));
            s.click(selector(s.pages(), "perm:IMPORT_FILE"), "@Checked", "true");
            assertTrue(Perms.has(paul.getUuid(), Perms.Node.IMPORT_FILE));
            s.click("#PermSites", "@Number", "3");
            // The group's 3 is returned for maxSites even though 5 is passed in.
            assertEquals(3, Perms.limits(paul.getUuid(), 5, 1000).maxSites());
            assertEquals("3.0", s.value("#PermSites.Value"));

            // Her own group's right to manage permissions stays.
            s.act("permgroup:" + Perms.editableGroups().indexOf(Perms.GROUP_ADMIN));
            // Unchecking the permission-management right on her own group is refused with
            // feedback, and the right stays set.
            s.click(selector(s.pages(), "perm:ADMIN_PERMISSIONS"), "@Checked", "false");
            assertEquals("You cannot take the permission-management right away from yourself.", s.value("#Feedback.Text"));
            assertTrue(Perms.groupHas(Perms.GROUP_ADMIN, Perms.Node.ADMIN_PERMISSIONS));

            // Player rows are chosen by UUID; the group checkbox is again chosen by its index in
            // editableGroups().
            s.act("permplayer:" + paul.getUuid());
            s.click(selector(s.pages(), "pgroup:" + Perms.editableGroups().indexOf(Perms.GROUP_MOD)), "@Checked", "true");
            assertEquals("Added to the group.", s.value("#Feedback.Text"));
            assertTrue(Perms.playerGroups(paul.getUuid()).get(Perms.GROUP_MOD));
        } finally {
            // Resets the server, so the changed groups and rights do not carry into other tests.
            MainPageSession.freshServer(Map.of());
        }
    }

    /** The element whose binding sends the action. */
    private static String selector(PageManager pages, String action) {
        // orElseThrow fails the test at once when no binding sends the action.
        return pages.getBindings().stream().filter(b -> action.equals(b.data.get("Action")))
                .findFirst().orElseThrow().selector;
    }
}
