// Stand-in of the game server API: marks an entity nothing collides with.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Intangible implements Component<EntityStore> {

    public static final Intangible INSTANCE = new Intangible();

    private static final ComponentType<EntityStore, Intangible> TYPE =
            EntityStore.REGISTRY.register(Intangible.class, null, () -> INSTANCE, null);

    private Intangible() {}

    public static ComponentType<EntityStore, Intangible> getComponentType() {
        return TYPE;
    }

    @Override
    public Intangible clone() { return this; }
}
