// Stand-in of the game server API: one chunk of an asset upload.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Packet;

public class AssetPart implements Packet {

    public byte[] part;

    public AssetPart() {}

    @Override
    public String toString() {
        return "AssetPart(" + (part == null ? 0 : part.length) + " bytes)";
    }
}
