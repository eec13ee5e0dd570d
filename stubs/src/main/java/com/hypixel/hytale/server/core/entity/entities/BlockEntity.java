// Stand-in of the game server API: an entity drawn as a block of a block type.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class BlockEntity implements Component<EntityStore> {

    private static final ComponentType<EntityStore, BlockEntity> TYPE =
            EntityStore.REGISTRY.register(BlockEntity.class, null, () -> new BlockEntity("Empty"), null);

    private final String blockTypeId;

    public BlockEntity(String blockTypeId) {
        this.blockTypeId = blockTypeId;
    }

    public static ComponentType<EntityStore, BlockEntity> getComponentType() {
        return TYPE;
    }

    public String getBlockTypeId() { return blockTypeId; }

    @Override
    public BlockEntity clone() { return new BlockEntity(blockTypeId); }

    @Override
    public String toString() { return "block " + blockTypeId; }
}
