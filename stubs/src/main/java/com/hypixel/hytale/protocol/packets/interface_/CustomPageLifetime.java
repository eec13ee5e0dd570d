// Stand-in of the game server API: whether the player may close a custom page.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CantClose, CanDismiss
}
