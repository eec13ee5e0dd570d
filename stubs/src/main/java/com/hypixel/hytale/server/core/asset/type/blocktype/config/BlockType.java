// Stand-in of the game server API: a block type from the stand-in's data file.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.protocol.RandomRotation;
import com.hypixel.hytale.server.core.asset.AssetData;
import com.hypixel.hytale.server.core.asset.AssetMap;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

public class BlockType {

    private final String id;
    private final int index;
    private final boolean unknown;
    private final String itemId;
    private final VariantRotation variantRotation;
    private final RandomRotation randomRotation;
    private final int blockSoundSetIndex;
    private final int containerSlots;

    public BlockType(String id, int index, boolean unknown, String itemId, VariantRotation variantRotation,
                     RandomRotation randomRotation, int blockSoundSetIndex, int containerSlots) {
        this.id = id;
        this.index = index;
        this.unknown = unknown;
        this.itemId = itemId;
        this.variantRotation = variantRotation;
        this.randomRotation = randomRotation;
        this.blockSoundSetIndex = blockSoundSetIndex;
        this.containerSlots = containerSlots;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return AssetData.BLOCKS;
    }

    public String getId() { return id; }

    public int getIndex() { return index; }

    public boolean isUnknown() { return unknown; }

    /** The item this block is picked up as, or null. */
    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    public VariantRotation getVariantRotation() { return variantRotation; }

    public RandomRotation getRandomRotation() { return randomRotation; }

    public int getBlockSoundSetIndex() { return blockSoundSetIndex; }

    /** Slots of the item container a placed block of this type holds; 0 for none. */
    public int getContainerSlots() { return containerSlots; }

    @Override
    public String toString() { return id; }
}
