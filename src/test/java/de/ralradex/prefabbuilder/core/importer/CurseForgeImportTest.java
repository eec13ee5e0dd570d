/*
 * The CurseForge browser as MainPage drives it through ImportService, against the CurseForge
 * stand-in serving stubs/curseforge-data (13 plans and one mod of another class): the key saved
 * in the browser switches the search on, a refused key comes back as an error result, the search
 * filters, sorts and pages by 12, and a picked plan is downloaded and lands in the library.
 */
package de.ralradex.prefabbuilder.core.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralradex.prefabbuilder.prefab.config.PrefabConfig;
import de.ralradex.prefabbuilder.prefab.curseforge.CurseForgeMod;
import de.ralradex.prefabbuilder.prefab.curseforge.CurseForgeSearchResult;
import de.ralradex.prefabbuilder.prefab.registry.PrefabRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.curseforge.CurseForgeStandIn;

class CurseForgeImportTest {

    static final Path CONFIG = Path.of("mods/PrefabBuilder/connections.json");
    static CurseForgeStandIn cf;

    private final PrefabRegistry registry = new PrefabRegistry();
    private final ImportService importer = new ImportService(registry);

    @BeforeAll
    static void start() throws Exception {
        cf = new CurseForgeStandIn(Path.of("../../stubs/curseforge-data"), "test-key", 0, 0, Path.of("cdn-tls"));
    }

    @AfterAll
    static void stop() throws Exception {
        cf.close();
        Files.deleteIfExists(CONFIG);
    }

    /** The address only, as a user would enter it before saving a key in the browser. */
    @BeforeEach
    void connect() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "{\"curseforgeApiUrl\": \"" + cf.apiUrl() + "\"}");
    }

    @Test
    void keySearchSortAndPage() {
        assertFalse(importer.curseForgeConfigured());
        PrefabConfig.getInstance().setCurseforgeApiKey("wrong-key");
        CurseForgeSearchResult refused = importer.searchCurseForge("", 2, 0);
        assertTrue(refused.isError());
        assertEquals("CurseForge lehnt den API-Key ab.", refused.getErrorMessage());

        PrefabConfig.getInstance().setCurseforgeApiKey("test-key");
        CurseForgeSearchResult first = importer.searchCurseForge("", 6, 0);
        assertEquals(13, first.getTotalCount());
        assertEquals(2, first.getTotalPages());
        assertEquals(List.of("stone-watchtower", "bridge-arch", "desert-gate", "lighthouse-base", "cozy-cabin",
                "chapel-ruin", "stable", "harbour-pier", "miners-hut", "market-stall", "signal-fire", "brick-well"),
                slugs(first));
        assertEquals("48.210", first.getMods().get(0).getFormattedDownloads());
        assertEquals(List.of("garden-wall"), slugs(importer.searchCurseForge("", 6, 1)));
        // Newest first among the plans of one author.
        assertEquals(List.of("market-stall", "cozy-cabin", "signal-fire"), slugs(importer.searchCurseForge("mira", 3, 0)));
    }

    @Test
    void installLandsInLibrary() throws Exception {
        PrefabConfig.getInstance().setCurseforgeApiKey("test-key");
        CurseForgeMod mod = importer.searchCurseForge("watchtower", 2, 0).getMods().get(0);
        ImportService.Outcome o = importer.installCurseForgeJson(mod, importer.fetchCurseForgeJson(mod));
        assertEquals("Importiert: Stone Watchtower", o.message());
        assertEquals(List.of("von Brakk", "4 Blöcke · 1 Blocksorten"), o.details());

        PrefabRegistry reloaded = new PrefabRegistry();
        reloaded.loadPrefabsFromHytaleSaves();
        assertEquals(4, reloaded.getPrefab("stone-watchtower").getTotalBlocks());
        reloaded.deletePrefab("stone-watchtower");
    }

    private static List<String> slugs(CurseForgeSearchResult r) {
        return r.getMods().stream().map(CurseForgeMod::getSlug).toList();
    }
}
