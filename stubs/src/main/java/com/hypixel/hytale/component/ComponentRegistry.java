// Stand-in of the game server API: the component types and systems of one kind of store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class ComponentRegistry<ECS> {

    private final AtomicInteger next = new AtomicInteger();
    private final Map<String, ComponentType<ECS, ?>> byId = new ConcurrentHashMap<>();
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();
    private final ComponentType<ECS, NonSerialized<ECS>> nonSerialized;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ComponentRegistry() {
        nonSerialized = register((Class) NonSerialized.class, null, NonSerialized::new, null);
    }

    /** Hands out a new type; an id may be taken only once. */
    public <T extends Component<ECS>> ComponentType<ECS, T> register(Class<T> type, String id,
                                                                     Supplier<T> factory, Codec<T> codec) {
        ComponentType<ECS, T> ct = new ComponentType<>(next.getAndIncrement(), type, id, factory, codec);
        if (id != null && byId.putIfAbsent(id, ct) != null) {
            throw new IllegalArgumentException("Component id already registered: " + id);
        }
        return ct;
    }

    public void unregister(ComponentType<ECS, ?> type) {
        if (type.getId() != null) byId.remove(type.getId(), type);
    }

    public void registerSystem(ISystem<ECS> system) {
        systems.add(system);
    }

    public void unregisterSystem(ISystem<ECS> system) {
        systems.remove(system);
    }

    public List<ISystem<ECS>> getSystems() {
        return systems;
    }

    public Holder<ECS> newHolder() {
        return new Holder<>();
    }

    public ComponentType<ECS, ?> getNonSerializedComponentType() {
        return nonSerialized;
    }
}
