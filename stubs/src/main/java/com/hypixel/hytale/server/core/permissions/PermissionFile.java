// Stand-in of the game server API: the permission provider kept in permissions.json in the working directory.
package com.hypixel.hytale.server.core.permissions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.server.core.permissions.provider.PermissionProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class PermissionFile implements PermissionProvider {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** What is saved: group nodes, and per user the direct nodes and the groups. */
    private static final class Data {
        Map<String, Set<String>> groups = new TreeMap<>();
        Map<String, User> users = new TreeMap<>();
    }

    private static final class User {
        Set<String> permissions = new LinkedHashSet<>();
        Set<String> groups = new LinkedHashSet<>();
    }

    private final Path file;
    private final Data data;

    public PermissionFile(Path file) {
        this.file = file;
        Data read = null;
        if (Files.exists(file)) {
            try {
                read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            } catch (IOException | JsonParseException e) {
                throw new IllegalStateException("Unreadable " + file, e);
            }
        }
        data = read == null ? new Data() : read;
    }

    @Override
    public synchronized Set<String> getUserPermissions(UUID player) {
        User u = data.users.get(player.toString());
        return u == null ? Set.of() : Set.copyOf(u.permissions);
    }

    @Override
    public synchronized Set<String> getGroupPermissions(String group) {
        Set<String> g = data.groups.get(group);
        return g == null ? Set.of() : Set.copyOf(g);
    }

    @Override
    public Set<String> getEffectiveGroupPermissions(String group) {
        return getGroupPermissions(group);
    }

    synchronized Set<String> getGroups(UUID player) {
        User u = data.users.get(player.toString());
        return u == null ? Set.of() : Set.copyOf(u.groups);
    }

    synchronized Set<String> getAllGroups() {
        return Set.copyOf(data.groups.keySet());
    }

    synchronized void addGroupPermission(String group, Set<String> nodes) {
        data.groups.computeIfAbsent(group, g -> new LinkedHashSet<>()).addAll(nodes);
        save();
    }

    synchronized void removeGroupPermission(String group, Set<String> nodes) {
        Set<String> g = data.groups.get(group);
        if (g != null && g.removeAll(nodes)) save();
    }

    synchronized void addUserPermission(UUID player, Set<String> nodes) {
        user(player).permissions.addAll(nodes);
        save();
    }

    synchronized void addUserToGroup(UUID player, String group) {
        data.groups.computeIfAbsent(group, g -> new LinkedHashSet<>());
        user(player).groups.add(group);
        save();
    }

    synchronized void removeUserFromGroup(UUID player, String group) {
        User u = data.users.get(player.toString());
        if (u != null && u.groups.remove(group)) save();
    }

    private User user(UUID player) {
        return data.users.computeIfAbsent(player.toString(), k -> new User());
    }

    private void save() {
        try {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
