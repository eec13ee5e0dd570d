// Stand-in of the game server API: a block rotation as yaw, pitch and roll in quarter turns; index = yaw + 4 * pitch + 16 * roll.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class RotationTuple {

    public static final int COUNT = 64;
    private static final RotationTuple[] ALL = new RotationTuple[COUNT];

    static {
        for (int i = 0; i < COUNT; i++) ALL[i] = new RotationTuple(i);
    }

    private final int index;

    private RotationTuple(int index) {
        this.index = index;
    }

    public static RotationTuple get(int index) {
        if (index < 0 || index >= COUNT) throw new IllegalArgumentException("No rotation " + index);
        return ALL[index];
    }

    public static RotationTuple of(Rotation yaw, Rotation pitch, Rotation roll) {
        return ALL[yaw.ordinal() + 4 * pitch.ordinal() + 16 * roll.ordinal()];
    }

    public int index() { return index; }

    public Rotation yaw() { return Rotation.values()[index & 3]; }

    public Rotation pitch() { return Rotation.values()[(index >> 2) & 3]; }

    public Rotation roll() { return Rotation.values()[(index >> 4) & 3]; }

    @Override
    public String toString() {
        return "RotationTuple(" + yaw() + ", " + pitch() + ", " + roll() + ")";
    }
}
