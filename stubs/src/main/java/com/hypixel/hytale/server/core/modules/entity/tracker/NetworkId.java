// Stand-in of the game server API: the id under which an entity is known to clients.
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NetworkId implements Component<EntityStore> {

    private static final ComponentType<EntityStore, NetworkId> TYPE =
            EntityStore.REGISTRY.register(NetworkId.class, null, null, null);

    private final int id;

    public NetworkId(int id) {
        this.id = id;
    }

    public static ComponentType<EntityStore, NetworkId> getComponentType() {
        return TYPE;
    }

    public int getId() { return id; }

    @Override
    public NetworkId clone() { return this; }
}
