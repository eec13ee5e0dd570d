// Stand-in of the game server API: an entity drawn as a set of blocks (a prefab preview).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.packets.interface_.BlockChange;
import com.hypixel.hytale.protocol.packets.interface_.FluidChange;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PrefabPreview implements Component<EntityStore> {

    private static final ComponentType<EntityStore, PrefabPreview> TYPE =
            EntityStore.REGISTRY.register(PrefabPreview.class, null, null, null);

    private final BlockChange[] blocks;
    private final FluidChange[] fluids;
    private final int limit;
    private final int biomeTint;
    private final int waterTint;

    public PrefabPreview(BlockChange[] blocks, FluidChange[] fluids, int limit, int biomeTint, int waterTint) {
        this.blocks = blocks;
        this.fluids = fluids;
        this.limit = limit;
        this.biomeTint = biomeTint;
        this.waterTint = waterTint;
    }

    public static ComponentType<EntityStore, PrefabPreview> getComponentType() {
        return TYPE;
    }

    public BlockChange[] getBlocks() { return blocks; }

    public FluidChange[] getFluids() { return fluids; }

    @Override
    public PrefabPreview clone() { return this; }

    @Override
    public String toString() { return "prefab preview of " + blocks.length + " blocks"; }
}
