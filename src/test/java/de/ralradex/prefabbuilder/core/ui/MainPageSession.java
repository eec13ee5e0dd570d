/*
 * Test helper for the main screen tests: starts the plugin on the stand-in host from a fresh server
 * folder (no plugin data, no permission file, only the given plans, in ./prefabs), lets one player
 * join and open /pb, and drives the page through its own bindings, reading back what it shows.
 */
package de.ralradex.prefabbuilder.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import standin.Host;
import standin.Recorded;

final class MainPageSession implements AutoCloseable {

    /** Three blocks on two layers: two stone side by side, a plank on top. */
    static final String TOWER = "{\"blocks\":[{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},"
            + "{\"x\":1,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},{\"x\":0,\"y\":1,\"z\":0,\"name\":\"Wood_Oak_Planks\"}]}";

    final Host host;
    final PlayerRef player;
    /** How many packets the player had before the last click. */
    private int mark;

    /** Clears the plugin's data, permissions and plan folders and writes each plan as prefabs/NAME.prefab.json. */
    static void freshServer(Map<String, String> plans) throws IOException {
        for (String dir : List.of("mods/PrefabBuilder", "Prefabs", "prefabs", "run/prefabs", "Server/Prefabs", "universe")) {
            delete(Path.of(dir));
        }
        Files.deleteIfExists(Path.of("permissions.json"));
        Files.createDirectories(Path.of("prefabs"));
        for (var e : plans.entrySet()) Files.writeString(Path.of("prefabs", e.getKey() + ".prefab.json"), e.getValue());
    }

    /** Starts the host; the player joins, is put into the groups and opens the screen. */
    MainPageSession(String name, String... groups) {
        host = new Host();
        player = host.join(name);
        for (String g : groups) host.group(name, g);
        open();
    }

    void open() {
        host.command(player, "/pb");
        host.sync();
    }

    PageManager pages() {
        return host.pages(player);
    }

    /**
     * Uses the element a binding is on, with "@Key", value pairs for its fields; in one world-thread
     * task, so no redraw from background work outdates the binding between looking it up and using it.
     */
    void click(String selector, String... keyValues) {
        Map<String, String> values = new java.util.HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) values.put(keyValues[i], keyValues[i + 1]);
        host.world().runAndWait(() -> {
            // Marked in the same task, so a redraw queued before the click does not count as its own.
            mark = player.getPacketHandler().size();
            host.uiClick(player, selector, values);
        });
        host.sync();
        assertNull(pages().getLastError(), "page refused");
    }

    /** Uses the element whose binding sends this action (list rows). */
    void act(String action) {
        for (CustomUIEventBinding b : pages().getBindings()) {
            if (action.equals(b.data.get("Action"))) {
                click(b.selector);
                return;
            }
        }
        fail("No binding sends " + action);
    }

    /** The value the page last set on the selector, as text, or null. */
    String value(String selector) {
        JsonElement v = pages().getValues().get(selector);
        return v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    /** The packets the player got since the last click. */
    List<Packet> sent() {
        return player.getPacketHandler().getSentSince(mark);
    }

    /**
     * The value the first redraw after the last click set on the selector (the handler's own
     * redraw; background work may have drawn again since), or null.
     */
    String shown(String selector) {
        for (Packet p : sent()) {
            if (!(p instanceof Recorded r) || !r.kind().equals("page") || !(r.data() instanceof List<?> commands)) continue;
            for (Object o : commands) {
                CustomUICommand c = (CustomUICommand) o;
                if (c.type == CustomUICommandType.Set && selector.equals(c.selector)) {
                    return JsonParser.parseString(c.data).getAsJsonObject().get("0").getAsString();
                }
            }
        }
        return null;
    }

    /** Waits (up to 5 s) until background work has drawn the expected value. */
    void await(String selector, String expected) throws InterruptedException {
        await(selector, expected::equals);
        assertEquals(expected, value(selector), selector);
    }

    /** Waits (up to 5 s) until the value the page shows passes the test; false if it never did. */
    boolean await(String selector, Predicate<String> ok) throws InterruptedException {
        return await(() -> ok.test(value(selector)));
    }

    /** Waits (up to 5 s), letting the world threads run, until the condition holds; false if it never did. */
    boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            host.sync();
        }
        return done.getAsBoolean();
    }

    @Override
    public void close() throws IOException {
        try {
            host.quit();
        } finally {
            delete(Path.of("prefabs"));
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
