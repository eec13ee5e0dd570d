// Stand-in of the game server API: the inbound packet carrying a client's interaction chain updates.
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.Packet;

public class SyncInteractionChains implements Packet {

    public SyncInteractionChain[] updates;

    public SyncInteractionChains() {}

    public SyncInteractionChains(SyncInteractionChain... updates) {
        this.updates = updates;
    }
}
