/*
 * Site upkeep through the plugin's start: a site placed on the screen is saved per owner, comes
 * back after a restart of the host, is activated once its owner is in its world and is then
 * checked against the blocks that world really holds. Broken site files are set aside on load.
 */
package de.ralradex.prefabbuilder.core.site;

import static de.ralradex.prefabbuilder.core.site.SiteTestHost.SITES;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.WALL;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.await;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.freshPlan;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.origin;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.placeSite;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.read;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class SiteUpkeepTest {

    @TempDir
    Path data;

    @Test
    void siteIsSavedComesBackAfterRestartAndIsCheckedAgainstTheWorld() throws Exception {
        freshPlan("upkeep_hut", WALL);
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
}
