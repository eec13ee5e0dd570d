// Stand-in of the game server API: easing curves of camera keyframes.
package com.hypixel.hytale.protocol;

public enum EasingType {
    Linear, SineIn, SineOut, SineInOut
}
