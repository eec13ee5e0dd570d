/*
 * Test helper for the tests that drive the plugin through standin.Host around a build site: a fresh
 * plan with freshly seeded rights and no sites, the site placed through the screen, clicks on the
 * page until their effect shows, waits, and reading back what the page and the site files show.
 */
package de.ralradex.prefabbuilder.core.site;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.Host;

public final class SiteTestHost {

    public static final Path SITES = Path.of("mods", "PrefabBuilder", "sites");

    /** A 2 × 2 wall: two stone below two planks. */
    public static final String WALL = "{\"blocks\":["
            + "{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},{\"x\":1,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},"
            + "{\"x\":0,\"y\":1,\"z\":0,\"name\":\"Wood_Oak_Planks\"},{\"x\":1,\"y\":1,\"z\":0,\"name\":\"Wood_Oak_Planks\"}]}";

    /** Three stones in a row, a plank on the first. */
    public static final String ROW = """
            {"blocks":[{"x":0,"y":0,"z":0,"name":"Rock_Stone"},{"x":1,"y":0,"z":0,"name":"Rock_Stone"},
             {"x":2,"y":0,"z":0,"name":"Rock_Stone"},{"x":0,"y":1,"z":0,"name":"Wood_Oak_Planks"}]}""";

    private SiteTestHost() {}

    /** The plan as prefabs/PLAN.prefab.json, freshly seeded rights, and no sites left from earlier runs. */
    public static void freshPlan(String plan, String json) throws IOException {
        Files.deleteIfExists(Path.of(PermissionsModule.FILE));
        Files.deleteIfExists(Path.of("mods", "PrefabBuilder", ".permissions_v3"));
        Files.createDirectories(Path.of("prefabs"));
        Files.writeString(Path.of("prefabs", plan + ".prefab.json"), json);
        if (!Files.isDirectory(SITES)) return;
        try (Stream<Path> files = Files.walk(SITES)) {
            for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }

    /** Places the plan as {@link #placeUnconfirmed} does and confirms the position; the site's origin. */
    public static int[] placeSite(Host host, PlayerRef p, String plan) throws InterruptedException {
        int[] o = placeUnconfirmed(host, p, plan);
        confirm(host, p);
        return o;
    }

    /**
     * Picks the plan on the screen and places it in front of the player, until the site's blueprint
     * is built and its first check of the world is done; the site's origin, still to be confirmed.
     */
    public static int[] placeUnconfirmed(Host host, PlayerRef p, String plan) throws InterruptedException {
        host.command(p, "/pb");
        act(host, p, "view:LIBRARY", Map.of(), () -> text(host, p, "#LibraryView.Visible").equals("true"));
        act(host, p, "lib:" + plan, Map.of(), () -> !text(host, p, "#InfoBlocks.Text").isEmpty()
                && text(host, p, "#PreviewLoading.Visible").equals("false"));
        act(host, p, "place", Map.of(), () -> text(host, p, "#SitesView.Visible").equals("true"));
        // The redraw once the site's blueprint is built clears the one-shot feedback bar.
        await(() -> text(host, p, "#FeedbackBar.Visible").equals("false"));
        act(host, p, "view:SITES", Map.of(), () -> text(host, p, "#SiteState.Text").equals("Set position"));
        return origin(text(host, p, "#SiteWhere.Text"));
    }

    /** Confirms the position of the site {@link #placeUnconfirmed} placed. */
    public static void confirm(Host host, PlayerRef p) throws InterruptedException {
        act(host, p, "confirmpos", Map.of(), () -> text(host, p, "#BuildSection.Visible").equals("true")
                && text(host, p, "#SiteState.Text").equals("Ready to build"));
    }

    /**
     * Clicks the element bound to the action, with "@Key" values for its fields, until the page
     * shows the effect (a redraw by background work in between makes a click stale, and the page
     * drops it); ten seconds at most.
     */
    public static void act(Host host, PlayerRef p, String action, Map<String, String> values, BooleanSupplier effect)
            throws InterruptedException {
        await(action + " shows no effect", () -> {
            CustomUIEventBinding b = host.pages(p).getBindings().stream()
                    .filter(x -> action.equals(x.data.get("Action"))).findFirst().orElseThrow();
            host.uiClick(p, b.selector, values);
            return effect.getAsBoolean();
        });
    }

    /** Asks until true, ten seconds at most (each ask may act, so none is repeated after success). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        await("not reached within 10 s", done);
    }

    private static void await(String fault, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 100, fault);
            Thread.sleep(100);
        }
    }

    /** The value the page last set on the selector, as text, or "". */
    public static String text(Host host, PlayerRef p, String selector) {
        var v = host.pages(p).getValues().get(selector);
        return v == null ? "" : v.getAsString();
    }

    /** The file's content, or "" while it cannot be read. */
    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    /** "default · 0, 64, 2 · 0°" → the site's origin. */
    public static int[] origin(String where) {
        Matcher m = Pattern.compile("(-?\\d+), (-?\\d+), (-?\\d+)").matcher(where);
        assertTrue(m.find(), where);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }
}
