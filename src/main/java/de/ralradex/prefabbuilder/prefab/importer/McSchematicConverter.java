/*
 * Converts a Minecraft schematic file into a Hytale prefab JSON file. convert reads the NBT root
 * compound, picks the Sponge or legacy parser from which keys and value types are present, and
 * loads a fresh McBlockMapping. Each parser walks the volume in y, z, x order, turns every block
 * into a Hytale name through resolveHytale, and collects the results in a ParsedBlocks.
 * writePrefabJson then writes those blocks out. The only state shared between calls is the cached
 * block-registry probe in registryAvailable.
 */
package de.ralradex.prefabbuilder.prefab.importer;

import com.google.gson.stream.JsonWriter;
import com.hypixel.hytale.logger.HytaleLogger;

import de.ralradex.prefabbuilder.prefab.util.BlockIdResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Headless schematic converter: Minecraft {@code .schem} (Sponge) and
 * legacy {@code .schematic} (MCEdit) files are turned into Hytale
 * {@code .prefab.json} files using {@link McBlockMapping}.
 *
 * <p>Litematica ({@code .litematic}) files are rejected.
 */
public final class McSchematicConverter {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private McSchematicConverter() {}

    /**
     * converted counts the blocks written, and skippedUnmapped counts every non-air position that
     * could not be placed. unmappedCounts splits that total by MC name without block-state
     * properties, sorted by name.
     */
    public record Result(@Nonnull File outputFile, int converted, int skippedUnmapped,
                          @Nonnull Map<String, Integer> unmappedCounts) {}

    /** True for schematic file extensions (including .litematic, which {@link #convert} rejects). */
    public static boolean isSchematicFile(@Nonnull String fileName) {
        // Matching on the name alone means a true result does not promise that convert will accept
        // the file.
        String lower = fileName.toLowerCase();
        return lower.endsWith(".schem") || lower.endsWith(".schematic") || lower.endsWith(".litematic");
    }

    /**
     * Converts the given schematic file and writes {@code <name>.prefab.json}
     * into the output directory.
     */
    @Nonnull
    public static Result convert(@Nonnull File input, @Nonnull File outputDir) throws IOException {
        String lower = input.getName().toLowerCase();
        // Litematica is rejected by name before any bytes are read.
        if (lower.endsWith(".litematic")) {
            throw new IOException("Litematica files are not supported yet - export as .schem (Sponge) instead.");
        }

        Map<String, Object> root;
        try (FileInputStream in = new FileInputStream(input)) {
            // The whole root compound is in memory before parsing starts, and the input stream is
            // already closed when the parsers run.
            root = NbtReader.readRootCompound(in);
        }

        // The mapping is reloaded from disk on every conversion, so edits to the mapping file
        // apply to the next conversion.
        McBlockMapping mapping = McBlockMapping.load();
        // The case-insensitive pattern removes a trailing .schem or .schematic, then every
        // character outside letters, digits, underscore and hyphen becomes an underscore. Trace:
        // "My House.schem" gives "My_House", so the output is "My_House.prefab.json".
        String baseName = input.getName()
                .replaceAll("(?i)\\.schem(atic)?$", "")
                .replaceAll("[^A-Za-z0-9_-]", "_");

        ParsedBlocks parsed;
        // A root Palette, or a Blocks compound, selects the Sponge layout. A Blocks byte array
        // instead selects the legacy layout; this is why the instanceof test separates the two
        // meanings of "Blocks".
        if (root.containsKey("Palette") || (root.containsKey("Blocks") && root.get("Blocks") instanceof Map)) {
            parsed = parseSponge(root, mapping);
        } else if (root.get("Blocks") instanceof byte[]) {
            parsed = parseLegacy(root, mapping);
        } else {
            throw new IOException("Unrecognized schematic format (no Palette and no legacy Blocks array).");
        }

        // Air positions are never counted as skipped, so an all-air schematic also ends here with
        // a reported count of 0.
        if (parsed.blocks.isEmpty()) {
            throw new IOException("No convertible blocks found (all " + parsed.skipped + " blocks unmapped?).");
        }

        // FileWriter truncates an existing file of the same name, so a repeated conversion
        // overwrites the earlier prefab.
        File outFile = new File(outputDir, baseName + ".prefab.json");
        writePrefabJson(outFile, parsed.blocks);

        LOGGER.atInfo().log("Converted " + input.getName() + " -> " + outFile.getName()
                + " (" + parsed.blocks.size() + " blocks, " + parsed.skipped + " skipped)");
        return new Result(outFile, parsed.blocks.size(), parsed.skipped, parsed.unmappedCounts);
    }

