// Stand-in of the game server API: index arithmetic for 32-block chunks and sections.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {

    public static final int SIZE = 32;

    private ChunkUtil() {}

    /** Chunk column index of a block column: chunk x in the high, chunk z in the low 32 bits. */
    public static long indexChunkFromBlock(int x, int z) {
        return indexChunk(x >> 5, z >> 5);
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }

    /** Index of a block inside a 32^3 section from local coordinates. */
    public static int indexBlock(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }
}
