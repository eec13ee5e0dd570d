// Stand-in of the game server API: the built-in pages a player can have open.
package com.hypixel.hytale.protocol.packets.interface_;

public enum Page {
    None, Inventory, Bench
}
