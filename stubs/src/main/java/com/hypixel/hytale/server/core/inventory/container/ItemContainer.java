// Stand-in of the game server API: a fixed number of slots holding item stacks.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

public abstract class ItemContainer {

    public abstract short getCapacity();

    /** The stack in a slot, or null when the slot is empty. */
    public abstract ItemStack getItemStack(short slot);

    public abstract void setItemStackForSlot(short slot, ItemStack stack);

    /** How many of an item the container holds. */
    public synchronized int count(String itemId) {
        int n = 0;
        for (short s = 0; s < getCapacity(); s++) {
            ItemStack st = getItemStack(s);
            if (st != null && !st.isEmpty() && itemId.equals(st.getItemId())) n += st.getQuantity();
        }
        return n;
    }

    /**
     * Takes the stack's quantity of its item out of the slots, first slot first. With allOrNothing
     * nothing is taken unless all of it is there. Succeeds when the whole quantity was taken.
     */
    public synchronized ItemStackTransaction removeItemStack(ItemStack stack, boolean allOrNothing, boolean filter) {
        int want = stack.getQuantity();
        if (allOrNothing && count(stack.getItemId()) < want) return new ItemStackTransaction(false, stack);
        for (short s = 0; s < getCapacity() && want > 0; s++) {
            ItemStack st = getItemStack(s);
            if (st == null || st.isEmpty() || !stack.getItemId().equals(st.getItemId())) continue;
            int take = Math.min(want, st.getQuantity());
            setItemStackForSlot(s, st.withQuantity(st.getQuantity() - take));
            want -= take;
        }
        return new ItemStackTransaction(want == 0, want == 0 ? null : stack.withQuantity(want));
    }

    /** Tops up stacks of the same item, then fills empty slots; what does not fit is the remainder. */
    public synchronized ItemStackTransaction addItemStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return new ItemStackTransaction(true, null);
        int left = stack.getQuantity();
        int max = stack.getMaxStack();
        for (short s = 0; s < getCapacity() && left > 0; s++) {
            ItemStack st = getItemStack(s);
            if (st == null || st.isEmpty() || !stack.getItemId().equals(st.getItemId())) continue;
            int put = Math.min(left, max - st.getQuantity());
            if (put <= 0) continue;
            setItemStackForSlot(s, st.withQuantity(st.getQuantity() + put));
            left -= put;
        }
        for (short s = 0; s < getCapacity() && left > 0; s++) {
            ItemStack st = getItemStack(s);
            if (st != null && !st.isEmpty()) continue;
            int put = Math.min(left, max);
            setItemStackForSlot(s, stack.withQuantity(put));
            left -= put;
        }
        return new ItemStackTransaction(left == 0, left == 0 ? null : stack.withQuantity(left));
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (short s = 0; s < getCapacity(); s++) {
            ItemStack st = getItemStack(s);
            if (st == null || st.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(s).append(": ").append(st);
        }
        return getCapacity() + " slots" + (sb.length() == 0 ? "" : " [" + sb + "]");
    }
}
