// Stand-in of the game server API: one entity of an editor block list.
package com.hypixel.hytale.protocol.packets.interface_;

public class EntityChange {

    public double x;
    public double y;
    public double z;
    public String entity;
}
