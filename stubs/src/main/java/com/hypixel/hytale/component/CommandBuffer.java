// Stand-in of the game server API: changes a system asks for while it runs, applied to the store afterwards.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;

public class CommandBuffer<ECS> {

    private final Store<ECS> store;
    private final List<Runnable> queued = new ArrayList<>();

    public CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return store.getComponent(ref, type);
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        queued.add(() -> store.removeEntity(ref, reason));
    }

    public Archetype<ECS> getArchetype(Ref<ECS> ref) {
        return store.getArchetype(ref);
    }

    public void flush() {
        List<Runnable> now = new ArrayList<>(queued);
        queued.clear();
        now.forEach(Runnable::run);
    }
}
