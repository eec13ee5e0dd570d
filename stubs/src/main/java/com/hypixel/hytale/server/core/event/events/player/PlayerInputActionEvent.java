// Stand-in of the game server API: a player's input action (a bound key) changes state.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerInputActionEvent {

    private final Ref<EntityStore> playerRef;
    private final PlayerRef playerRefComponent;
    private final String actionName;

    public PlayerInputActionEvent(Ref<EntityStore> playerRef, PlayerRef playerRefComponent, String actionName) {
        this.playerRef = playerRef;
        this.playerRefComponent = playerRefComponent;
        this.actionName = actionName;
    }

    public Ref<EntityStore> getPlayerRef() { return playerRef; }

    public PlayerRef getPlayerRefComponent() { return playerRefComponent; }

    public String getActionName() { return actionName; }

    /** The action has just started (the key went down). */
    public static class Started extends PlayerInputActionEvent {
        public Started(Ref<EntityStore> playerRef, PlayerRef playerRefComponent, String actionName) {
            super(playerRef, playerRefComponent, actionName);
        }
    }
}
