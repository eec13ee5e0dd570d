// Stand-in of the game server API: one recorded event binding of a custom page.
package com.hypixel.hytale.protocol.packets.interface_;

import java.util.Map;

public class CustomUIEventBinding {

    public CustomUIEventBindingType type;
    public String selector;
    /** Fixed strings, and "@Key" to the selector whose value the client sends. */
    public Map<String, String> data;
    public boolean locksInterface;

    public CustomUIEventBinding(CustomUIEventBindingType type, String selector, Map<String, String> data,
                                boolean locksInterface) {
        this.type = type;
        this.selector = selector;
        this.data = data;
        this.locksInterface = locksInterface;
    }

    @Override
    public String toString() {
        return type + " " + selector + " " + data;
    }
}
