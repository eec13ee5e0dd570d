// Stand-in of the game server API: the server's players (by UUID and name) and worlds (a "default" world to begin with).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {

    private static volatile Universe instance;

    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    private Universe() {
        addWorld("default");
    }

    public static Universe get() {
        Universe u = instance;
        if (u == null) {
            synchronized (Universe.class) {
                if (instance == null) instance = new Universe();
                u = instance;
            }
        }
        return u;
    }

    /** Stops every world thread and forgets players and worlds; the next get() starts afresh. */
    public static synchronized void shutdown() {
        Universe u = instance;
        instance = null;
        if (u != null) u.worlds.values().forEach(World::shutdown);
    }

    public PlayerRef getPlayer(UUID uuid) {
        return uuid == null ? null : players.get(uuid);
    }

    public PlayerRef getPlayerByUsername(String name) {
        for (PlayerRef p : players.values()) {
            if (p.getUsername().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public List<PlayerRef> getPlayers() {
        return new ArrayList<>(players.values());
    }

    public void addPlayer(PlayerRef player) {
        players.put(player.getUuid(), player);
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }

    public World getWorld(UUID worldUuid) {
        if (worldUuid == null) return null;
        for (World w : worlds.values()) {
            if (w.getUuid().equals(worldUuid)) return w;
        }
        return null;
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    public World getDefaultWorld() {
        return worlds.get("default");
    }

    public synchronized World addWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }
}
