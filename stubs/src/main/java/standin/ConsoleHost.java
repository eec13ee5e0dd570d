// Stand-in of the game server: the console start; reads typed lines, one action each, plays them into the plugin through Host and prints what comes back.
package standin;

import com.google.gson.JsonParser;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The working directory is the server's. Lines (the first word is a player's name unless it is one
 * of the host's own words):
 * <pre>
 * join NAME | leave NAME | group NAME GROUP | groups NAME | perm NAME [-]NODE | block X Y Z | wait MS | quit
 * NAME /COMMAND ...                 NAME ui {json}          NAME press SELECTOR [@KEY=VALUE ...]
 * NAME key ACTION                   NAME place X Y Z BLOCK [ROTATION]     NAME break X Y Z
 * NAME click secondary|pick [X Y Z] NAME give ITEM COUNT    NAME put ITEM COUNT [X Y Z]
 * NAME tp X Y Z [YAW PITCH]         NAME gamemode creative|adventure      NAME close
 * </pre>
 * After each line, and every quarter second in between, it prints what the plugin sent back, one
 * line each, prefixed by the player: chat, pages (appended documents, every Set value, the event
 * bindings), windows, other packets; block changes are prefixed by the world.
 */
public final class ConsoleHost {

    private final Host host;
    private final PrintStream out;
    /** For each player seen: how many chat messages and packets are printed already. */
    private final Map<PlayerRef, int[]> seen = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<String> blocks = new ConcurrentLinkedQueue<>();

    public ConsoleHost(Host host, PrintStream out) {
        this.host = host;
        this.out = out;
        host.world().addBlockListener(c -> blocks.add(c.world().getName() + " block " + c.x() + " " + c.y() + " "
                + c.z() + " = " + Host.blockName(c.blockId(), c.rotation())));
    }

