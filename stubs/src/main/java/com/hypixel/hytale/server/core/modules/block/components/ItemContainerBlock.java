// Stand-in of the game server API: the item container of a placed container block (a chest).
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class ItemContainerBlock implements Component<ChunkStore> {

    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE =
            ChunkStore.REGISTRY.register(ItemContainerBlock.class, null, null, null);

    private final SimpleItemContainer itemContainer;

    public ItemContainerBlock(int slots) {
        this.itemContainer = new SimpleItemContainer((short) slots);
    }

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() {
        return TYPE;
    }

    public SimpleItemContainer getItemContainer() { return itemContainer; }

    @Override
    public ItemContainerBlock clone() { return this; }
}
