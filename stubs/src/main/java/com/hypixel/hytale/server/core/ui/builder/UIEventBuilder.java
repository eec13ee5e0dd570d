// Stand-in of the game server API: records the event bindings of a custom page.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UIEventBuilder {

    private final List<CustomUIEventBinding> bindings = new ArrayList<>();

    public UIEventBuilder() {}

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new CustomUIEventBinding(type, selector,
                data == null ? Map.of() : java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(data.getEntries())), locksInterface));
    }

    public List<CustomUIEventBinding> getBindings() {
        return List.copyOf(bindings);
    }
}
