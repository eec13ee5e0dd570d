// Stand-in of the game server API: a world with its own thread, its entity and chunk stores, and its blocks in memory by position.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class World {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Lowest and one above the highest block height. */
    public static final int MIN_Y = 0;
    public static final int HEIGHT = 320;

    /** A block the world has changed to a new type and rotation. */
    public record BlockChanged(World world, int x, int y, int z, int blockId, int rotation) {}

    private final String name;
    private final UUID uuid;
    private volatile Thread thread;
    private final ExecutorService executor;
    private volatile boolean alive = true;
    private final Map<Long, Integer> blocks = new ConcurrentHashMap<>();
    private final List<Consumer<BlockChanged>> blockListeners = new CopyOnWriteArrayList<>();
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;

    public World(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "world-" + name);
            t.setDaemon(true);
            thread = t;
            return t;
        });
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
    }

    public String getName() { return name; }

    public UUID getUuid() { return uuid; }

    public boolean isAlive() { return alive; }

    public boolean isInThread() {
        return Thread.currentThread() == thread;
    }

    /** Queues a task on the world thread; a task's exception is logged and does not stop the thread. */
    public void execute(Runnable task) {
        if (!alive) throw new IllegalStateException("World " + name + " is shut down");
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("Uncaught in world thread %s", name);
            }
        });
    }

    /** Runs the task on the world thread and waits for it; its exception is thrown here. */
    public void runAndWait(Runnable task) {
        callAndWait(() -> {
            task.run();
            return null;
        });
    }

    public <T> T callAndWait(Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        if (isInThread()) {
            f.run();
        } else {
            execute(f);
        }
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** The block type index at a position; 0 is air. */
    public int getBlock(int x, int y, int z) {
        Integer v = blocks.get(key(x, y, z));
        return v == null ? 0 : v >> 8;
    }

    public int getRotation(int x, int y, int z) {
        Integer v = blocks.get(key(x, y, z));
        return v == null ? 0 : v & 0xFF;
    }

    /** Sets a block (id 0 clears it); heights outside the world are ignored. */
    public void setBlock(int x, int y, int z, int blockId, int rotation) {
        if (y < MIN_Y || y >= HEIGHT) return;
        long k = key(x, y, z);
        Integer before = blockId == 0 ? blocks.remove(k) : blocks.put(k, (blockId << 8) | (rotation & 0xFF));
        int oldId = before == null ? 0 : before >> 8;
        if (oldId != blockId) {
            chunkStore.blockChanged(x, y, z, BlockType.getAssetMap().getAsset(oldId), BlockType.getAssetMap().getAsset(blockId));
        }
        BlockChanged change = new BlockChanged(this, x, y, z, blockId, rotation);
        blockListeners.forEach(l -> l.accept(change));
    }

    public void addBlockListener(Consumer<BlockChanged> listener) {
        blockListeners.add(listener);
    }

    public void shutdown() {
        alive = false;
        executor.shutdown();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() { return "world " + name; }
}
