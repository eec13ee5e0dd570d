// Stand-in of the game server API: the kinds of commands that build or change a custom page.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUICommandType {
    Append, AppendInline, Set, Clear, Remove
}
