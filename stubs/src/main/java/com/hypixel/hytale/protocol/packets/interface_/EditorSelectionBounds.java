// Stand-in of the game server API: the box a block selection spans.
package com.hypixel.hytale.protocol.packets.interface_;

public class EditorSelectionBounds {

    public int minX;
    public int minY;
    public int minZ;
    public int maxX;
    public int maxY;
    public int maxZ;

    public EditorSelectionBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    @Override
    public String toString() {
        return minX + " " + minY + " " + minZ + " .. " + maxX + " " + maxY + " " + maxZ;
    }
}
