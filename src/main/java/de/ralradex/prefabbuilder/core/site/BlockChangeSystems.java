/*
 * Two ECS event systems, one for placing and one for breaking blocks, both limited to entities
 * with a PlayerRef component. Place first lets SnapPlacer redirect the event. After that, Place
 * and Break both pass any change that is not cancelled to schedule. schedule copies the
 * coordinates and queues SiteManager.onBlockChanged on the world's thread as a guarded task.
 */
package de.ralradex.prefabbuilder.core.site;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.world.WorldThread;

import org.joml.Vector3i;

/**
 * ECS-Systeme für Block-Änderungen durch Spieler – Platzieren und Abbauen.
 * Die Prüfung der Baustellen wird auf dem Welt-Thread nachgeholt.
 */
public final class BlockChangeSystems {

    private BlockChangeSystems() {}

    /** Platzieren: erst Snap-Umleitung, dann Baustellen-Prüfung. */
    public static final class Place extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

        private final SiteManager sites;

        private final SnapPlacer snap;

        public Place(SiteManager sites, SnapPlacer snap) {
            super(PlaceBlockEvent.class);
            this.sites = sites;
            this.snap = snap;
        }

        /**
         * Limits the system to entities that carry a PlayerRef, so block changes by other entities
         * never reach it.
         */
        public Query<EntityStore> getQuery() {
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk,
                           Store<EntityStore> store, CommandBuffer<EntityStore> buffer,
                           PlaceBlockEvent event) {
            // The redirect runs before the target and the cancelled flag are read, so both reflect
            // whatever it did to the event. Its runtime errors are swallowed so the site check
            // still happens.
            try {
                snap.redirect(store.getExternalData().getWorld(), store,
                        chunk.getReferenceTo(index), event);
            } catch (RuntimeException ignored) {}
            Vector3i pos = event.getTargetBlock();
            // A null target or a cancelled event is skipped.
            if (pos != null && !event.isCancelled()) {
                schedule(sites, store, pos);
            }
        }
    }

    public static final class Break extends EntityEventSystem<EntityStore, BreakBlockEvent> {

        private final SiteManager sites;

        public Break(SiteManager sites) {
            super(BreakBlockEvent.class);
            this.sites = sites;
        }

        public Query<EntityStore> getQuery() {
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk,
                           Store<EntityStore> store, CommandBuffer<EntityStore> buffer,
                           BreakBlockEvent event) {
            // Same rule as for placing, but with no snap step before it.
            Vector3i pos = event.getTargetBlock();
            if (pos != null && !event.isCancelled()) {
                schedule(sites, store, pos);
            }
        }
    }

    /**
     * Reicht die Prüfung der geänderten Position an den Welt-Thread weiter;
     * Fehler beim Einplanen werden verworfen.
     */
    private static void schedule(SiteManager sites, Store<EntityStore> store, Vector3i pos) {
        World world = store.getExternalData().getWorld();
        // The coordinates are copied into ints so the queued task captures plain values rather
        // than the event's vector.
        int x = pos.x;
        int y = pos.y;
        int z = pos.z;

        // If the world refuses the task, the exception is caught here, and the change is not
        // checked.
        try {
            world.execute(WorldThread.guarded("Block-Änderung prüfen",
                    () -> sites.onBlockChanged(world, x, y, z)));
        } catch (RuntimeException threadGone) {
            // Einplanen fehlgeschlagen – Änderung wird hier nicht geprüft.
        }
    }
}
