// Stand-in of the game server API: the kinds of interaction chains a client starts.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary, Secondary, Use, Pick
}
