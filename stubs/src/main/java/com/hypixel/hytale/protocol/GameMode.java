// Stand-in of the game server API: a player's game mode.
package com.hypixel.hytale.protocol;

public enum GameMode {
    Adventure, Creative
}
