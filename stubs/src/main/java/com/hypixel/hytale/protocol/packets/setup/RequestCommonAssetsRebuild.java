// Stand-in of the game server API: the packet asking a client to reload its common assets.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Packet;

public class RequestCommonAssetsRebuild implements Packet {

    public RequestCommonAssetsRebuild() {}

    @Override
    public String toString() {
        return "RequestCommonAssetsRebuild";
    }
}
