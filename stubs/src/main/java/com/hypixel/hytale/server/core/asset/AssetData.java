// Stand-in of the game server API: loads the block types, items and sound sets from the stand-in's data file standin/assets.json.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.protocol.BlockSoundEvent;
import com.hypixel.hytale.protocol.RandomRotation;
import com.hypixel.hytale.server.core.asset.type.blocksound.config.BlockSoundSet;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.VariantRotation;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class AssetData {

    public static final String FILE = "standin/assets.json";

    public static final AssetMap<BlockSoundSet> SOUND_SETS = new AssetMap<>(null);
    public static final AssetMap<BlockType> BLOCKS = new AssetMap<>(null);
    public static final AssetMap<Item> ITEMS = new AssetMap<>(null);

    static {
        load();
    }

    private AssetData() {}

    /** Makes sure the data file is read. */
    public static void init() {}

    private static void load() {
        JsonObject root;
        try (InputStream in = AssetData.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) throw new IllegalStateException("Missing " + FILE);
            root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : root.getAsJsonArray("soundSets")) {
            JsonObject o = e.getAsJsonObject();
            Object2IntOpenHashMap<BlockSoundEvent> sounds = new Object2IntOpenHashMap<>();
            for (BlockSoundEvent ev : BlockSoundEvent.values()) {
                if (o.has(ev.name())) sounds.put(ev, o.get(ev.name()).getAsInt());
            }
            String id = o.get("id").getAsString();
            SOUND_SETS.add(id, new BlockSoundSet(id, sounds));
        }
        for (JsonElement e : root.getAsJsonArray("blocks")) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            // A block's item has the block's id unless the file names another one or null.
            String item = o.has("item") ? (o.get("item").isJsonNull() ? null : o.get("item").getAsString()) : id;
            int sound = SOUND_SETS.getIndex(o.has("soundSet") ? o.get("soundSet").getAsString() : "Default");
            BlockType type = new BlockType(id, BLOCKS.size(), o.has("unknown") && o.get("unknown").getAsBoolean(),
                    item, VariantRotation.valueOf(str(o, "variantRotation", "None")),
                    RandomRotation.valueOf(str(o, "randomRotation", "None")), Math.max(sound, 0),
                    o.has("container") ? o.get("container").getAsInt() : 0);
            BLOCKS.add(id, type);
            if (item != null && ITEMS.getAsset(item) == null) {
                ITEMS.add(item, new Item(item, id, 100, "Block"));
            }
        }
        for (JsonElement e : root.getAsJsonArray("items")) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            ITEMS.add(id, new Item(id, null, o.has("maxStack") ? o.get("maxStack").getAsInt() : 100,
                    str(o, "playerAnimations", null)));
        }
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }
}