    /* ── Parsing ─────────────────────────────────────────────────────────── */

    @Nonnull
    private static ParsedBlocks parseSponge(@Nonnull Map<String, Object> root, @Nonnull McBlockMapping mapping)
            throws IOException {
        // shortVal accepts any numeric tag, and a missing dimension raises an IOException before
        // any block is read.
        int width = shortVal(root, "Width");
        int height = shortVal(root, "Height");
        int length = shortVal(root, "Length");

        // Palette and data are either nested in a "Blocks" compound or kept at root
        Object blocksObj = root.get("Blocks");
        Map<String, Object> palette;
        byte[] blockData;
        // The nested layout stores data under "Data", while the root layout uses "BlockData". A
        // value of the wrong type fails with a ClassCastException rather than the IOException
        // below.
        if (blocksObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> blocksCompound = (Map<String, Object>) blocksObj;
            palette = (Map<String, Object>) blocksCompound.get("Palette");
            blockData = (byte[]) blocksCompound.get("Data");
        } else {
            palette = (Map<String, Object>) root.get("Palette");
            blockData = (byte[]) root.get("BlockData");
        }
        if (palette == null || blockData == null) {
            throw new IOException("Schematic palette or block data missing.");
        }

        // palette id → hytale name (resolved eagerly, nulls counted as skipped when used)
        Map<Integer, String> hytaleByIndex = new LinkedHashMap<>();
        Map<Integer, String> mcByIndex = new LinkedHashMap<>();
        // Each palette key is a full block state such as "minecraft:oak_stairs[facing=east]".
        // Resolution runs once per palette entry rather than once per block, so registry lookups
        // scale with palette size.
        for (Map.Entry<String, Object> entry : palette.entrySet()) {
            int index = ((Number) entry.getValue()).intValue();
            mcByIndex.put(index, entry.getKey());
            hytaleByIndex.put(index, resolveHytale(mapping, entry.getKey()));
        }

        ParsedBlocks parsed = new ParsedBlocks();
        int dataPos = 0;
        // The loop order must match the order the data was written in, because dataPos only moves
        // forward and coordinates come from the loop counters. A data array shorter than the
        // volume fails with ArrayIndexOutOfBoundsException.
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    // Block data is a sequence of varints, one per block
                    int value = 0;
                    int shift = 0;
                    byte b;
                    // Each byte carries 7 value bits, lowest group first, and a set 0x80 bit means
                    // another byte follows. Trace: 0x81 adds 1 and continues, then 0x01 adds 1<<7,
                    // giving index 129.
                    do {
                        b = blockData[dataPos++];
                        value |= (b & 0x7F) << shift;
                        shift += 7;
                    } while ((b & 0x80) != 0);

                    String hytaleName = hytaleByIndex.get(value);
                    // A null name has three causes. An index missing from the palette or an air
                    // state is dropped silently, while a real unmapped block is counted.
                    if (hytaleName == null) {
                        String mcName = mcByIndex.get(value);
                        if (mcName == null || isAir(mcName)) continue;
                        parsed.recordSkip(mcName);
                        continue;
                    }
                    parsed.add(x, y, z, hytaleName);
                }
            }
        }
        return parsed;
    }

    @Nonnull
    private static ParsedBlocks parseLegacy(@Nonnull Map<String, Object> root, @Nonnull McBlockMapping mapping)
            throws IOException {
        int width = shortVal(root, "Width");
        int height = shortVal(root, "Height");
        int length = shortVal(root, "Length");
        byte[] blocks = (byte[]) root.get("Blocks");
        if (blocks == null) {
            throw new IOException("Legacy schematic has no Blocks array.");
        }

        ParsedBlocks parsed = new ParsedBlocks();
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    // Legacy data is one byte per block, ordered y, then z, then x. Trace with
                    // width 4 and length 3: x=1, y=2, z=1 gives (2*3+1)*4+1 = 29.
                    int index = (y * length + z) * width + x;
                    // Masking turns the signed byte into 0..255, so a stored -1 reads as 255.
                    int blockId = blocks[index] & 0xFF;
                    // Id 0 is skipped without being counted, like air in the Sponge path.
                    if (blockId == 0) continue;
                    String mcName = LEGACY_IDS.get(blockId);
                    if (mcName == null) {
                        // Ids without a modern name are tallied under a "legacy:" prefix so they
                        // still show up in unmappedCounts.
                        parsed.recordSkip("legacy:" + blockId);
                        continue;
                    }
                    String hytaleName = resolveHytale(mapping, mcName);
                    if (hytaleName == null) {
                        parsed.recordSkip(mcName);
                        continue;
                    }
                    parsed.add(x, y, z, hytaleName);
                }
            }
        }
        return parsed;
    }

    /**
     * Resolves an MC block to a Hytale block name. When the block registry is
     * available, mapped names that aren't registered resolve to null, so the
     * block is skipped and counted as unmapped.
     */
    private static String resolveHytale(@Nonnull McBlockMapping mapping, @Nonnull String mcBlockId) {
        // Air is filtered before the mapping is consulted, so air never appears in the skip
        // counts.
        if (isAir(mcBlockId)) return null;
        String hytaleName = mapping.toHytale(mcBlockId);
        if (hytaleName == null || hytaleName.isEmpty()) return null;
        // A name that passes the mapping but resolves to a negative id is treated as unmapped and
        // counted under its MC name. When the probe failed, every mapped name is kept as is.
        if (isBlockRegistryAvailable() && BlockIdResolver.resolveBlockId(hytaleName) < 0) {
            return null;
        }
        return hytaleName;
    }

    /** null = not yet probed, false = registry inaccessible (anchor probe failed). */
    private static volatile Boolean registryAvailable;

    /**
     * Probes once whether the block registry is usable by resolving the block
     * "Rock_Stone". If that fails, all mapped names are trusted instead of
     * being skipped en masse.
     */
    private static boolean isBlockRegistryAvailable() {
        // The volatile field is read once into a local so the check and the return use the same
        // value.
        Boolean available = registryAvailable;
        if (available == null) {
            try {
                // Any Throwable from the probe, not only a failed lookup, marks the registry as
                // unavailable.
                available = BlockIdResolver.resolveBlockId("Rock_Stone") >= 0;
            } catch (Throwable t) {
                available = false;
            }
            // Concurrent first calls may each probe; each just stores its own outcome, and later
            // calls reuse it without probing again.
            registryAvailable = available;
        }
        return available;
    }

    private static boolean isAir(@Nonnull String mcBlockId) {
        String key = mcBlockId.toLowerCase();
        int bracket = key.indexOf('[');
        if (bracket >= 0) key = key.substring(0, bracket);
        // Matching on the end of the id covers "air", "cave_air" and "void_air", with or without a
        // namespace and after properties are cut off.
        return key.endsWith("air") || key.endsWith("structure_void") || key.endsWith("barrier");
    }

    private static int shortVal(@Nonnull Map<String, Object> root, @Nonnull String key) throws IOException {
        Object value = root.get(key);
        if (value instanceof Number n) return n.intValue();
        throw new IOException("Schematic is missing dimension: " + key);
    }

    /* ── Output ──────────────────────────────────────────────────────────── */

    private static void writePrefabJson(@Nonnull File outFile, @Nonnull Map<Long, BlockEntry> blocks) throws IOException {
        File parent = outFile.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        // The output is one object with fixed header values and zero anchors, followed by a
        // "blocks" array of x, y, z and name objects.
        try (JsonWriter writer = new JsonWriter(new FileWriter(outFile))) {
            writer.setIndent("  ");
            writer.beginObject();
            writer.name("version").value(8);
            writer.name("anchorX").value(0);
            writer.name("anchorY").value(0);
            writer.name("anchorZ").value(0);
            writer.name("blocks").beginArray();
            // Values come out in insertion order, which is the y, z, x order of the parse loops.
            for (BlockEntry block : blocks.values()) {
                writer.beginObject();
                writer.name("x").value(block.x);
                writer.name("y").value(block.y);
                writer.name("z").value(block.z);
                writer.name("name").value(block.name);
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        }
    }

    /* ── Helper types ────────────────────────────────────────────────────── */

    private record BlockEntry(int x, int y, int z, String name) {}

    /**
     * Collects the placed blocks and the skip tallies while a parser walks the volume. Nothing
     * reads it until parsing has finished.
     */
    private static final class ParsedBlocks {
        /** Keyed by packed position (y<<40 | z<<20 | x) to handle large schematics without int overflow. */
        final Map<Long, BlockEntry> blocks = new LinkedHashMap<>();
        /** Per distinct unmapped MC block, how many placements were skipped. */
        final Map<String, Integer> unmappedCounts = new TreeMap<>();
        /**
         * Covers only counted skips; air and missing palette indices are not included.
         */
        int skipped = 0;

        void add(int x, int y, int z, @Nonnull String name) {
            // y takes bits 40 and up, z bits 20 to 39 and x bits 0 to 19. Trace: x=5, y=2, z=3
            // gives (2<<40)|(3<<20)|5. Coordinates below 2^20 stay distinct, and since each
            // position is visited once, no entry is replaced.
            long key = ((long) y << 40) | ((long) (z & 0xFFFFF) << 20) | (x & 0xFFFFF);
            blocks.put(key, new BlockEntry(x, y, z, name));
        }

        void recordSkip(@Nonnull String mcName) {
            skipped++;
            // Properties are cut so "oak_door[facing=north]" and "oak_door[facing=south]" share
            // one tally. Unlike normalizeKey, the namespace is kept.
            String key = mcName.toLowerCase();
            int bracket = key.indexOf('[');
            if (bracket >= 0) key = key.substring(0, bracket);
            unmappedCounts.merge(key, 1, Integer::sum);
        }
    }

    /** Legacy numeric block ids → modern MC names (common blocks only). */
    private static final Map<Integer, String> LEGACY_IDS = Map.ofEntries(
            Map.entry(1, "stone"),
            Map.entry(2, "grass_block"),
            Map.entry(3, "dirt"),
            Map.entry(4, "cobblestone"),
            Map.entry(5, "oak_planks"),
            Map.entry(8, "water"),
            Map.entry(9, "water"),
            Map.entry(10, "lava"),
            Map.entry(11, "lava"),
            Map.entry(12, "sand"),
            Map.entry(13, "gravel"),
            Map.entry(17, "oak_log"),
            Map.entry(18, "oak_leaves"),
            Map.entry(20, "glass"),
            Map.entry(24, "sandstone"),
            Map.entry(43, "stone_slab"),
            Map.entry(44, "stone_slab"),
            Map.entry(45, "bricks"),
            Map.entry(48, "mossy_cobblestone"),
            Map.entry(49, "obsidian"),
            Map.entry(50, "torch"),
            Map.entry(53, "oak_stairs"),
            Map.entry(54, "chest"),
            Map.entry(58, "crafting_table"),
            Map.entry(67, "cobblestone_stairs"),
            Map.entry(79, "ice"),
            Map.entry(80, "snow_block"),
            Map.entry(82, "clay"),
            Map.entry(85, "oak_fence"),
            Map.entry(89, "glowstone"),
            Map.entry(98, "stone_bricks"),
            Map.entry(102, "glass_pane"),
            Map.entry(109, "stone_brick_stairs"),
            Map.entry(126, "oak_slab"),
            Map.entry(134, "spruce_stairs"),
            Map.entry(164, "dark_oak_stairs")
    );
}
