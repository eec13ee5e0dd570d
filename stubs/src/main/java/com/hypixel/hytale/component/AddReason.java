// Stand-in of the game server API: why an entity enters a store.
package com.hypixel.hytale.component;

public enum AddReason {
    SPAWN, LOAD
}
