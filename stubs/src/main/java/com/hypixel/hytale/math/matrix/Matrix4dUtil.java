// Stand-in of the game server API: matrix helpers for packets.
package com.hypixel.hytale.math.matrix;

import org.joml.Matrix4d;

public final class Matrix4dUtil {

    private Matrix4dUtil() {}

    /** The 16 values in column-major order. */
    public static float[] asFloatData(Matrix4d m) {
        return m.get(new float[16]);
    }
}
