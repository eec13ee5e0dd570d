// Stand-in of the game server API: why an entity leaves a store.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE, UNLOAD
}
