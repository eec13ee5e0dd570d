// Stand-in of the game server API: watches packets a player's client sends.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

@FunctionalInterface
public interface PlayerPacketWatcher {

    void accept(PlayerRef player, Packet packet);
}
