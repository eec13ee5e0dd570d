// Stand-in of the game server API: a world's entities; it shows networked entities to the world's players, asking the visibility filters first.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityVisibilityFilter;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Recorded;

public class EntityStore {

    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<EntityStore> store;
    private final AtomicInteger networkIds = new AtomicInteger(1);
    /** Which players each networked entity is shown to. */
    private final Map<Ref<EntityStore>, Set<PlayerRef>> shownTo = new ConcurrentHashMap<>();

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this, REGISTRY);
        store.setListener(new Store.Listener<>() {
            @Override
            public void added(Ref<EntityStore> ref) {
                onAdded(ref);
            }

            @Override
            public void removing(Ref<EntityStore> ref) {
                onRemoving(ref);
            }
        });
    }

    public Store<EntityStore> getStore() { return store; }

    public World getWorld() { return world; }

    public int takeNextNetworkId() {
        return networkIds.getAndIncrement();
    }

    private void onAdded(Ref<EntityStore> ref) {
        if (store.getComponent(ref, NetworkId.getComponentType()) != null) {
            for (Ref<EntityStore> viewer : store.getEntities()) {
                if (viewer != ref) show(viewer, ref);
            }
        }
        if (store.getComponent(ref, PlayerRef.getComponentType()) != null) {
            for (Ref<EntityStore> target : store.getEntities()) {
                if (target != ref && store.getComponent(target, NetworkId.getComponentType()) != null) show(ref, target);
            }
        }
    }

    private void show(Ref<EntityStore> viewer, Ref<EntityStore> target) {
        PlayerRef player = store.getComponent(viewer, PlayerRef.getComponentType());
        if (player == null || hidden(viewer, target)) return;
        shownTo.computeIfAbsent(target, k -> ConcurrentHashMap.newKeySet()).add(player);
        player.getPacketHandler().write(new Recorded("entity", "shown " + describe(target), target));
    }

    /** Hidden when a filter whose query the viewer matches applies to it and hides the target. */
    private boolean hidden(Ref<EntityStore> viewer, Ref<EntityStore> target) {
        ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(store, List.of(viewer));
        for (ISystem<EntityStore> s : REGISTRY.getSystems()) {
            if (s instanceof EntityVisibilityFilter f && store.matches(f.getQuery(), viewer)) {
                CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
                boolean hide = f.appliesTo(chunk, 0, buffer) && f.isHidden(chunk, 0, target, buffer);
                buffer.flush();
                if (hide) return true;
            }
        }
        return false;
    }

    private void onRemoving(Ref<EntityStore> ref) {
        Set<PlayerRef> viewers = shownTo.remove(ref);
        if (viewers != null) {
            String what = describe(ref);
            for (PlayerRef p : viewers) p.getPacketHandler().write(new Recorded("entity", "removed " + what, ref));
        }
        PlayerRef leaving = store.getComponent(ref, PlayerRef.getComponentType());
        if (leaving != null) shownTo.values().forEach(s -> s.remove(leaving));
    }

    /** The players an entity is currently shown to. */
    public Set<PlayerRef> getViewers(Ref<EntityStore> ref) {
        return Set.copyOf(shownTo.getOrDefault(ref, Set.of()));
    }

    /** "#network id" and the entity's components, with details where a component has them. */
    public String describe(Ref<EntityStore> ref) {
        NetworkId id = store.getComponent(ref, NetworkId.getComponentType());
        StringBuilder sb = new StringBuilder(id == null ? "" : "#" + id.getId());
        for (Component<EntityStore> c : store.getComponents(ref)) {
            sb.append(sb.length() == 0 ? "" : " ").append(c.getClass().getSimpleName());
            String s = c.toString();
            if (!s.startsWith(c.getClass().getName() + "@")) sb.append("(").append(s).append(")");
        }
        return sb.toString();
    }
}
