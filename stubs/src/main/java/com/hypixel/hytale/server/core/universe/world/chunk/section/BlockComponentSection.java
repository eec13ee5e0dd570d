// Stand-in of the game server API: the block entities (e.g. chest containers) of a 32^3 section.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockComponentSection implements Component<ChunkStore> {

    private static final ComponentType<ChunkStore, BlockComponentSection> TYPE =
            ChunkStore.REGISTRY.register(BlockComponentSection.class, null, null, null);

    private final ChunkStore chunks;
    private final int originX;
    private final int originY;
    private final int originZ;

    public BlockComponentSection(ChunkStore chunks, int originX, int originY, int originZ) {
        this.chunks = chunks;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() {
        return TYPE;
    }

    /** The block entity at a local block index (ChunkUtil.indexBlock), or null. */
    public Ref<ChunkStore> getBlockReference(int blockIndex) {
        return chunks.getBlockEntity(originX + (blockIndex & 31), originY + ((blockIndex >> 10) & 31),
                originZ + ((blockIndex >> 5) & 31));
    }

    @Override
    public BlockComponentSection clone() { return this; }
}
