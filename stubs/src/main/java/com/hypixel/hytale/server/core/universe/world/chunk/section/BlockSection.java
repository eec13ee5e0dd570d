// Stand-in of the game server API: a 32^3 block section; it reads the world's blocks.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockSection implements Component<ChunkStore> {

    private static final ComponentType<ChunkStore, BlockSection> TYPE =
            ChunkStore.REGISTRY.register(BlockSection.class, null, null, null);

    private final World world;

    public BlockSection(World world) {
        this.world = world;
    }

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    /** Block type index at world block coordinates; 0 is air. */
    public int get(int x, int y, int z) {
        return world.getBlock(x, y, z);
    }

    public int getRotationIndex(int x, int y, int z) {
        return world.getRotation(x, y, z);
    }

    @Override
    public BlockSection clone() { return this; }
}
