// Stand-in of the game server API: keeps the inbound packet watchers and hands them every packet a client sends.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PacketAdapters {

    private static final Map<PacketFilter, PlayerPacketWatcher> INBOUND = new ConcurrentHashMap<>();

    private PacketAdapters() {}

    public static PacketFilter registerInbound(PlayerPacketWatcher watcher) {
        PacketFilter filter = new PacketFilter() {
            @Override
            public String toString() {
                return "inbound " + watcher;
            }
        };
        INBOUND.put(filter, watcher);
        return filter;
    }

    public static void deregisterInbound(PacketFilter filter) {
        INBOUND.remove(filter);
    }

    /** A packet arrives from a player's client. */
    public static void receive(PlayerRef player, Packet packet) {
        for (PlayerPacketWatcher w : INBOUND.values()) w.accept(player, packet);
    }

    public static int inboundCount() {
        return INBOUND.size();
    }
}
