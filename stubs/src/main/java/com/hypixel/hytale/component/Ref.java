// Stand-in of the game server API: a reference to an entity of a store, invalid once the entity is removed.
package com.hypixel.hytale.component;

public class Ref<ECS> {

    private final Store<ECS> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(Store<ECS> store, int index) {
        this.store = store;
        this.index = index;
    }

    public boolean isValid() { return valid; }

    public Store<ECS> getStore() { return store; }

    public int getIndex() { return index; }

    void invalidate() { valid = false; }

    @Override
    public String toString() {
        return "Ref#" + index + (valid ? "" : "(removed)");
    }
}
