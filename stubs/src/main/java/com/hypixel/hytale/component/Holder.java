// Stand-in of the game server API: the components of an entity before it is added to a store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Holder<ECS> {

    private final Map<ComponentType<ECS, ?>, Component<ECS>> components = new LinkedHashMap<>();

    public <T extends Component<ECS>> void ensureComponent(ComponentType<ECS, T> type) {
        if (!components.containsKey(type)) components.put(type, type.create());
    }

    public <T extends Component<ECS>> void addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }

    public Map<ComponentType<ECS, ?>, Component<ECS>> getComponents() {
        return components;
    }
}
