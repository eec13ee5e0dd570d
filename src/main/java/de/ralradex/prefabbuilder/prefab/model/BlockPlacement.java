/*
 * Immutable record of one block in a prefab: its x/y/z position, block name and the integer
 * support, rotation, filler and buildOrder values, all fixed by the constructors. Its natural
 * ordering puts the lowest layer first, then sorts by x and then by z, so a sorted collection
 * lists placements layer by layer.
 */
package de.ralradex.prefabbuilder.prefab.model;

import javax.annotation.Nonnull;

/**
 * Represents a single block placement within a prefab.
 */
public class BlockPlacement implements Comparable<BlockPlacement> {

    private final int x;
    private final int y;
    private final int z;
    private final String name;
    private final int support;
    private final int rotation;
    private final int filler;
    private final int buildOrder;

    public BlockPlacement(int x, int y, int z, @Nonnull String name, int support, int rotation, int filler, int buildOrder) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.support = support;
        this.rotation = rotation;
        this.filler = filler;
        this.buildOrder = buildOrder;
    }

    // Constructor without filler (defaults to 0)
    public BlockPlacement(int x, int y, int z, @Nonnull String name, int support, int rotation, int buildOrder) {
        this(x, y, z, name, support, rotation, 0, buildOrder);
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Nonnull
    public String getName() { return name; }

    /**
     * Returns the same name field as getName, so both accessors always give the same value.
     */
    @Nonnull
    public String getBlockId() { return name; }

    public int getSupport() { return support; }
    public int getRotation() { return rotation; }
    public int getFiller() { return filler; }
    public int getBuildOrder() { return buildOrder; }

    @Override
    public int compareTo(@Nonnull BlockPlacement other) {
        // Y is compared first, so every block in a lower layer sorts before any block above it;
        // for example (5,0,9) comes before (0,1,0).
        int yCompare = Integer.compare(this.y, other.y);
        if (yCompare != 0) return yCompare;
        
        int xCompare = Integer.compare(this.x, other.x);
        if (xCompare != 0) return xCompare;
        
        // Name, rotation and the other values are not compared, so two placements at the same
        // position compare as 0.
        return Integer.compare(this.z, other.z);
    }

    @Override
    public String toString() {
        // buildOrder is not included in the text.
        return "BlockPlacement{" +
                "pos=(" + x + ", " + y + ", " + z + ")" +
                ", name='" + name + '\'' +
                ", rotation=" + rotation +
                ", support=" + support +
                ", filler=" + filler +
                '}';
    }
}
