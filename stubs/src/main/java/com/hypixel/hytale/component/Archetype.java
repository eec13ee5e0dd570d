// Stand-in of the game server API: the set of component types an entity carries.
package com.hypixel.hytale.component;

import java.util.Set;

public class Archetype<ECS> {

    private final Set<ComponentType<ECS, ?>> types;

    public Archetype(Set<ComponentType<ECS, ?>> types) {
        this.types = Set.copyOf(types);
    }

    public boolean contains(ComponentType<ECS, ?> type) {
        return types.contains(type);
    }
}
