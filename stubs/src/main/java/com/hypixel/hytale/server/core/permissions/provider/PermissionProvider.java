// Stand-in of the game server API: a source of users' and groups' permission nodes.
package com.hypixel.hytale.server.core.permissions.provider;

import java.util.Set;
import java.util.UUID;

public interface PermissionProvider {

    Set<String> getUserPermissions(UUID player);

    Set<String> getGroupPermissions(String group);

    /** The group's nodes including inherited ones. */
    Set<String> getEffectiveGroupPermissions(String group);
}
