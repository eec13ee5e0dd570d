// Stand-in of the game server API: one interaction chain update a client sends.
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.InteractionType;

public class SyncInteractionChain {

    public boolean initial;
    public InteractionType interactionType;
    public String itemInHandId;
    public InteractionChainData data;

    public SyncInteractionChain() {}

    public SyncInteractionChain(boolean initial, InteractionType interactionType, String itemInHandId,
                                InteractionChainData data) {
        this.initial = initial;
        this.interactionType = interactionType;
        this.itemInHandId = itemInHandId;
        this.data = data;
    }
}
