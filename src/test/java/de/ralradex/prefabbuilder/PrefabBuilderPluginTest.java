/*
 * The plugin's start as the host runs it (standin.Host, the same code the console start uses): loaded
 * through manifest.json, setup registers the command and the click watcher, start seeds the permission
 * groups once, shutdown removes the watcher; a connecting player lands in the player group unless
 * already placed; /pb and /prefabbuilder open the main screen at the last view, or refuse in red
 * without prefabbuilder.use.
 */
package de.ralradex.prefabbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.ralradex.prefabbuilder.core.perm.Perms;
import de.ralradex.prefabbuilder.core.ui.MainPage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Each test builds its own Host and calls quit in a finally block, so the click watcher is removed
 * even when an assertion fails and the next Host starts with no inbound adapter left over.
 * freshServer runs before every test, so the first Host of each test seeds the groups anew. Groups
 * and denied nodes are set through the host before the player joins, because the join decides
 * whether the player still needs the player group.
 */
class PrefabBuilderPluginTest {

    /** A server that never ran the plugin: no permission file, no seeding markers. */
    @BeforeEach
    void freshServer() throws IOException {
        // Both markers go as well: if they stayed from an earlier test, the next start would take
        // the groups as already seeded and the player group would lack USE.
        Files.deleteIfExists(Path.of(PermissionsModule.FILE));
        Files.deleteIfExists(PrefabBuilderPlugin.DATA_DIR.resolve(".permissions_v3"));
        Files.deleteIfExists(PrefabBuilderPlugin.DATA_DIR.resolve(".permissions_feedback_v1"));
    }

    @Test
    void loadsFromItsManifestStartsAndStopsAndSeedsTheGroupsOnce() {
        Host host = new Host();
        try {
            // A "dev" answer would mean the version was not taken from the manifest the plugin was
            // loaded with.
            assertNotEquals("dev", PrefabBuilderPlugin.version());
            assertNotNull(host.plugin().getCommandRegistry().find("prefabbuilder"));
            // Exactly one inbound adapter is the click watcher that setup registers; the check
            // after quit shows that shutdown removes it instead of leaving it to pile up.
            assertEquals(1, PacketAdapters.inboundCount());
            assertTrue(Perms.groupHas(Perms.GROUP_PLAYER, Perms.Node.USE));
            assertTrue(Perms.groupHas(Perms.GROUP_ADMIN, Perms.Node.ADMIN_PERMISSIONS));
        } finally {
            host.quit();
        }
        assertEquals(0, PacketAdapters.inboundCount());

        // The operator takes a seeded right away; the next start must not give it back.
        PermissionsModule.get().removeGroupPermission(Perms.GROUP_PLAYER, Set.of(Perms.Node.USE.node));
        // No freshServer runs between the two Hosts, so the markers from the first start remain
        // and seeding must be skipped.
        host = new Host();
        try {
            assertFalse(Perms.groupHas(Perms.GROUP_PLAYER, Perms.Node.USE));
        } finally {
            host.quit();
        }
    }

    @Test
    void aConnectingPlayerJoinsThePlayerGroupUnlessAlreadyPlaced() {
        Host host = new Host();
        try {
            // Groups are placed before the joins, so Mara and Olaf count as already placed and
            // keep their groups, while only Nele gets the player group.
            host.group("Mara", Perms.GROUP_MOD);
            host.group("Olaf", Perms.GROUP_OP);
            host.join("Nele");
            host.join("Mara");
            host.join("Olaf");
            assertEquals(Set.of(Perms.GROUP_PLAYER), host.groups("Nele"));
            assertEquals(Set.of(Perms.GROUP_MOD), host.groups("Mara"));
            assertEquals(Set.of(Perms.GROUP_OP), host.groups("Olaf"));
        } finally {
            host.quit();
        }
    }

    @Test
    void pbOpensTheMainScreenAtTheLastView() {
        Host host = new Host();
        try {
            PlayerRef ida = host.join("Ida");
            host.command(ida, "/pb");
            assertInstanceOf(MainPage.class, host.pages(ida).getCustomPage());
            assertEquals(CustomUICommandType.Append, host.pages(ida).getCommands().get(0).type);
            assertTrue(host.pages(ida).getCommands().get(0).text.matches("PrefabBuilder/Main(\\.en)?\\.ui"));

            // The Sites tab is picked and the screen closed; reopening through the long command
            // name must restore that tab, which proves the last view outlives both the close and
            // the alias.
            host.uiClick(ida, "#TabSites", Map.of());
            host.uiClick(ida, "#CloseButton", Map.of());
            assertNull(host.pages(ida).getCustomPage());
            host.command(ida, "/prefabbuilder");
            assertEquals(new JsonPrimitive(true), host.pages(ida).getValues().get("#SitesView.Visible"));
            assertEquals(new JsonPrimitive(false), host.pages(ida).getValues().get("#LibraryView.Visible"));
        } finally {
            host.quit();
        }
    }

    @Test
    void withoutTheUseRightPbRefusesInRedAndOpensNothing() {
        Host host = new Host();
        try {
            // The leading minus denies the node for Jens alone, and the test expects this to win
            // over the USE that the player group grants on joining.
            host.perm("Jens", "-" + Perms.Node.USE.node);
            PlayerRef jens = host.join("Jens");
            host.command(jens, "/pb");
            assertNull(host.pages(jens).getCustomPage());
            List<Message> chat = jens.getChat();
            // The refusal is the last chat line; its red colour and the node name in its text are
            // checked.
            Message last = chat.get(chat.size() - 1);
            assertEquals("#e07a6a", last.getColor());
            assertTrue(last.getText().contains("prefabbuilder.use"), last.getText());
        } finally {
            host.quit();
        }
    }
}
