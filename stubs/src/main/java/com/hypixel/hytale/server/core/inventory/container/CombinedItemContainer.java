// Stand-in of the game server API: several item containers seen as one, their slots one after another.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;

public class CombinedItemContainer extends ItemContainer {

    private final List<ItemContainer> parts;

    public CombinedItemContainer(ItemContainer... parts) {
        this.parts = List.of(parts);
    }

    @Override
    public short getCapacity() {
        int n = 0;
        for (ItemContainer c : parts) n += c.getCapacity();
        return (short) n;
    }

    @Override
    public ItemStack getItemStack(short slot) {
        for (ItemContainer c : parts) {
            if (slot < c.getCapacity()) return c.getItemStack(slot);
            slot -= c.getCapacity();
        }
        throw new IndexOutOfBoundsException("slot");
    }

    @Override
    public void setItemStackForSlot(short slot, ItemStack stack) {
        for (ItemContainer c : parts) {
            if (slot < c.getCapacity()) {
                c.setItemStackForSlot(slot, stack);
                return;
            }
            slot -= c.getCapacity();
        }
        throw new IndexOutOfBoundsException("slot");
    }
}
