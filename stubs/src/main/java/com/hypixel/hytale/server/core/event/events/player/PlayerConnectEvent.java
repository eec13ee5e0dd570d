// Stand-in of the game server API: a player has connected.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class PlayerConnectEvent {

    private final PlayerRef playerRef;

    public PlayerConnectEvent(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public PlayerRef getPlayerRef() { return playerRef; }
}
