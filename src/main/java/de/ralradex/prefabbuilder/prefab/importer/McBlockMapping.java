/*
 * Translates Minecraft block ids into Hytale block names for schematic import. It uses a table
 * that load() builds from built-in defaults overlaid with a JSON file on disk. load() is the only
 * way to get an instance, and it writes the defaults file when none exists so later runs read the
 * user's edits. Table keys and every queried id both pass through normalizeKey, so lookups ignore
 * case, the minecraft: namespace and block-state properties. toHytale tries an exact key first,
 * then a suffix fallback onto the base material.
 */
package de.ralradex.prefabbuilder.prefab.importer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Minecraft → Hytale block name mapping used when importing MC schematics
 * (Sponge .schem / legacy .schematic).
 *
 * <p>The mapping is user-editable: on first use a default table is written to
 * {@code ./mods/PrefabBuilder/mc_block_mappings.json}. Users add or override
 * entries (MC id, with or without {@code minecraft:} prefix
 * → Hytale id). On load the defaults are merged with the user file, so default
 * entries missing from the file are still present while user entries always win.
 *
 * <p>Mapping to an empty string means "import as air" (block is skipped).
 */
public final class McBlockMapping {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String MAPPING_PATH = "./mods/PrefabBuilder/mc_block_mappings.json";
    /**
     * Pretty printing only shapes the defaults file written by writeDefaults; parsing the user
     * file does not depend on it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Keys are normalized MC ids and values are Hytale names, where an empty value marks air.
     * Nothing changes this map after construction.
     */
    private final Map<String, String> mapping;

    private McBlockMapping(@Nonnull Map<String, String> mapping) {
        this.mapping = mapping;
    }

