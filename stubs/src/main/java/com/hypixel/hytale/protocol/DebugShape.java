// Stand-in of the game server API: the shapes of debug drawings.
package com.hypixel.hytale.protocol;

public enum DebugShape {
    Cube, Sphere
}
