// Stand-in of the game server API: a player's inventory sections (hotbar, storage, backpack) as components.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import standin.Recorded;

public abstract class InventoryComponent implements Component<EntityStore> {

    public static final InventoryOrder HOTBAR_FIRST = InventoryOrder.HOTBAR_FIRST;

    private final SimpleItemContainer inventory;

    protected InventoryComponent(int capacity) {
        this.inventory = new SimpleItemContainer((short) capacity);
    }

    public SimpleItemContainer getInventory() {
        return inventory;
    }

    /** Hotbar, storage and backpack of the entity as one container, or null if it has none of them. */
    public static CombinedItemContainer getCombined(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref,
                                                    InventoryOrder order) {
        List<ItemContainer> parts = new ArrayList<>();
        Hotbar hotbar = accessor.getComponent(ref, Hotbar.getComponentType());
        Storage storage = accessor.getComponent(ref, Storage.getComponentType());
        Backpack backpack = accessor.getComponent(ref, Backpack.getComponentType());
        if (order == InventoryOrder.HOTBAR_FIRST) {
            if (hotbar != null) parts.add(hotbar.getInventory());
            if (storage != null) parts.add(storage.getInventory());
        } else {
            if (storage != null) parts.add(storage.getInventory());
            if (hotbar != null) parts.add(hotbar.getInventory());
        }
        if (backpack != null) parts.add(backpack.getInventory());
        return parts.isEmpty() ? null : new CombinedItemContainer(parts.toArray(ItemContainer[]::new));
    }

    @Override
    public InventoryComponent clone() {
        return this;
    }

    /** The order in which a combined container lists the sections. */
    public enum InventoryOrder {
        HOTBAR_FIRST, STORAGE_FIRST
    }

    public static class Hotbar extends InventoryComponent {
        private static final ComponentType<EntityStore, Hotbar> TYPE =
                EntityStore.REGISTRY.register(Hotbar.class, null, Hotbar::new, null);

        private volatile byte activeSlot;

        public Hotbar() {
            super(9);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }

        public byte getActiveSlot() {
            return activeSlot;
        }

        public void setActiveSlot(byte slot, Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
            activeSlot = slot;
            PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
            if (player != null) player.getPacketHandler().write(new Recorded("hotbar", "active slot " + slot));
        }

        /** The stack in the active slot, or null. */
        public ItemStack getItemInHand() {
            return getInventory().getItemStack(activeSlot);
        }
    }

    public static class Storage extends InventoryComponent {
        private static final ComponentType<EntityStore, Storage> TYPE =
                EntityStore.REGISTRY.register(Storage.class, null, Storage::new, null);

        public Storage() {
            super(36);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return TYPE;
        }
    }

    public static class Backpack extends InventoryComponent {
        private static final ComponentType<EntityStore, Backpack> TYPE =
                EntityStore.REGISTRY.register(Backpack.class, null, Backpack::new, null);

        public Backpack() {
            super(9);
        }

        public static ComponentType<EntityStore, Backpack> getComponentType() {
            return TYPE;
        }
    }
}
