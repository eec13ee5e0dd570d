/*
 * Holds a prefab's blocks as parallel arrays sorted by y, then z, then x, with bounds, a
 * packed-position index and per-layer index ranges all computed once in the constructor. Callers
 * walk blocks by index, find one by position with indexAt, or take a layer's range from layerStart
 * and layerEnd. layerOf and the layer ranges both rely on the y-primary sort.
 */
package de.ralradex.prefabbuilder.core.blueprint;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

/**
 * Immutable, structure-of-arrays snapshot of a prefab's non-air blocks,
 * coordinates relative to the anchor.
 *
 * <p><b>Layer-major order:</b> blocks are sorted by {@code (y, z, x)} at build
 * time, so every layer (all blocks sharing one y) is a contiguous index range
 * {@link #layerStart}, and {@link #layerOf} follows this order.
 */
public final class Blueprint {

    /**
     * Bit-pack a position into a primitive key: each component is masked to its
     * low 21 bits, so negative values are packed as well, as long as every
     * lookup packs the same way.
     */
    public static long pack(int x, int y, int z) {
        // Example: x = -1 packs to 0x1FFFFF in the top field; keys stay distinct while every
        // component lies in [-1048576, 1048575].
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (long) (z & 0x1FFFFF);
    }

    private final int[] xs;
    private final int[] ys;
    private final int[] zs;
    private final int[] blockIds;
    /** Placed rotation index. */
    private final int[] rotations;
    /** layerStart[y - minY] = first block index of that layer; length = layers + 1. */
    private final int[] layerStart;
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    /** Bit-packed (x,y,z) → index. */
    private final Long2IntOpenHashMap indexByPos;

    /**
     * The input arrays are read and copied into new sorted arrays, so later changes to them don't
     * reach the blueprint; all five must have the length of xs.
     */
    Blueprint(int[] xs, int[] ys, int[] zs, int[] blockIds, int[] rotations) {
        int n = xs.length;
        // --- Sort by (y, z, x) so layers are contiguous ranges ---------------
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Sorting boxed indices rather than the data keeps the five arrays aligned; the same
        // permutation is then applied to each.
        Arrays.sort(order, (a, b) -> {
            if (ys[a] != ys[b]) {
                return Integer.compare(ys[a], ys[b]);
            }
            if (zs[a] != zs[b]) {
                return Integer.compare(zs[a], zs[b]);
            }
            return Integer.compare(xs[a], xs[b]);
        });
        this.xs = new int[n];
        this.ys = new int[n];
        this.zs = new int[n];
        this.blockIds = new int[n];
        this.rotations = new int[n];
        for (int i = 0; i < n; i++) {
            int o = order[i];
            this.xs[i] = xs[o];
            this.ys[i] = ys[o];
            this.zs[i] = zs[o];
            this.blockIds[i] = blockIds[o];
            this.rotations[i] = rotations[o];
        }
        // --- Bounds + position map -------------------------------------------
        int mnX = Integer.MAX_VALUE;
        int mnY = Integer.MAX_VALUE;
        int mnZ = Integer.MAX_VALUE;
        int mxX = Integer.MIN_VALUE;
        int mxY = Integer.MIN_VALUE;
        int mxZ = Integer.MIN_VALUE;
        this.indexByPos = new Long2IntOpenHashMap(n);
        // -1 is what indexAt returns for a position with no block.
        this.indexByPos.defaultReturnValue(-1);
        for (int i = 0; i < n; i++) {
            mnX = Math.min(mnX, this.xs[i]);
            mxX = Math.max(mxX, this.xs[i]);
            mnY = Math.min(mnY, this.ys[i]);
            mxY = Math.max(mxY, this.ys[i]);
            mnZ = Math.min(mnZ, this.zs[i]);
            mxZ = Math.max(mxZ, this.zs[i]);
            // If two blocks share a position, the later one in sorted order owns the map entry.
            indexByPos.put(pack(this.xs[i], this.ys[i], this.zs[i]), i);
        }
        // An empty blueprint reports all bounds as 0 instead of the MAX/MIN starting values.
        this.minX = n == 0 ? 0 : mnX;
        this.minY = n == 0 ? 0 : mnY;
        this.minZ = n == 0 ? 0 : mnZ;
        this.maxX = n == 0 ? 0 : mxX;
        this.maxY = n == 0 ? 0 : mxY;
        this.maxZ = n == 0 ? 0 : mxZ;

        // --- Layer index ranges (valid because of the y-primary sort) --------
        int layers = n == 0 ? 0 : (maxY - minY + 1);
        this.layerStart = new int[layers + 1];
        int idx = 0;
        // Each layer starts where the previous y run ended, so a y with no blocks gets an empty
        // range. Example: ys {0,0,2} gives layerStart {0,2,2,3}, so layer 1 is empty.
        for (int l = 0; l < layers; l++) {
            layerStart[l] = idx;
            int y = minY + l;
            while (idx < n && this.ys[idx] == y) {
                idx++;
            }
        }
        // The extra final entry makes layerEnd of the last layer equal size().
        layerStart[layers] = n;
    }

    public int size() {
        return xs.length;
    }

    public int x(int i) {
        return xs[i];
    }

    public int y(int i) {
        return ys[i];
    }

    public int z(int i) {
        return zs[i];
    }

    public int blockId(int i) {
        return blockIds[i];
    }

    public int rotation(int i) {
        return rotations[i];
    }

    /** Index of the block at a relative position, or -1. */
    public int indexAt(int x, int y, int z) {
        return indexByPos.get(pack(x, y, z));
    }

    // --- Layers ----------------------------------------------------------------

    public int layerCount() {
        return layerStart.length - 1;
    }

    public int layerStart(int layer) {
        // Out-of-range layers are clamped: a negative layer starts at 0 and any layer at or past
        // layerCount starts at size(), so such ranges are empty.
        return layerStart[Math.clamp(layer, 0, layerCount())];
    }

    /** Exclusive end. */
    public int layerEnd(int layer) {
        return layerStart[Math.clamp(layer + 1, 0, layerCount())];
    }

    /** Layer of a block index (O(1) — blocks are y-primary, see class doc). */
    public int layerOf(int i) {
        // Example: with minY -2, a block at y 1 is in layer 3.
        return ys[i] - minY;
    }

    // --- Bounds ----------------------------------------------------------------

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }

    public int sizeX() {
        // Extents count inclusively, e.g. minX -1 and maxX 2 give 4.
        return size() == 0 ? 0 : maxX - minX + 1;
    }

    public int sizeY() {
        return size() == 0 ? 0 : maxY - minY + 1;
    }

    public int sizeZ() {
        return size() == 0 ? 0 : maxZ - minZ + 1;
    }
}
