/*
 * Reading .prefab.json plans: anchor, version and block fields are read with their defaults, a
 * block missing a required field drops only itself, a broken file or a malformed block list gives
 * no plan, a folder scan takes every plan file in its subfolders while skipping broken ones, and a
 * deleted plan's file goes with it, also from a subfolder.
 */
package de.ralradex.prefabbuilder.prefab.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralradex.prefabbuilder.prefab.model.BlockPlacement;
import de.ralradex.prefabbuilder.prefab.model.PrefabDefinition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrefabRegistryTest {

    /**
     * TOWER holds three blocks, and the second lacks "z", so the tests expect it dropped and two
     * blocks kept.
     */
    private static final String TOWER = """
            {"version": 3, "anchorX": 4, "anchorY": -2, "anchorZ": 7, "blocks": [
              {"x": 1, "y": 0, "z": 2, "name": "Rock_Stone", "rotation": 2, "filler": 1, "support": 5},
              {"x": 1, "y": 1, "name": "Rock_Stone"},
              {"x": 0, "y": 0, "z": 0, "name": "Wood_Oak_Planks"}]}""";

    /**
     * JUnit Jupiter makes a new test instance per method by default, so each test starts with an
     * empty registry.
     */
    private final PrefabRegistry registry = new PrefabRegistry();

    @Test
    void readsAnchorAndBlocksAndDropsIncompleteBlocks() {
        PrefabDefinition p = registry.parseOnly("tower", TOWER);
        assertEquals("tower", p.getName());
        assertEquals(List.of(3, 4, -2, 7), List.of(p.getVersion(), p.getAnchorX(), p.getAnchorY(), p.getAnchorZ()));
        assertEquals(2, p.getBlocks().size());
        // Index 1 is the Rock_Stone block, not the planks: the kept blocks come back in layer
        // order (y, then x), and the planks at y 0, x 0 sort before the stone at y 0, x 1.
        BlockPlacement b = p.getBlocks().get(1);
        assertEquals(List.of(1, 0, 2, 2, 1, 5), List.of(b.getX(), b.getY(), b.getZ(), b.getRotation(), b.getFiller(), b.getSupport()));

        // An empty object still parses, giving version 1, anchor 0,0,0 and no blocks.
        PrefabDefinition bare = registry.parseOnly("bare", "{}");
        assertEquals(List.of(1, 0, 0, 0, 0), List.of(bare.getVersion(), bare.getAnchorX(), bare.getAnchorY(),
                bare.getAnchorZ(), bare.getBlocks().size()));
    }

    @Test
    void brokenPlansGiveNothing() {
        // A truncated file, a top-level array, a non-array block list, a block that is not an
        // object, a text anchor and a text coordinate each reject the whole plan, unlike a missing
        // field, which drops only its block.
        for (String json : List.of("{\"blocks\": [", "[1, 2]", "{\"blocks\": 5}", "{\"blocks\": [7]}",
                "{\"anchorX\": \"left\"}", "{\"blocks\": [{\"x\": \"a\", \"y\": 0, \"z\": 0, \"name\": \"Rock_Stone\"}]}")) {
            // The JSON is passed as the assertion message so a failure names its input.
            assertNull(registry.parseOnly("bad", json), json);
        }
    }

    @Test
    void folderScanTakesPlanFilesAndSkipsBrokenOnes(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("tower.prefab.json"), TOWER);
        Files.writeString(dir.resolve("broken.prefab.json"), "{\"blocks\": [");
        // notes.json lacks the .prefab suffix and must not be loaded.
        Files.writeString(dir.resolve("notes.json"), TOWER);
        Files.createDirectories(dir.resolve("a/b"));
        // A bare .prefab file two folders down is also taken.
        Files.writeString(dir.resolve("a/b/hut.prefab"), "{\"blocks\": []}");
        registry.loadPrefabsFromFolder(dir.toString());
        // Plans are named by their file name with the suffix removed.
        assertEquals(Set.of("tower", "hut"), registry.getPrefabNames());
        assertEquals(2, registry.getPrefab("tower").getBlocks().size());
    }

    @Test
    void deletingRemovesTheFileInItsSubfolder(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("village"));
        Files.writeString(dir.resolve("village/hut.prefab.json"), TOWER);
        registry.loadPrefabsFromFolder(dir.toString());
        assertTrue(registry.deletePrefab("hut"));
        // Reloading from disk shows that the file itself was deleted, not just the entry in
        // memory.
        registry.loadPrefabsFromFolder(dir.toString());
        assertFalse(registry.hasPrefab("hut"));
    }
}
