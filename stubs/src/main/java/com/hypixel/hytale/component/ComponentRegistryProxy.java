// Stand-in of the game server API: a plugin's view of a component registry; what it registered goes again when the plugin stops.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class ComponentRegistryProxy<ECS> {

    private final ComponentRegistry<ECS> registry;
    private final List<ComponentType<ECS, ?>> types = new CopyOnWriteArrayList<>();
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();

    public ComponentRegistryProxy(ComponentRegistry<ECS> registry) {
        this.registry = registry;
    }

    public <T extends Component<ECS>> ComponentType<ECS, T> registerComponent(Class<T> type, Supplier<T> factory) {
        ComponentType<ECS, T> ct = registry.register(type, null, factory, null);
        types.add(ct);
        return ct;
    }

    public <T extends Component<ECS>> ComponentType<ECS, T> registerComponent(Class<T> type, String id,
                                                                              BuilderCodec<T> codec) {
        ComponentType<ECS, T> ct = registry.register(type, id, codec::newInstance, codec);
        types.add(ct);
        return ct;
    }

    public void registerSystem(ISystem<ECS> system) {
        registry.registerSystem(system);
        systems.add(system);
    }

    /** Takes back every type and system registered through this proxy. */
    public void unregisterAll() {
        systems.forEach(registry::unregisterSystem);
        types.forEach(registry::unregister);
        systems.clear();
        types.clear();
    }
}
