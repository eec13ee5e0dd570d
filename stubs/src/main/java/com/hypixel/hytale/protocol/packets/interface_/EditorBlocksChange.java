// Stand-in of the game server API: the packet form of a block selection (blocks, fluids, entities).
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

public class EditorBlocksChange implements Packet {

    public BlockChange[] blocksChange;
    public FluidChange[] fluidsChange;
    public EntityChange[] entityChanges;

    public EditorBlocksChange() {}

    @Override
    public String toString() {
        return "EditorBlocksChange(" + (blocksChange == null ? 0 : blocksChange.length) + " blocks)";
    }
}
