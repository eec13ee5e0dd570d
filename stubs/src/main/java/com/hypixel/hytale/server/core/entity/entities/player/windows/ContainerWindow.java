// Stand-in of the game server API: a window showing an item container the player can put items into.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ContainerWindow extends Window {

    private final ItemContainer container;
    private final List<Consumer<Object>> closeListeners = new CopyOnWriteArrayList<>();

    public ContainerWindow(ItemContainer container) {
        this.container = container;
    }

    public ItemContainer getItemContainer() {
        return container;
    }

    public void registerCloseEvent(Consumer<Object> onClose) {
        closeListeners.add(onClose);
    }

    @Override
    protected void onClose() {
        closeListeners.forEach(l -> l.accept(this));
    }

    @Override
    public String toString() {
        return "ContainerWindow(" + container + ")";
    }
}
