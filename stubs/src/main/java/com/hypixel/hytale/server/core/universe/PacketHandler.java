// Stand-in of the game server API: a player's connection; it keeps every packet sent to that player.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.protocol.Packet;

import java.util.ArrayList;
import java.util.List;

public class PacketHandler {

    private final List<Packet> sent = new ArrayList<>();

    public synchronized void write(Packet packet) {
        sent.add(packet);
    }

    @Deprecated
    public void writeNoCache(Packet packet) {
        write(packet);
    }

    /** Every packet sent so far, oldest first. */
    public synchronized List<Packet> getSent() {
        return List.copyOf(sent);
    }

    /** The packets sent from index {@code from} on (for a host that prints what is new). */
    public synchronized List<Packet> getSentSince(int from) {
        return List.copyOf(sent.subList(Math.min(from, sent.size()), sent.size()));
    }

    public synchronized int size() {
        return sent.size();
    }
}
