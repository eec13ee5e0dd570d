// Stand-in of the game server API: an immutable stack of one item.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

public class ItemStack {

    public static final ItemStack EMPTY = new ItemStack("Empty", 0);

    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public boolean isEmpty() {
        return quantity <= 0 || itemId == null || "Empty".equals(itemId);
    }

    public String getItemId() { return itemId; }

    public int getQuantity() { return quantity; }

    public ItemStack withQuantity(int quantity) {
        return quantity <= 0 ? EMPTY : new ItemStack(itemId, quantity);
    }

    /** How many of this item fit in one slot. */
    public int getMaxStack() {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item == null ? 100 : item.getMaxStack();
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : quantity + " x " + itemId;
    }
}
