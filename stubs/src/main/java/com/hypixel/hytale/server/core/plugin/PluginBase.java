// Stand-in of the game server API: a plugin's lifecycle (setup, start, shutdown) and its registries.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.server.core.event.events.player.PlayerInputActionEvent;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class PluginBase {

    private record InputHandler(Class<?> eventType, Consumer<Object> handler) {}

    private final PluginManifest manifest;
    private final EventRegistry events = new EventRegistry();
    private final CommandRegistry commands = new CommandRegistry();
    private final TaskRegistry tasks = new TaskRegistry();
    private final ComponentRegistryProxy<EntityStore> entities = new ComponentRegistryProxy<>(EntityStore.REGISTRY);
    private final Map<String, List<InputHandler>> inputActions = new ConcurrentHashMap<>();

    protected PluginBase(PluginManifest manifest) {
        this.manifest = manifest;
    }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    /** The host runs the three phases through these. */
    public final void runSetup() { setup(); }

    public final void runStart() { start(); }

    /** Shuts the plugin down, then stops its tasks and takes back its components and systems. */
    public final void runShutdown() {
        try {
            shutdown();
        } finally {
            tasks.shutdown();
            entities.unregisterAll();
        }
    }

    public PluginManifest getManifest() { return manifest; }

    public EventRegistry getEventRegistry() { return events; }

    public CommandRegistry getCommandRegistry() { return commands; }

    public TaskRegistry getTaskRegistry() { return tasks; }

    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() { return entities; }

    @SuppressWarnings("unchecked")
    public <E extends PlayerInputActionEvent> void registerInputAction(Class<E> eventType, String actionName,
                                                                        Consumer<E> handler) {
        inputActions.computeIfAbsent(actionName, k -> new CopyOnWriteArrayList<>())
                .add(new InputHandler(eventType, (Consumer<Object>) (Consumer<?>) handler));
    }

    /** Hands an input action event to the handlers of its action name; false if there are none. */
    public boolean fireInputAction(PlayerInputActionEvent event) {
        boolean any = false;
        for (InputHandler h : inputActions.getOrDefault(event.getActionName(), List.of())) {
            if (h.eventType().isInstance(event)) {
                h.handler().accept(event);
                any = true;
            }
        }
        return any;
    }
}
