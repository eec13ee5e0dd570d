// Stand-in of the game server API: the packet that starts an asset upload to a client.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Packet;

public class AssetInitialize implements Packet {

    public Asset asset;
    public int size;

    public AssetInitialize() {}

    @Override
    public String toString() {
        return "AssetInitialize(" + asset + ", " + size + " bytes)";
    }
}
