// Stand-in of the game server API: the element events a custom page can bind.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating, ValueChanged, Validating
}
