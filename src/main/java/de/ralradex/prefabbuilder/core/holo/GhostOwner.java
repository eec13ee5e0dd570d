/*
 * ECS component put on every hologram entity, holding the UUID of the one player who may see it.
 * GhostRenderer adds it when it spawns a ghost, and GhostSystems reads it to drop ghosts that were
 * not freshly spawned and to hide them from other viewers.
 */
package de.ralradex.prefabbuilder.core.holo;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/**
 * Hologram entity tag: which player the ghost belongs to.
 */
public final class GhostOwner implements Component<EntityStore> {

    /**
     * Stays null until setComponentType is called; spawn and both GhostSystems hooks read it
     * through getComponentType.
     */
    private static volatile ComponentType<EntityStore, GhostOwner> type;
    private UUID owner;

    public GhostOwner() {}
    public GhostOwner(UUID owner) { this.owner = owner; }

    public static void setComponentType(ComponentType<EntityStore, GhostOwner> t) { type = t; }
    public static ComponentType<EntityStore, GhostOwner> getComponentType() { return type; }

    public UUID owner() { return owner; }

    @Override
    public Component<EntityStore> clone() { return new GhostOwner(owner); }
}
