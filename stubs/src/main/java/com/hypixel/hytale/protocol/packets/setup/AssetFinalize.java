// Stand-in of the game server API: the packet that ends an asset upload.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Packet;

public class AssetFinalize implements Packet {

    public AssetFinalize() {}

    @Override
    public String toString() {
        return "AssetFinalize";
    }
}
