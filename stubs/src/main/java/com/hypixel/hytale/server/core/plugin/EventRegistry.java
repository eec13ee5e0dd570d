// Stand-in of the game server API: a plugin's event listeners, by event class.
package com.hypixel.hytale.server.core.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistry {

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> void registerGlobal(Class<E> eventType, Consumer<E> listener) {
        listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
    }

    /** Hands the event to every listener of its class. */
    public void dispatch(Object event) {
        for (Consumer<Object> l : listeners.getOrDefault(event.getClass(), List.of())) l.accept(event);
    }
}
