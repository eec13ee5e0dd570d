// Stand-in of the game server API: one quarter-turn step of a block rotation.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public enum Rotation {
    None, Ninety, OneEighty, TwoSeventy;

    public double getRadians() {
        return ordinal() * Math.PI / 2;
    }

    public static Rotation ofQuarters(int quarters) {
        return values()[Math.floorMod(quarters, 4)];
    }
}
