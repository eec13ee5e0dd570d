/*
 * Reads single blocks from a world's chunk store without loading anything, packing block id and
 * rotation into one long that blockId() and rotation() unpack. UNLOADED marks positions whose
 * chunk, section or block component is not available.
 */
package de.ralradex.prefabbuilder.core.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockProbe {

    /**
     * Cannot equal any packed value, because a shifted int id always stays far below this
     * magnitude.
     */
    public static final long UNLOADED = Long.MIN_VALUE;

    private BlockProbe() {
    }

    /**
     * Only checks that the column's chunk reference exists and is valid; no chunk is loaded.
     */
    public static boolean isLoaded(World world, int x, int z) {
        Ref<ChunkStore> ref = world.getChunkStore().getChunkReference(ChunkUtil.indexChunkFromBlock(x, z));
        return ref != null && ref.isValid();
    }

    // Returns block id << 8 | rotation, 0 for air or out of height range, UNLOADED if the chunk is not available.
    public static long read(World world, int x, int y, int z) {
        // Heights outside 0..319 read as 0, which cannot be told apart from a real air block.
        if (y < 0 || y >= 320) {
            return 0L;
        }
        if (!isLoaded(world, x, z)) {
            return UNLOADED;
        }
        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        if (sectionRef == null || !sectionRef.isValid()) {
            return UNLOADED;
        }
        BlockSection section = chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
        if (section == null) {
            return UNLOADED;
        }
        int id = section.get(x, y, z);
        if (id == 0) {
            return 0L;
        }
        // E.g. id 5 with rotation 3 packs to (5 << 8) | 3 = 1283; blockId(1283) gives 5, and
        // rotation(1283) gives 3.
        return ((long) id << 8) | (section.getRotationIndex(x, y, z) & 0xFF);
    }

    public static int blockId(long packed) {
        return (int) (packed >> 8);
    }

    public static int rotation(long packed) {
        return (int) (packed & 0xFF);
    }
}
