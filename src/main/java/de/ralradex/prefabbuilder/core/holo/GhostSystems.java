/*
 * Two ECS hooks around GhostOwner. Cleanup removes any ghost entity added for a reason other than
 * a fresh spawn. OwnerVisibility is a tracker filter over player viewers that hides every ghost
 * from all players except its owner.
 */
package de.ralradex.prefabbuilder.core.holo;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityVisibilityFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** ECS plumbing for the hologram layer. */
public final class GhostSystems {

    private GhostSystems() {}

    /** Ghost entities only exist as freshly spawned entities; added for any
     *  other reason (e.g. loaded from a save) they are dropped. */
    public static final class Cleanup extends RefSystem<EntityStore> {

        @Override
        public Query<EntityStore> getQuery() {
            // The component type doubles as the query, so this system only sees entities that
            // carry GhostOwner.
            return GhostOwner.getComponentType();
        }

        @Override
        public void onEntityAdded(Ref<EntityStore> ref, AddReason reason,
                                  Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
            // The removal is queued on the command buffer instead of being done directly during
            // the add callback.
            if (reason != AddReason.SPAWN) buffer.removeEntity(ref, RemoveReason.REMOVE);
        }

        @Override
        public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason,
                                   Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {}
    }

    /** Owner-only visibility of ghosts. Non-ghost entities and errors leave
     *  the target visible. */
    public static final class OwnerVisibility extends EntityVisibilityFilter {

        /**
         * Restricts the filter to viewer entities that carry PlayerRef.
         */
        private final Query<EntityStore> query = PlayerRef.getComponentType();

        @Override
        public Query<EntityStore> getQuery() { return query; }

        @Override
        public boolean appliesTo(ArchetypeChunk<EntityStore> viewer, int index,
                                 CommandBuffer<EntityStore> buffer) {
            // Applies only when the viewer row actually holds a PlayerRef component.
            return viewer.getComponent(index, PlayerRef.getComponentType()) != null;
        }

        @Override
        public boolean isHidden(ArchetypeChunk<EntityStore> viewer, int viewerIndex,
                                Ref<EntityStore> target, CommandBuffer<EntityStore> buffer) {
            try {
                ComponentType<EntityStore, GhostOwner> ghostType = GhostOwner.getComponentType();
                // The validity and archetype tests come first, so invalid refs are never read and
                // non-ghost targets need no component lookup.
                if (!target.isValid()
                        || !buffer.getArchetype(target).contains(ghostType)) {
                    return false; // not a ghost → visible
                }
                PlayerRef player = viewer.getComponent(viewerIndex, PlayerRef.getComponentType());
                GhostOwner owner = buffer.getComponent(target, ghostType);
                // Only the owner sees the ghost; unknown viewer or owner hides it.
                return player == null || owner == null || !player.getUuid().equals(owner.owner());
            } catch (RuntimeException | LinkageError e) {
                // LinkageError is caught as well, so a class loading failure also leaves the
                // target visible instead of propagating out of the filter.
                return false; // on errors → visible
            }
        }
    }
}
