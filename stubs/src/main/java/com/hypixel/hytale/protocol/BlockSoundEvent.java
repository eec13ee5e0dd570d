// Stand-in of the game server API: the sound events of a block sound set.
package com.hypixel.hytale.protocol;

public enum BlockSoundEvent {
    Build, Break, Walk
}
