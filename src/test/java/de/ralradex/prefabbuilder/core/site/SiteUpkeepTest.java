/*
 * Site upkeep through the plugin's start: a site placed on the screen is saved per owner, comes
 * back after a restart of the host, is activated once its owner is in its world and is then
 * checked against the blocks that world really holds. Broken site files are set aside on load.
 */
package de.ralradex.prefabbuilder.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class SiteUpkeepTest {

    private static final Path SITES = Path.of("mods", "PrefabBuilder", "sites");

    @TempDir
    Path data;

    @Test
    void siteIsSavedComesBackAfterRestartAndIsCheckedAgainstTheWorld() throws Exception {
        Files.createDirectories(Path.of("prefabs"));
        Files.writeString(Path.of("prefabs", "upkeep_hut.prefab.json"), "{\"blocks\":["
                + "{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},{\"x\":1,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},"
                + "{\"x\":0,\"y\":1,\"z\":0,\"name\":\"Wood_Oak_Planks\"},{\"x\":1,\"y\":1,\"z\":0,\"name\":\"Wood_Oak_Planks\"}]}");
        clear(SITES);
        Host host = new Host();
        PlayerRef p = host.join("Keeper");
        Path file = SITES.resolve(p.getUuid() + ".json");
        String where;
        try {
            int[] o = placeSite(host, p, "upkeep_hut");
            where = text(host, p, "#SiteWhere.Text");
            host.give(p, "Rock_Stone", 1);
            host.place(p, o[0], o[1], o[2], "Rock_Stone");
            await(() -> read(file).contains("\"locked\": true") && read(file).contains("\"blueprintSize\": 4"));
        } finally {
            host.quit();
        }

        // The restarted world holds a wrong block where the saved progress had a correct one.
        host = new Host();
        try {
            int[] o = origin(where);
            World w = host.world();
            w.runAndWait(() -> {
                w.setBlock(o[0], o[1], o[2], BlockType.getAssetMap().getAsset("Soil_Dirt").getIndex(), 0);
                w.setBlock(o[0] + 1, o[1], o[2], BlockType.getAssetMap().getAsset("Rock_Stone").getIndex(), 0);
            });
            PlayerRef back = host.join("Keeper");
            Host h = host;
            await(() -> {
                h.command(back, "/pb"); // opens at the sites view, the last one used
                return text(h, back, "#SiteProgress.Text").matches("25 % · 1 / 4 \\S+ · 1 \\S+");
            });
            assertEquals(where, text(host, back, "#SiteWhere.Text"));
        } finally {
            host.quit();
        }
    }

    @Test
    void brokenFilesAreSetAsideAndIncompleteEntriesDropped() throws Exception {
        Path dir = Files.createDirectories(data.resolve("sites"));
        Files.writeString(dir.resolve(UUID.randomUUID() + ".json"), "[{\"id\": ");
        String owner = UUID.randomUUID().toString();
        Files.writeString(dir.resolve(owner + ".json"), "[{\"id\":\"a\",\"owner\":\"" + owner
                + "\",\"prefabName\":\"p\",\"world\":\"default\",\"rotation\":-1},{\"id\":\"b\",\"owner\":\""
                + owner + "\",\"prefabName\":\"p\"}]");

        List<BuildSite> loaded = new SiteStore(data).loadAll();

        assertEquals(1, loaded.size());
        assertEquals(3, loaded.get(0).rotation);
        assertEquals(BuildSite.LayerMode.ALL, loaded.get(0).layerMode);
        try (Stream<Path> files = Files.list(dir)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().contains(".json.corrupt-")));
        }
    }

    private static void clear(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.toList()) Files.delete(f);
        }
    }

    /** Places the plan in front of the player through the library and confirms it; the site's origin. */
    private static int[] placeSite(Host host, PlayerRef p, String plan) throws InterruptedException {
        host.command(p, "/pb");
        act(host, p, "view:LIBRARY", () -> text(host, p, "#LibraryView.Visible").equals("true"));
        act(host, p, "lib:" + plan, () -> !text(host, p, "#InfoBlocks.Text").isEmpty());
        act(host, p, "place", () -> text(host, p, "#SitesView.Visible").equals("true"));
        // The redraw once the site's blueprint is built clears the one-shot feedback bar.
        await(() -> text(host, p, "#FeedbackBar.Visible").equals("false"));
        act(host, p, "confirmpos", () -> text(host, p, "#BuildSection.Visible").equals("true"));
        return origin(text(host, p, "#SiteWhere.Text"));
    }

    /**
     * Clicks the element bound to the action until the page shows the effect (a redraw by
     * background work in between makes a click stale, and the page drops it).
     */
    private static void act(Host host, PlayerRef p, String action, BooleanSupplier effect) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            CustomUIEventBinding b = host.pages(p).getBindings().stream()
                    .filter(x -> action.equals(x.data.get("Action"))).findFirst().orElseThrow();
            host.uiClick(p, b.selector, Map.of());
            if (effect.getAsBoolean()) return;
            Thread.sleep(100);
        }
        throw new AssertionError(action + " shows no effect");
    }

    private static String text(Host host, PlayerRef p, String selector) {
        var v = host.pages(p).getValues().get(selector);
        return v == null ? "" : v.getAsString();
    }

    /** "default · 0, 64, 2 · 0°" → the site's origin. */
    private static int[] origin(String where) {
        Matcher m = Pattern.compile("(-?\\d+), (-?\\d+), (-?\\d+)").matcher(where);
        assertTrue(m.find(), where);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean(), "not reached within 10 s");
    }
}
