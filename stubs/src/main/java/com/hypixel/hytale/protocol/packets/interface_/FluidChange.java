// Stand-in of the game server API: one fluid cell of an editor or preview block list.
package com.hypixel.hytale.protocol.packets.interface_;

public class FluidChange {

    public int x;
    public int y;
    public int z;
    public int fluid;
    public byte level;
}
