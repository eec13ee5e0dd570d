/*
 * Importing a schematic from the import folder: Sponge v2 and v3 .schem files and a legacy
 * .schematic are read, converted through the block mapping into a plan, and the registry then
 * holds that plan with the mapped blocks at their places. The files are written here as
 * GZip-compressed NBT by a small writer.
 */
package de.ralradex.prefabbuilder.prefab.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralradex.prefabbuilder.core.importer.ImportService;
import de.ralradex.prefabbuilder.prefab.registry.PrefabRegistry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class SchematicImportTest {

    private final PrefabRegistry registry = new PrefabRegistry();

    @Test
    void spongeV2() throws IOException {
        // 2 x 1 x 1: stone, air
        assertEquals(Set.of("0,0,0 Rock_Stone"), importNbt("nbt_v2.schem", "Schematic", Map.of(
                "Version", 2, "Width", (short) 2, "Height", (short) 1, "Length", (short) 1,
                "Palette", Map.of("minecraft:stone", 0, "minecraft:air", 1),
                "BlockData", new byte[] {0, 1})));
    }

    @Test
    void spongeV3WrappedAndWiderThanASignedShort() throws IOException {
        // 40000 x 1 x 1, stone at both ends: the width only fits as an unsigned short.
        byte[] data = new byte[40000];
        Arrays.fill(data, (byte) 1);
        data[0] = 0;
        data[39999] = 0;
        assertEquals(Set.of("0,0,0 Rock_Stone", "39999,0,0 Rock_Stone"), importNbt("nbt_v3.schem", "",
                Map.of("Schematic", Map.of(
                        "Version", 3, "Width", (short) 40000, "Height", (short) 1, "Length", (short) 1,
                        "Blocks", Map.of("Palette", Map.of("minecraft:stone", 0, "minecraft:air", 1),
                                "Data", data)))));
    }

    @Test
    void legacySchematic() throws IOException {
        // 2 x 2 x 1, ordered y, z, x: stone at (0,0,0) and (1,1,0), glowstone (89) at (0,1,0), which
        // the server's mapping file turns into planks.
        Path mapping = Files.createDirectories(Path.of("mods", "PrefabBuilder")).resolve("mc_block_mappings.json");
        Files.writeString(mapping, "{\"glowstone\": \"Wood_Oak_Planks\"}");
        try {
            assertEquals(Set.of("0,0,0 Rock_Stone", "1,1,0 Rock_Stone", "0,1,0 Wood_Oak_Planks"),
                    importNbt("nbt_legacy.schematic", "Schematic", Map.of("Width", (short) 2, "Height", (short) 2,
                            "Length", (short) 1, "Materials", "Alpha", "Blocks", new byte[] {1, 0, 89, 1},
                            "Data", new byte[4])));
        } finally {
            Files.delete(mapping);
        }
    }

    /** Writes the file into the import folder, imports it and gives the plan's blocks as "x,y,z name". */
    private Set<String> importNbt(String fileName, String rootName, Map<String, Object> root) throws IOException {
        Path dir = Files.createDirectories(Path.of("import"));
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(dir.resolve(fileName))))) {
            tag(out, rootName, root);
        }
        ImportService.Outcome outcome = new ImportService(registry).importFile(fileName);
        assertTrue(outcome.ok(), outcome.message());
        String name = fileName.substring(0, fileName.indexOf('.'));
        return registry.getPrefab(name).getBlocks().stream()
                .map(b -> b.getX() + "," + b.getY() + "," + b.getZ() + " " + b.getName())
                .collect(Collectors.toSet());
    }

    private static void tag(DataOutputStream out, String name, Object value) throws IOException {
        out.writeByte(value instanceof Map ? 10 : value instanceof byte[] ? 7 : value instanceof Short ? 2
                : value instanceof Integer ? 3 : 8);
        out.writeUTF(name);
        switch (value) {
            case Map<?, ?> m -> {
                for (Map.Entry<?, ?> e : m.entrySet()) tag(out, (String) e.getKey(), e.getValue());
                out.writeByte(0);
            }
            case byte[] b -> {
                out.writeInt(b.length);
                out.write(b);
            }
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            default -> out.writeUTF((String) value);
        }
    }
}
