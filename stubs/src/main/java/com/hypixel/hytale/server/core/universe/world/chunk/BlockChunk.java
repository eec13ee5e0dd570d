// Stand-in of the game server API: a 32x32 chunk column with its biome tint.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockChunk implements Component<ChunkStore> {

    private static final ComponentType<ChunkStore, BlockChunk> TYPE =
            ChunkStore.REGISTRY.register(BlockChunk.class, null, null, null);

    /** The grass green every chunk of the stand-in's flat world has. */
    public static final int DEFAULT_TINT = 0x6A9F3C;

    private final int chunkX;
    private final int chunkZ;
    private volatile int tint = DEFAULT_TINT;

    public BlockChunk(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public static ComponentType<ChunkStore, BlockChunk> getComponentType() {
        return TYPE;
    }

    public int getTint(int x, int z) { return tint; }

    @Override
    public BlockChunk clone() { return this; }
}
