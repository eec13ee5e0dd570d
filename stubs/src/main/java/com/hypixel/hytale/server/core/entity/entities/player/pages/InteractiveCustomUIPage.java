// Stand-in of the game server API: a custom page built from UI commands whose client events arrive decoded through its event codec.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class InteractiveCustomUIPage<T> {

    protected final PlayerRef playerRef;
    private final CustomPageLifetime lifetime;
    private final BuilderCodec<T> eventCodec;
    private volatile PageManager manager;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventCodec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.eventCodec = eventCodec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    public CustomPageLifetime getLifetime() {
        return lifetime;
    }

    /** Applies an update to the open page; ignored once the page is no longer open. */
    protected void sendUpdate(UICommandBuilder cmd, UIEventBuilder events, boolean clear) {
        PageManager m = manager;
        if (m != null) m.update(this, cmd, events, clear);
    }

    protected void close() {
        PageManager m = manager;
        if (m != null) m.close(this);
    }

    void attach(PageManager manager) {
        this.manager = manager;
    }

    /** Decodes a client event (a JSON object) and hands it to handleDataEvent. */
    void receive(Ref<EntityStore> ref, Store<EntityStore> store, String json) {
        handleDataEvent(ref, store, eventCodec.decode(json));
    }
}
