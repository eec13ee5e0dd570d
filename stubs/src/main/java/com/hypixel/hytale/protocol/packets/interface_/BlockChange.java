// Stand-in of the game server API: one block of an editor or preview block list.
package com.hypixel.hytale.protocol.packets.interface_;

public class BlockChange {

    public int x;
    public int y;
    public int z;
    public int block;
    public byte rotation;

    public BlockChange(int x, int y, int z, int block, byte rotation) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.block = block;
        this.rotation = rotation;
    }
}
