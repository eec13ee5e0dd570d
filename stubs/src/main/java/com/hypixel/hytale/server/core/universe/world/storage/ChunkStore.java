// Stand-in of the game server API: a world's chunks, sections and block entities as ECS entities; every chunk counts as loaded.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkStore {

    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    private final Map<String, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();
    private final Map<String, Ref<ChunkStore>> blockEntities = new ConcurrentHashMap<>();

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(this, REGISTRY);
    }

    public Store<ChunkStore> getStore() { return store; }

    public World getWorld() { return world; }

    public Ref<ChunkStore> getChunkReference(long chunkIndex) {
        return chunks.computeIfAbsent(chunkIndex, i -> {
            Holder<ChunkStore> h = REGISTRY.newHolder();
            h.addComponent(BlockChunk.getComponentType(),
                    new BlockChunk(ChunkUtil.xOfChunkIndex(i), ChunkUtil.zOfChunkIndex(i)));
            return store.addEntity(h, AddReason.LOAD);
        });
    }

    /** The section holding a block, or null above or below the world. */
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        if (y < World.MIN_Y || y >= World.HEIGHT) return null;
        getChunkReference(ChunkUtil.indexChunkFromBlock(x, z));
        int cx = x >> 5, sy = y >> 5, cz = z >> 5;
        return sections.computeIfAbsent(cx + "/" + sy + "/" + cz, k -> {
            Holder<ChunkStore> h = REGISTRY.newHolder();
            h.addComponent(BlockSection.getComponentType(), new BlockSection(world));
            h.addComponent(BlockComponentSection.getComponentType(),
                    new BlockComponentSection(this, cx << 5, sy << 5, cz << 5));
            return store.addEntity(h, AddReason.LOAD);
        });
    }

    public <T extends Component<ChunkStore>> T getChunkComponent(long chunkIndex, ComponentType<ChunkStore, T> type) {
        return store.getComponent(getChunkReference(chunkIndex), type);
    }

    /** The block entity at a block position, or null. */
    public Ref<ChunkStore> getBlockEntity(int x, int y, int z) {
        return blockEntities.get(x + "/" + y + "/" + z);
    }

    /** The item container of the container block at a position, or null. */
    public SimpleItemContainer getContainerAt(int x, int y, int z) {
        Ref<ChunkStore> ref = getBlockEntity(x, y, z);
        ItemContainerBlock c = ref == null ? null : store.getComponent(ref, ItemContainerBlock.getComponentType());
        return c == null ? null : c.getItemContainer();
    }

    /** A block changed type: a container block gets its block entity, a removed one loses it. */
    public void blockChanged(int x, int y, int z, BlockType before, BlockType now) {
        String key = x + "/" + y + "/" + z;
        if (before != null && before.getContainerSlots() > 0) {
            Ref<ChunkStore> old = blockEntities.remove(key);
            if (old != null) store.removeEntity(old, RemoveReason.REMOVE);
        }
        if (now != null && now.getContainerSlots() > 0) {
            Holder<ChunkStore> h = REGISTRY.newHolder();
            h.addComponent(ItemContainerBlock.getComponentType(), new ItemContainerBlock(now.getContainerSlots()));
            blockEntities.put(key, store.addEntity(h, AddReason.SPAWN));
        }
    }
}
