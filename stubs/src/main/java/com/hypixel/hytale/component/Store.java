// Stand-in of the game server API: an ECS store of entities and their components, running its systems on adds, removes and events.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Store<ECS> implements ComponentAccessor<ECS> {

    /** Told after an entity entered the store and before one leaves it (the world uses it to show entities to players). */
    public interface Listener<ECS> {
        void added(Ref<ECS> ref);

        void removing(Ref<ECS> ref);
    }

    private final ECS external;
    private final ComponentRegistry<ECS> registry;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Component<ECS>>> entities = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger(1);
    private volatile Listener<ECS> listener;

    public Store(ECS external, ComponentRegistry<ECS> registry) {
        this.external = external;
        this.registry = registry;
    }

    public void setListener(Listener<ECS> listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Component<ECS>> row = ref == null ? null : entities.get(ref);
        return row == null || type == null ? null : (T) row.get(type);
    }

    public <T extends Component<ECS>> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        row(ref).put(type, component);
    }

    private Map<ComponentType<ECS, ?>, Component<ECS>> row(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Component<ECS>> row = entities.get(ref);
        if (row == null) throw new IllegalStateException("Entity is not in this store: " + ref);
        return row;
    }

    public Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Ref<ECS> ref = new Ref<>(this, next.getAndIncrement());
        entities.put(ref, new ConcurrentHashMap<>(holder.getComponents()));
        for (ISystem<ECS> s : registry.getSystems()) {
            if (s instanceof RefSystem<ECS> rs && ref.isValid() && matches(rs.getQuery(), ref)) {
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                rs.onEntityAdded(ref, reason, this, buffer);
                buffer.flush();
            }
        }
        Listener<ECS> l = listener;
        if (l != null && ref.isValid()) l.added(ref);
        return ref;
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (ref == null || !entities.containsKey(ref)) return;
        Listener<ECS> l = listener;
        if (l != null) l.removing(ref);
        List<CommandBuffer<ECS>> buffers = new ArrayList<>();
        for (ISystem<ECS> s : registry.getSystems()) {
            if (s instanceof RefSystem<ECS> rs && matches(rs.getQuery(), ref)) {
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                rs.onEntityRemove(ref, reason, this, buffer);
                buffers.add(buffer);
            }
        }
        entities.remove(ref);
        ref.invalidate();
        buffers.forEach(CommandBuffer::flush);
    }

    /** Hands an event about this entity to every event system of that event type whose query the entity matches. */
    public <E> void invoke(Ref<ECS> ref, E event) {
        for (ISystem<ECS> s : registry.getSystems()) {
            if (s instanceof EntityEventSystem<ECS, ?> es && es.getEventType().isInstance(event)
                    && ref.isValid() && matches(es.getQuery(), ref)) {
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                @SuppressWarnings("unchecked")
                EntityEventSystem<ECS, E> typed = (EntityEventSystem<ECS, E>) es;
                typed.handle(0, new ArchetypeChunk<>(this, List.of(ref)), this, buffer, event);
                buffer.flush();
            }
        }
    }

    public Archetype<ECS> getArchetype(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Component<ECS>> row = ref == null ? null : entities.get(ref);
        return new Archetype<>(row == null ? java.util.Set.of() : row.keySet());
    }

    public boolean matches(Query<ECS> query, Ref<ECS> ref) {
        return query == null || query.test(getArchetype(ref));
    }

    /** The entities in the order they were added. */
    public List<Ref<ECS>> getEntities() {
        List<Ref<ECS>> out = new ArrayList<>(entities.keySet());
        out.sort(Comparator.comparingInt(Ref::getIndex));
        return out;
    }

    /** The components of one entity in the order their types were registered (for a host that prints them). */
    public List<Component<ECS>> getComponents(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Component<ECS>> row = entities.get(ref);
        if (row == null) return List.of();
        List<Map.Entry<ComponentType<ECS, ?>, Component<ECS>>> entries = new ArrayList<>(row.entrySet());
        entries.sort(Comparator.comparingInt(e -> e.getKey().getIndex()));
        return entries.stream().map(Map.Entry::getValue).toList();
    }

    public ComponentRegistry<ECS> getRegistry() {
        return registry;
    }

    public ECS getExternalData() {
        return external;
    }
}
