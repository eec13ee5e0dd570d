/*
 * Permission rules on the server's permission module: a player's limits are the highest number
 * among his own and his groups' limit nodes, "unlimited" and wildcards lift them, operators have
 * none and pass every check, a denial beats a wildcard grant, and the group editors turn nodes
 * and limits on and off. Groups here carry a namespace so the permission page does not list them.
 */
package de.ralradex.prefabbuilder.core.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.permissions.PermissionsModule;

import de.ralradex.prefabbuilder.core.perm.Perms.Limits;
import de.ralradex.prefabbuilder.core.perm.Perms.Node;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PermsTest {

    /**
     * The limits report Integer.MAX_VALUE for a lifted limit, as the assertions below show.
     */
    private static final int MAX = Integer.MAX_VALUE;

    /** A new player in a new group holding the nodes. */
    private static UUID playerIn(String... nodes) {
        // Each call makes a fresh group under a random name, so nodes given in one test never
        // reach players of another, even though every test uses the same module from
        // PermissionsModule.get().
        String group = "test:" + UUID.randomUUID();
        UUID player = UUID.randomUUID();
        PermissionsModule.get().addGroupPermission(group, Set.of(nodes));
        PermissionsModule.get().addUserToGroup(player, group);
        return player;
    }

    @Test
    void limitsTakeTheHighestNodeOrTheDefault() {
        // The site nodes give 2, 5 and "abc"; "abc" is ignored and the highest number, 5, wins.
        // There is no block node, so the passed default of 1000 is used.
        UUID p = playerIn(Perms.LIMIT_SITES + "2", Perms.LIMIT_SITES + "5", Perms.LIMIT_SITES + "abc");
        assertEquals(new Limits(5, 1000), Perms.limits(p, 3, 1000));
        // The user's own node 7 beats the group's 5, and a block limit of 0 counts as 0, not as
        // the default.
        PermissionsModule.get().addUserPermission(p, Set.of(Perms.LIMIT_BLOCKS + "0", Perms.LIMIT_SITES + "7"));
        assertEquals(new Limits(7, 0), Perms.limits(p, 3, 1000));
        // A player with no nodes gets both passed defaults.
        assertEquals(new Limits(3, 1000), Perms.limits(UUID.randomUUID(), 3, 1000));
    }

    @Test
    void unlimitedWildcardsAndOperatorsLiftLimits() {
        // "unlimited" outranks the numeric 4 and lifts only the site limit.
        assertEquals(new Limits(MAX, 1000),
                Perms.limits(playerIn(Perms.LIMIT_SITES + "4", Perms.LIMIT_SITES + "unlimited"), 3, 1000));
        // A wildcard on the block limit lifts blocks alone.
        assertEquals(new Limits(3, MAX), Perms.limits(playerIn(Perms.LIMIT_BLOCKS + "*"), 3, 1000));
        assertEquals(new Limits(MAX, MAX), Perms.limits(playerIn("prefabbuilder.*"), 3, 1000));
        UUID op = playerIn(Perms.LIMIT_SITES + "1");
        PermissionsModule.get().addUserToGroup(op, Perms.GROUP_OP);
        assertEquals(new Limits(MAX, MAX), Perms.limits(op, 3, 1000));
    }

    @Test
    void denialsBeatWildcardsButNotOperators() {
        // A leading "-" marks a denial of that one node.
        UUID p = playerIn("prefabbuilder.*", "-" + Node.AUTOBUILD_FREE.node);
        assertTrue(Perms.has(p, Node.AUTOBUILD));
        assertFalse(Perms.has(p, Node.AUTOBUILD_FREE));
        UUID plain = playerIn(Node.USE.node);
        // USE does not imply PLACE, and it does not count as an admin right.
        assertFalse(Perms.has(plain, Node.PLACE));
        assertFalse(Perms.anyAdmin(plain));
        assertFalse(Perms.has(UUID.randomUUID(), Node.USE));
        // Joining the operator group makes the earlier denial no longer apply.
        PermissionsModule.get().addUserToGroup(p, Perms.GROUP_OP);
        assertTrue(Perms.has(p, Node.AUTOBUILD_FREE));
    }

    @Test
    void groupEditorsSetNodesAndLimits() {
        String g = "test:" + UUID.randomUUID();
        PermissionsModule.get().addGroupPermission(g, Set.of("prefabbuilder.*", Perms.LIMIT_SITES + "7"));
        // The group keeps its wildcard, so switching the node off adds a "-" denial entry;
        // switching it on again removes that entry.
        Perms.setGroupNode(g, Node.IMPORT_URL, false);
        assertFalse(Perms.groupHas(g, Node.IMPORT_URL));
        assertTrue(Perms.groupPermissions(g).contains("-" + Node.IMPORT_URL.node));
        Perms.setGroupNode(g, Node.IMPORT_URL, true);
        assertTrue(Perms.groupHas(g, Node.IMPORT_URL));
        assertFalse(Perms.groupPermissions(g).contains("-" + Node.IMPORT_URL.node));

        String h = "test:" + UUID.randomUUID();
        PermissionsModule.get().addGroupPermission(h, Set.of(Node.USE.node, Perms.LIMIT_SITES + "unlimited"));
        // Without a wildcard, switching USE off only removes the node; no denial entry is added.
        Perms.setGroupNode(h, Node.USE, false);
        assertEquals(Set.of(Perms.LIMIT_SITES + "unlimited"), Perms.groupPermissions(h));
        assertEquals(MAX, Perms.groupLimit(h, Perms.LIMIT_SITES));
        // The new value replaces the "unlimited" node instead of sitting beside it.
        Perms.setGroupLimit(h, Perms.LIMIT_SITES, 3);
        assertEquals(Set.of(Perms.LIMIT_SITES + "3"), Perms.groupPermissions(h));
        assertEquals(3, Perms.groupLimit(h, Perms.LIMIT_SITES));
        // A group with no node for a limit reads back as -1.
        assertEquals(-1, Perms.groupLimit(h, Perms.LIMIT_BLOCKS));
        // Setting 0 through the editor reads back as MAX.
        Perms.setGroupLimit(h, Perms.LIMIT_SITES, 0);
        assertEquals(MAX, Perms.groupLimit(h, Perms.LIMIT_SITES));
    }
}
