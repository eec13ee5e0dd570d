// Stand-in of the game server API: pitch, yaw and roll in radians.
package com.hypixel.hytale.math.vector;

public class Rotation3f {

    private float pitch;
    private float yaw;
    private float roll;

    public Rotation3f() {}

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public Rotation3f(Rotation3f other) {
        this(other.pitch, other.yaw, other.roll);
    }

    public void set(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    /**
     * Unit look vector: yaw 0 looks along +Z, yaw pi/2 along +X; positive pitch looks up.
     */
    public org.joml.Vector3d direction() {
        double cp = Math.cos(pitch);
        return new org.joml.Vector3d(Math.sin(yaw) * cp, Math.sin(pitch), Math.cos(yaw) * cp);
    }

    @Override
    public String toString() {
        return String.format("(pitch %.2f, yaw %.2f, roll %.2f)", pitch, yaw, roll);
    }
}