    public static void main(String[] args) throws IOException {
        Host host = new Host();
        ConsoleHost console = new ConsoleHost(host, System.out);
        boolean echo = System.console() == null || !System.console().isTerminal();
        Thread printer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
                console.flush();
            }
        }, "console-printer");
        printer.setDaemon(true);
        printer.start();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (echo && !line.isBlank()) console.out.println("> " + line);
                if (!console.run(line)) break;
            }
        } finally {
            printer.interrupt();
            console.quit();
        }
        System.exit(0);
    }

    /** Runs one line and prints what came back; false on "quit". */
    public boolean run(String line) {
        String[] w = line.strip().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        try {
            switch (w[0]) {
                case "quit" -> {
                    return false;
                }
                case "join" -> seen(host.join(w[1]));
                case "leave" -> {
                    PlayerRef p = host.player(w[1]);
                    host.leave(w[1]);
                    flush();
                    synchronized (this) {
                        seen.remove(p);
                    }
                }
                case "group" -> host.group(w[1], w[2]);
                case "perm" -> host.perm(w[1], w[2]);
                case "groups" -> out.println("groups " + w[1] + " = " + new TreeSet<>(host.groups(w[1])));
                case "block" -> out.println("block " + w[1] + " " + w[2] + " " + w[3] + " = "
                        + host.block(i(w[1]), i(w[2]), i(w[3])));
                case "wait" -> Thread.sleep(Long.parseLong(w[1]));
                default -> player(w, line.strip());
            }
            host.sync();
        } catch (RuntimeException | InterruptedException e) {
            out.println("! " + e);
        }
        flush();
        return true;
    }

    private void player(String[] w, String line) {
        PlayerRef p = host.player(w[0]);
        if (p == null) throw new IllegalArgumentException("No player " + w[0] + " online (join NAME first)");
        if (w.length < 2) throw new IllegalArgumentException("What should " + w[0] + " do?");
        if (w[1].startsWith("/")) {
            host.command(p, line.substring(w[0].length()).strip());
            return;
        }
        String rest = line.substring(w[0].length()).strip().substring(w[1].length()).strip();
        switch (w[1]) {
            case "ui" -> host.uiEvent(p, rest);
            case "press" -> {
                // The selector may hold spaces (#LibEntries[0] #Pick); each " @KEY=" starts a value
                // that runs to the next one, so values may hold spaces too.
                String[] parts = (" " + rest).split(" (?=@\\w+=)");
                Map<String, String> values = new LinkedHashMap<>();
                for (int k = 1; k < parts.length; k++) {
                    int eq = parts[k].indexOf('=');
                    values.put(parts[k].substring(0, eq), parts[k].substring(eq + 1).strip());
                }
                host.uiClick(p, parts[0].strip(), values);
            }
            case "key" -> {
                if (!host.key(p, w[2])) out.println(p.getUsername() + " ! no handler for " + w[2]);
            }
            case "place" -> {
                if (!host.place(p, i(w[2]), i(w[3]), i(w[4]), w[5], w.length > 6 ? i(w[6]) : 0)) {
                    out.println(p.getUsername() + " ! not placed");
                }
            }
            case "break" -> {
                if (!host.breakBlock(p, i(w[2]), i(w[3]), i(w[4]))) out.println(p.getUsername() + " ! not broken");
            }
            case "click" -> host.click(p, InteractionType.valueOf(cap(w[2])),
                    w.length > 5 ? new BlockPosition(i(w[3]), i(w[4]), i(w[5])) : null);
            case "give" -> host.give(p, w[2], i(w[3]));
            case "put" -> out.println(p.getUsername() + " put " + (w.length > 6
                    ? host.put(p, w[2], i(w[3]), i(w[4]), i(w[5]), i(w[6])) : host.put(p, w[2], i(w[3]))) + " x " + w[2]);
            case "tp" -> host.tp(p, d(w[2]), d(w[3]), d(w[4]),
                    w.length > 6 ? (float) d(w[5]) : 0f, w.length > 6 ? (float) d(w[6]) : 0f);
            case "gamemode" -> host.gameMode(p, GameMode.valueOf(cap(w[2])));
            case "close" -> {
                if (!host.close(p)) out.println(p.getUsername() + " ! nothing to close");
            }
            default -> throw new IllegalArgumentException("Unknown action " + w[1]);
        }
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static String cap(String s) {
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    private synchronized void seen(PlayerRef p) {
        seen.putIfAbsent(p, new int[2]);
    }

    /** Prints the block changes, and each player's chat and packets, that are not printed yet. */
    public synchronized void flush() {
        for (String b; (b = blocks.poll()) != null; ) out.println(b);
        for (Map.Entry<PlayerRef, int[]> e : seen.entrySet()) {
            PlayerRef p = e.getKey();
            int[] n = e.getValue();
            List<Message> chat = p.getChat();
            for (; n[0] < chat.size(); n[0]++) out.println(p.getUsername() + " chat " + chat.get(n[0]));
            List<Packet> sent = p.getPacketHandler().getSentSince(n[1]);
            n[1] += sent.size();
            boolean page = false;
            for (Packet packet : sent) page |= print(p, packet);
            // The bindings the open page has now, so a reader knows what "press" and "ui" can send.
            if (page && p.isValid()) {
                for (CustomUIEventBinding b : host.pages(p).getBindings()) {
                    out.println(p.getUsername() + "   on " + b.type + " " + b.selector + " " + b.data);
                }
            }
        }
        out.flush();
    }

    /** True for a page built or updated. */
    private boolean print(PlayerRef p, Packet packet) {
        String who = p.getUsername() + " ";
        if (!(packet instanceof Recorded r)) {
            out.println(who + "packet " + describe(packet));
            return false;
        }
        out.println(who + r);
        if (!r.kind().equals("page") || !(r.data() instanceof List<?> commands)) return false;
        for (Object o : commands) out.println(who + "  " + describe((CustomUICommand) o));
        return true;
    }

    private static String describe(CustomUICommand c) {
        if (c.type != CustomUICommandType.Set) return c.toString();
        String value;
        try {
            value = String.valueOf(JsonParser.parseString(c.data).getAsJsonObject().get("0"));
        } catch (RuntimeException e) {
            value = c.data;
        }
        return c.selector + " = " + value;
    }

    /** A packet's type and its fields, arrays by their length. */
    private static String describe(Packet packet) {
        List<String> parts = new ArrayList<>();
        for (Field f : packet.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                Object v = f.get(packet);
                String s = v == null ? "null" : v.getClass().isArray() ? "[" + Array.getLength(v) + "]" : v.toString();
                parts.add(f.getName() + "=" + (s.length() > 60 ? s.substring(0, 57) + "..." : s));
            } catch (IllegalAccessException e) {
                parts.add(f.getName() + "=?");
            }
        }
        return packet.getClass().getSimpleName() + " " + String.join(" ", parts);
    }

    /** Players leave, the plugin shuts down (its output is printed), the worlds stop. */
    public void quit() {
        try {
            host.quit();
        } finally {
            flush();
        }
    }
}
