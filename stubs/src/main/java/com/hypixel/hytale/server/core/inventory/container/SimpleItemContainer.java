// Stand-in of the game server API: an item container with its own slots.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import standin.Recorded;

public class SimpleItemContainer extends ItemContainer {

    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    /** Puts the stack into the container; what does not fit is dropped at the entity's feet. */
    public static void addOrDropItemStack(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref,
                                          ItemContainer container, ItemStack stack) {
        ItemStackTransaction t = container.addItemStack(stack);
        ItemStack rest = t.getRemainder();
        if (rest != null && !rest.isEmpty()) {
            PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
            if (player != null) player.getPacketHandler().write(new Recorded("drop", rest.toString(), rest));
        }
    }

    @Override
    public short getCapacity() {
        return (short) slots.length;
    }

    @Override
    public synchronized ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    @Override
    public synchronized void setItemStackForSlot(short slot, ItemStack stack) {
        slots[slot] = stack == null || stack.isEmpty() ? null : stack;
    }
}
