// Stand-in of the game server API: the outcome of adding or removing an item stack.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackTransaction {

    private final boolean succeeded;
    private final ItemStack remainder;

    public ItemStackTransaction(boolean succeeded, ItemStack remainder) {
        this.succeeded = succeeded;
        this.remainder = remainder;
    }

    public boolean succeeded() { return succeeded; }

    /** What could not be moved, or null when everything was. */
    public ItemStack getRemainder() { return remainder; }
}
