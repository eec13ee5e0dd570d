// Stand-in of the game server API: an item from the stand-in's data file (every block type brings its item).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.asset.AssetData;
import com.hypixel.hytale.server.core.asset.AssetMap;

public class Item {

    private final String id;
    private final String blockId;
    private final int maxStack;
    private final String playerAnimationsId;

    public Item(String id, String blockId, int maxStack, String playerAnimationsId) {
        this.id = id;
        this.blockId = blockId;
        this.maxStack = maxStack;
        this.playerAnimationsId = playerAnimationsId;
    }

    public static AssetMap<Item> getAssetMap() {
        return AssetData.ITEMS;
    }

    public String getId() { return id; }

    public boolean hasBlockType() { return blockId != null; }

    /** The block type this item places, or null. */
    public String getBlockId() { return blockId; }

    public int getMaxStack() { return maxStack; }

    public String getPlayerAnimationsId() { return playerAnimationsId; }

    @Override
    public String toString() { return id; }
}
