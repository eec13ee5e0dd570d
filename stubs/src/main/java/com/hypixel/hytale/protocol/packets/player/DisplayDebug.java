// Stand-in of the game server API: the packet that draws a debug shape for a while.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.DebugShape;
import com.hypixel.hytale.protocol.Packet;

import org.joml.Vector3f;

public class DisplayDebug implements Packet {

    public DebugShape shape;
    public float[] matrix;
    public Vector3f color;
    public float time;
    public byte flags;
    public float[] frustumProjection;
    public float opacity;
    public float[] extra;

    public DisplayDebug(DebugShape shape, float[] matrix, Vector3f color, float time, byte flags,
                        float[] frustumProjection, float opacity, float[] extra) {
        this.shape = shape;
        this.matrix = matrix;
        this.color = color;
        this.time = time;
        this.flags = flags;
        this.frustumProjection = frustumProjection;
        this.opacity = opacity;
        this.extra = extra;
    }

    @Override
    public String toString() {
        String at = matrix == null || matrix.length < 16 ? "?"
                : String.format("%.2f %.2f %.2f", matrix[12], matrix[13], matrix[14]);
        String size = matrix == null || matrix.length < 16 ? "?"
                : String.format("%.2f x %.2f x %.2f", matrix[0], matrix[5], matrix[10]);
        return "DisplayDebug(" + shape + " at " + at + ", size " + size + ", colour " + color + ")";
    }
}
