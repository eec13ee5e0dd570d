// Stand-in of the game server API: the persistent UUID of an entity.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class UUIDComponent implements com.hypixel.hytale.component.Component<EntityStore> {

    private static final ComponentType<EntityStore, UUIDComponent> TYPE =
            EntityStore.REGISTRY.register(UUIDComponent.class, null, UUIDComponent::new, null);

    private final UUID uuid;

    public UUIDComponent() {
        this(UUID.randomUUID());
    }

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() { return uuid; }

    @Override
    public UUIDComponent clone() { return new UUIDComponent(uuid); }
}
