// Stand-in of the game server API: the packet that shows (or, empty, clears) the turning 3D preview of a prefab.
package com.hypixel.hytale.protocol.packets.buildertools;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.BlockChange;
import com.hypixel.hytale.protocol.packets.interface_.EditorSelectionBounds;
import com.hypixel.hytale.protocol.packets.interface_.EntityChange;
import com.hypixel.hytale.protocol.packets.interface_.FluidChange;

public class BuilderToolPrefabPreview implements Packet {

    public int tilt;
    public int spinSpeed;
    public int previewScale;
    public boolean blocksOmitted;
    public EditorSelectionBounds bounds;
    public BlockChange[] blocksChange;
    public FluidChange[] fluidsChange;
    public EntityChange[] entityChanges;

    public BuilderToolPrefabPreview() {}

    @Override
    public String toString() {
        if (blocksChange == null && bounds == null) return "BuilderToolPrefabPreview(clear)";
        return "BuilderToolPrefabPreview(" + (blocksOmitted ? "bounds " + bounds
                : (blocksChange == null ? 0 : blocksChange.length) + " blocks") + ")";
    }
}
