// Stand-in of the game server API: what an interaction chain is aimed at.
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.BlockPosition;

public class InteractionChainData {

    public BlockPosition blockPosition;

    public InteractionChainData() {}

    public InteractionChainData(BlockPosition blockPosition) {
        this.blockPosition = blockPosition;
    }
}
