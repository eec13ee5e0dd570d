// Stand-in of the game server API: permission checks over users' and groups' nodes, with "*" wildcards and "-" denials, kept in permissions.json.
package com.hypixel.hytale.server.core.permissions;

import com.hypixel.hytale.server.core.permissions.provider.PermissionProvider;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PermissionsModule {

    public static final String FILE = "permissions.json";

    private static volatile PermissionsModule instance;
    private static final Map<String, String> REGISTERED = new LinkedHashMap<>();

    private final PermissionFile file;

    private PermissionsModule(Path path) {
        this.file = new PermissionFile(path);
    }

    public static PermissionsModule get() {
        PermissionsModule m = instance;
        if (m == null) {
            synchronized (PermissionsModule.class) {
                if (instance == null) instance = new PermissionsModule(Path.of(FILE));
                m = instance;
            }
        }
        return m;
    }

    /** Drops the loaded state; the next get() reads the file again (a server restart). */
    public static synchronized void forget() {
        instance = null;
    }

    public static synchronized void registerPermission(String node, String... description) {
        REGISTERED.put(node, description.length == 0 ? "" : String.join(" ", description));
    }

    public static synchronized Map<String, String> getRegisteredPermissions() {
        return Map.copyOf(REGISTERED);
    }

    /**
     * Decides a node from a set of granted ("a.b", "a.*", "*") and denied ("-a.b", "-a.*") nodes: the
     * most specific matching entry wins, a denial beats a grant of the same specificity; null when
     * nothing matches.
     */
    public static Boolean hasPermission(Set<String> permissions, String node) {
        int best = -1;
        Boolean result = null;
        for (String p : permissions) {
            boolean deny = p.startsWith("-");
            String pattern = deny ? p.substring(1) : p;
            int score = match(pattern, node);
            if (score < 0) continue;
            if (score > best || (score == best && deny)) {
                best = score;
                result = !deny;
            }
        }
        return result;
    }

    /** How specific a pattern matches the node: exact beats longer wildcard beats shorter; -1 for no match. */
    private static int match(String pattern, String node) {
        if (pattern.equals(node)) return Integer.MAX_VALUE;
        if (pattern.equals("*")) return 0;
        if (pattern.endsWith(".*")) {
            String prefix = pattern.substring(0, pattern.length() - 1);
            if (node.startsWith(prefix)) return prefix.length();
        }
        return -1;
    }

    /** The user's own nodes decide first; otherwise the nodes of all the user's groups together. */
    public boolean hasPermission(UUID player, String node) {
        Boolean own = hasPermission(file.getUserPermissions(player), node);
        if (own != null) return own;
        Set<String> groups = new HashSet<>();
        for (String g : file.getGroups(player)) groups.addAll(file.getEffectiveGroupPermissions(g));
        return Boolean.TRUE.equals(hasPermission(groups, node));
    }

    public void addGroupPermission(String group, Set<String> nodes) {
        file.addGroupPermission(group, nodes);
    }

    public void removeGroupPermission(String group, Set<String> nodes) {
        file.removeGroupPermission(group, nodes);
    }

    public void addUserPermission(UUID player, Set<String> nodes) {
        file.addUserPermission(player, nodes);
    }

    public Set<String> getGroupsForUser(UUID player) {
        return file.getGroups(player);
    }

    public void addUserToGroup(UUID player, String group) {
        file.addUserToGroup(player, group);
    }

    public void removeUserFromGroup(UUID player, String group) {
        file.removeUserFromGroup(player, group);
    }

    public List<PermissionProvider> getProviders() {
        return List.of(file);
    }

    public Set<String> getAllRegisteredGroups() {
        return file.getAllGroups();
    }
}
