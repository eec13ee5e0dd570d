// Stand-in of the game server API: a system asked, for each viewing player it applies to, whether an entity stays hidden from that player.
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class EntityVisibilityFilter implements ISystem<EntityStore> {

    public abstract Query<EntityStore> getQuery();

    public abstract boolean appliesTo(ArchetypeChunk<EntityStore> viewer, int index, CommandBuffer<EntityStore> buffer);

    public abstract boolean isHidden(ArchetypeChunk<EntityStore> viewer, int viewerIndex, Ref<EntityStore> target,
                                     CommandBuffer<EntityStore> buffer);
}
