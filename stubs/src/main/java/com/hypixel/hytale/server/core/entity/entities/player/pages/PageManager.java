// Stand-in of the game server API: a player's open page; builds custom pages, applies their updates after the client-side document check, and calls them back on dismiss.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Recorded;

/**
 * A page the client refuses (a document missing from Common/UI/Custom/, an element id no appended
 * document declares, a style reference to a missing @name) is not shown: the page is dropped without
 * a callback, the fault is logged at SEVERE, kept as {@link #getLastError()}, recorded as a
 * "page-refused" packet, and the call that sent it throws an IllegalStateException.
 */
public class PageManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final PlayerRef player;
    private final WindowManager windows;
    private InteractiveCustomUIPage<?> page;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private Page builtIn = Page.None;
    private final Set<String> ids = new HashSet<>();
    private final List<CustomUICommand> commands = new ArrayList<>();
    private final List<CustomUIEventBinding> bindings = new ArrayList<>();
    private String lastError;

    public PageManager(PlayerRef player, WindowManager windows) {
        this.player = player;
        this.windows = windows;
    }

    public synchronized void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        windows.closeAll();
        dismissCurrent();
        this.ref = ref;
        this.store = store;
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.attach(this);
        page.build(ref, cmd, events, store);
        this.page = page;
        builtIn = Page.None;
        apply(cmd, events, true, "shown ");
    }

    public synchronized void setPageWithWindows(Ref<EntityStore> ref, Store<EntityStore> store, Page page,
                                                boolean canCloseThroughInteraction, Window... windows) {
        dismissCurrent();
        this.ref = ref;
        this.store = store;
        builtIn = page;
        this.windows.open(page, windows);
    }

    public synchronized InteractiveCustomUIPage<?> getCustomPage() {
        return page;
    }

    synchronized void update(InteractiveCustomUIPage<?> from, UICommandBuilder cmd, UIEventBuilder events, boolean clear) {
        if (from != page) return;
        apply(cmd, events, clear, clear ? "rebuilt " : "updated ");
    }

    synchronized void close(InteractiveCustomUIPage<?> from) {
        if (from != page) return;
        dismissCurrent();
    }

    private void dismissCurrent() {
        InteractiveCustomUIPage<?> old = page;
        page = null;
        commands.clear();
        bindings.clear();
        ids.clear();
        if (old != null) {
            old.attach(null);
            player.getPacketHandler().write(new Recorded("page", "closed"));
            old.onDismiss(ref, store);
        }
    }

    private void apply(UICommandBuilder cmd, UIEventBuilder events, boolean clear, String what) {
        List<CustomUICommand> newCommands = List.of(cmd.getCommands());
        List<CustomUIEventBinding> newBindings = events.getBindings();
        Set<String> known = clear ? new HashSet<>() : new HashSet<>(ids);
        String fault = new UiDocuments(page.getClass().getClassLoader()).check(known, newCommands, newBindings);
        if (fault != null) {
            refuse(fault);
        }
        if (clear) {
            commands.clear();
            bindings.clear();
        }
        ids.clear();
        ids.addAll(known);
        commands.addAll(newCommands);
        bindings.addAll(newBindings);
        player.getPacketHandler().write(new Recorded("page", what + page.getClass().getSimpleName(), List.copyOf(newCommands)));
    }

    private void refuse(String fault) {
        InteractiveCustomUIPage<?> refused = page;
        page = null;
        refused.attach(null);
        commands.clear();
        bindings.clear();
        ids.clear();
        lastError = fault;
        LOGGER.atSevere().log("Client refused page %s of %s: %s", refused.getClass().getSimpleName(),
                player.getUsername(), fault);
        player.getPacketHandler().write(new Recorded("page-refused", fault));
        throw new IllegalStateException("UI refused: " + fault);
    }

    /** The player closes what is open: container windows, or a custom page that may be dismissed. */
    public synchronized boolean dismiss() {
        if (windows.closeAll()) {
            builtIn = Page.None;
            return true;
        }
        if (page == null || page.getLifetime() == CustomPageLifetime.CantClose) return false;
        dismissCurrent();
        return true;
    }

    /** An event from the client for the open page, as the JSON object the client sends. */
    public void receive(String json) {
        InteractiveCustomUIPage<?> target;
        synchronized (this) {
            target = page;
        }
        if (target == null) throw new IllegalStateException("No page open");
        target.receive(ref, store, json);
    }

    public synchronized Page getPage() { return builtIn; }

    public synchronized String getLastError() { return lastError; }

    /** The commands the open page consists of (since its last full build). */
    public synchronized List<CustomUICommand> getCommands() { return List.copyOf(commands); }

    public synchronized List<CustomUIEventBinding> getBindings() { return List.copyOf(bindings); }

    /** The value each selector was last set to. */
    public synchronized Map<String, JsonElement> getValues() {
        Map<String, JsonElement> out = new LinkedHashMap<>();
        for (CustomUICommand c : commands) {
            if (c.type == CustomUICommandType.Set && c.data != null) {
                try {
                    out.put(c.selector, JsonParser.parseString(c.data).getAsJsonObject().get("0"));
                } catch (RuntimeException e) {
                    out.put(c.selector, null);
                }
            }
        }
        return out;
    }
}
