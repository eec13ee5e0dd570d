// Stand-in of the game server API: a block sound set (sound event index per block sound event).
package com.hypixel.hytale.server.core.asset.type.blocksound.config;

import com.hypixel.hytale.protocol.BlockSoundEvent;
import com.hypixel.hytale.server.core.asset.AssetData;
import com.hypixel.hytale.server.core.asset.AssetMap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

public class BlockSoundSet {

    private final String id;
    private final Object2IntMap<BlockSoundEvent> soundEventIndices;

    public BlockSoundSet(String id, Object2IntMap<BlockSoundEvent> soundEventIndices) {
        this.id = id;
        this.soundEventIndices = soundEventIndices;
    }

    public static AssetMap<BlockSoundSet> getAssetMap() {
        return AssetData.SOUND_SETS;
    }

    public String getId() { return id; }

    public Object2IntMap<BlockSoundEvent> getSoundEventIndices() {
        return soundEventIndices;
    }
}
