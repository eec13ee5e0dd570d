// Stand-in of the game server API: the three axes of the block grid.
package com.hypixel.hytale.math;

public enum Axis {
    X, Y, Z
}
