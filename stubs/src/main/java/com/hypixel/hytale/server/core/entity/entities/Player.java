// Stand-in of the game server API: the player component with its page manager, window manager and game mode.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player implements Component<EntityStore> {

    private static final ComponentType<EntityStore, Player> TYPE =
            EntityStore.REGISTRY.register(Player.class, null, null, null);

    private final PageManager pageManager;
    private final WindowManager windowManager;
    private volatile GameMode gameMode = GameMode.Adventure;

    public Player(PlayerRef player) {
        this.windowManager = new WindowManager(player);
        this.pageManager = new PageManager(player, windowManager);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() { return pageManager; }

    public WindowManager getWindowManager() { return windowManager; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }

    @Override
    public Player clone() { return this; }
}