    /**
     * Loads the mapping. Reads the user file if present (merged over defaults),
     * otherwise writes the defaults to disk so the user can edit them.
     */
    @Nonnull
    public static McBlockMapping load() {
        // Defaults are rebuilt on every call, so each instance owns its map and a failed read can
        // fall back to them unchanged.
        Map<String, String> defaults = createDefaults();
        File file = new File(MAPPING_PATH);
        // With no file, the defaults are written out for editing and used directly rather than
        // read back. A failed write is only logged, so the caller still gets a working mapping.
        if (!file.exists()) {
            writeDefaults(file, defaults);
            return new McBlockMapping(defaults);
        }

        try (FileReader reader = new FileReader(file)) {
            // Gson returns null for an empty file, which the null check below turns into a
            // defaults-only mapping.
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            // Copying the defaults first and then putting user entries makes user keys overwrite
            // defaults while untouched defaults survive. Because file keys are normalized too,
            // "minecraft:Stone" in the file replaces the "stone" default.
            Map<String, String> merged = new LinkedHashMap<>(defaults);
            if (obj != null) {
                for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                    // getAsString throws for values it cannot turn into a string, such as a nested
                    // object. The catch below then drops every user entry, not only the bad one.
                    merged.put(normalizeKey(entry.getKey()), entry.getValue().getAsString());
                }
            }
            return new McBlockMapping(merged);
        } catch (Exception e) {
            LOGGER.atWarning().log("Failed to read " + MAPPING_PATH + ", using defaults: " + e.getMessage());
            return new McBlockMapping(defaults);
        }
    }

    /**
     * Missing parent folders are created first. Every failure is logged and swallowed, so load
     * never fails because of this write.
     */
    private static void writeDefaults(@Nonnull File file, @Nonnull Map<String, String> defaults) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileWriter writer = new FileWriter(file)) {
                // The LinkedHashMap keeps insertion order, so the file lists entries in the same
                // grouping as createDefaults.
                GSON.toJson(defaults, writer);
            }
            LOGGER.atInfo().log("Wrote default MC block mapping to " + file.getAbsolutePath());
        } catch (Exception e) {
            LOGGER.atWarning().log("Could not write default mapping file: " + e.getMessage());
        }
    }

    /**
     * Maps a Minecraft block id to a Hytale block name.
     *
     * <p>When an exact entry is missing, a small set of generic fallbacks by
     * suffix is tried (e.g. {@code birch_stairs} → {@code Wood_Softwood_Planks_Stairs}
     * via {@code birch_planks}), so unknown wood/stone variants degrade gracefully
     * instead of being skipped entirely.
     *
     * @return the Hytale block id, or {@code null} if unmapped or mapped to air
     */
    @Nullable
    public String toHytale(@Nonnull String mcBlockId) {
        // For example, "minecraft:Birch_Stairs[facing=east]" becomes the key "birch_stairs".
        String key = normalizeKey(mcBlockId);
        String direct = mapping.get(key);
        if (direct != null) {
            // An explicit empty mapping returns null at once, so air entries never reach the
            // suffix fallback below.
            return direct.isEmpty() ? null : direct;
        }

        // Suffix fallbacks for unmapped variants (stairs/slab/wall/fence of any wood/stone)
        for (Map.Entry<String, String> suffix : SUFFIX_FALLBACKS.entrySet()) {
            // A key can end with at most one of the four suffixes, so the unspecified iteration
            // order of Map.of cannot change the result.
            if (key.endsWith(suffix.getKey())) {
                // Trace: "birch_stairs" loses "_stairs" to give "birch". "birch" has no entry, but
                // "birch_planks" maps to "Wood_Softwood_Planks", giving
                // "Wood_Softwood_Planks_Stairs". For "andesite_wall" the base "andesite" maps
                // directly to "Rock_Basalt", giving "Rock_Basalt_Wall".
                String base = key.substring(0, key.length() - suffix.getKey().length());
                String baseMapped = mapping.get(base);
                if (baseMapped == null) {
                    baseMapped = mapping.get(base + "_planks");
                }
                // A base mapped to air is never used as a fallback source, so derived blocks of an
                // air material stay unmapped.
                if (baseMapped != null && !baseMapped.isEmpty()) {
                    return baseMapped + suffix.getValue();
                }
            }
        }
        // Null means neither an exact entry nor a usable base exists; callers treat it the same as
        // air.
        return null;
    }

    /** Key = MC block id without namespace/properties, lowercased. */
    @Nonnull
    private static String normalizeKey(@Nonnull String mcBlockId) {
        String key = mcBlockId.toLowerCase();
        // Properties are cut before the namespace is removed, and the whole string is lowercased
        // first so "Minecraft:" prefixes are stripped too.
        int bracket = key.indexOf('[');
        if (bracket >= 0) {
            key = key.substring(0, bracket);
        }
        // Only the minecraft namespace is removed; ids from any other namespace keep their prefix
        // and only match keys written with it.
        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        return key.trim();
    }

    /** Suffix → Hytale suffix used for fallback on unmapped derived blocks. */
    private static final Map<String, String> SUFFIX_FALLBACKS = Map.of(
            "_stairs", "_Stairs",
            "_slab", "_Half",
            "_wall", "_Wall",
            "_fence", "_Fence");

    /**
     * Keys here are already in normalized form because they are used as lookup keys directly.
     * Several MC ids share one Hytale name, and an explicit entry always beats the suffix fallback
     * in toHytale.
     */
    @Nonnull
    private static Map<String, String> createDefaults() {
        Map<String, String> map = new LinkedHashMap<>();

        // ── Stone family ──
        map.put("stone", "Rock_Stone");
        map.put("cobblestone", "Rock_Stone_Cobble");
        map.put("mossy_cobblestone", "Rock_Stone_Cobble");
        map.put("stone_bricks", "Rock_Stone_Brick");
        map.put("mossy_stone_bricks", "Rock_Stone_Brick");
        map.put("cracked_stone_bricks", "Rock_Stone_Brick");
        map.put("chiseled_stone_bricks", "Rock_Stone_Brick");
        map.put("smooth_stone", "Rock_Stone");
        map.put("stone_stairs", "Rock_Stone_Cobble_Stairs");
        map.put("cobblestone_stairs", "Rock_Stone_Cobble_Stairs");
        map.put("stone_brick_stairs", "Rock_Stone_Brick_Stairs");
        map.put("stone_slab", "Rock_Stone_Half");
        map.put("stone_brick_slab", "Rock_Stone_Brick_Half");
        map.put("cobblestone_slab", "Rock_Stone_Cobble_Half");

        // ── Rock (generic fallbacks) ──
        map.put("andesite", "Rock_Basalt");
        map.put("polished_andesite", "Rock_Basalt_Brick_Smooth");
        map.put("diorite", "Rock_Limestone");
        map.put("polished_diorite", "Rock_Limestone_Brick");
        map.put("granite", "Rock_Sandstone");
        map.put("polished_granite", "Rock_Sandstone_Brick");
        map.put("deepslate", "Rock_Slate");
        map.put("cobbled_deepslate", "Rock_Slate_Cobble");
        map.put("deepslate_bricks", "Rock_Shale_Brick");
        map.put("deepslate_tiles", "Rock_Shale_Brick_Smooth");
        map.put("bricks", "Soil_Clay_Brick");
        map.put("sandstone", "Rock_Sandstone");
        map.put("smooth_sandstone", "Rock_Sandstone_Brick_Smooth");
        map.put("chiseled_sandstone", "Rock_Sandstone_Brick_Decorative");
        map.put("calcite", "Calcite");
        map.put("bedrock", "Rock_Bedrock");
        map.put("obsidian", "Rock_Basalt");
        map.put("basalt", "Rock_Basalt");
        map.put("polished_basalt", "Rock_Basalt_Brick_Smooth");
        map.put("marble", "Rock_Marble");
        map.put("quartz_block", "Rock_Marble");
        map.put("smooth_quartz", "Rock_Marble_Brick_Smooth");

        // ── Soil / ground / sand ──
        map.put("dirt", "Soil_Dirt");
        map.put("coarse_dirt", "Soil_Dirt_Dry");
        map.put("rooted_dirt", "Soil_Dirt_Dry");
        map.put("grass_block", "Soil_Grass");
        map.put("podzol", "Soil_Dirt_Lush");
        map.put("mycelium", "Soil_Dirt_Lush");
        map.put("dirt_path", "Soil_Pathway");
        map.put("farmland", "Soil_Dirt_Tilled");
        map.put("mud", "Soil_Dirt_Wet");
        map.put("clay", "Soil_Clay");
        map.put("gravel", "Soil_Pebbles");
        map.put("sand", "Soil_Sand");
        map.put("red_sand", "Soil_Sand_Red");
        map.put("snow_block", "Snow");
        map.put("ice", "Rock_Ice");
        map.put("packed_ice", "Rock_Ice");
        map.put("blue_ice", "Rock_Ice_Blue");

        // ── Wood: planks / logs ──
        map.put("oak_planks", "Wood_Softwood_Planks");
        map.put("spruce_planks", "Wood_Hardwood_Planks");
        map.put("birch_planks", "Wood_Softwood_Planks");
        map.put("jungle_planks", "Wood_Hardwood_Planks");
        map.put("acacia_planks", "Wood_Hardwood_Planks");
        map.put("dark_oak_planks", "Wood_Darkwood_Planks");
        map.put("mangrove_planks", "Wood_Darkwood_Planks");
        map.put("cherry_planks", "Wood_Softwood_Planks");

        map.put("oak_log", "Wood_Oak_Trunk");
        map.put("oak_wood", "Wood_Oak_Trunk_Full");
        map.put("stripped_oak_log", "Wood_Oak_Trunk");
        map.put("spruce_log", "Wood_Fir_Trunk");
        map.put("spruce_wood", "Wood_Fir_Trunk");
        map.put("birch_log", "Wood_Oak_Trunk");
        map.put("jungle_log", "Wood_Oak_Trunk");
        map.put("acacia_log", "Wood_Oak_Trunk");
        map.put("dark_oak_log", "Wood_Oak_Trunk");

        // ── Wood derivatives ──
        map.put("oak_stairs", "Wood_Softwood_Stairs");
        map.put("spruce_stairs", "Wood_Hardwood_Stairs");
        map.put("dark_oak_stairs", "Wood_Darkwood_Stairs");
        map.put("oak_slab", "Wood_Softwood_Planks_Half");
        map.put("spruce_slab", "Wood_Hardwood_Planks_Half");
        map.put("dark_oak_slab", "Wood_Darkwood_Planks_Half");
        map.put("oak_fence", "Wood_Hardwood_Fence");
        map.put("spruce_fence", "Wood_Hardwood_Fence");
        map.put("dark_oak_fence", "Wood_Hardwood_Fence");

        // ── Vegetation ──
        map.put("oak_leaves", "Plant_Leaves_Oak");
        map.put("spruce_leaves", "Plant_Leaves_Oak");
        map.put("birch_leaves", "Plant_Leaves_Oak");
        map.put("jungle_leaves", "Plant_Leaves_Oak");
        map.put("dark_oak_leaves", "Plant_Leaves_Oak");
        map.put("azalea_leaves", "Plant_Leaves_Oak");
        map.put("grass", "Plant_Grass_Sharp");
        map.put("short_grass", "Plant_Grass_Sharp");
        map.put("tall_grass", "Plant_Grass_Sharp_Wild");
        map.put("fern", "Plant_Grass_Sharp_Wild");

        // ── Misc world objects ──
        map.put("glass", "Furniture_Village_Window");
        map.put("glass_pane", "Furniture_Village_Window");
        map.put("torch", "Wood_Torch");
        map.put("wall_torch", "Wood_Torch_Wall");
        map.put("lantern", "Deco_Lantern_Ceiling");
        map.put("chest", "Furniture_Tavern_Chest_Large");
        map.put("barrel", "Furniture_Tavern_Chest_Large");
        map.put("bookshelf", "Furniture_Village_Bookcase");
        map.put("crafting_table", "Furniture_Village_Crate");

        // ── Fluids ──
        map.put("water", "Water_Source");
        map.put("lava", "Fluid_Lava");

        // ── Air variants (imported as nothing) ──
        map.put("air", "");
        map.put("cave_air", "");
        map.put("void_air", "");
        map.put("barrier", "");
        map.put("structure_void", "");

        return map;
    }
}
