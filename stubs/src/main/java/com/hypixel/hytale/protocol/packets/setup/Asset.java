// Stand-in of the game server API: the name and hash of an asset sent to a client.
package com.hypixel.hytale.protocol.packets.setup;

public class Asset {

    public String name;
    public String hash;

    public Asset(String name, String hash) {
        this.name = name;
        this.hash = hash;
    }

    @Override
    public String toString() {
        return name;
    }
}
