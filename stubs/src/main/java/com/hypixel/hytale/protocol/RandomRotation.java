// Stand-in of the game server API: random rotation rules of block types.
package com.hypixel.hytale.protocol;

public enum RandomRotation {
    None, YawStep
}
