// Stand-in of the game server API: a window a player has open next to a page.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

public abstract class Window {

    /** Called once when the window closes. */
    protected abstract void onClose();
}
