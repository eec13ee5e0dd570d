// Stand-in of the game server API: which animation layer an animation plays on.
package com.hypixel.hytale.protocol;

public enum AnimationSlot {
    Movement, Action
}
