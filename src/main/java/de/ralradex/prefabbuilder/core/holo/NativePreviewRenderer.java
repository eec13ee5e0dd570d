/*
 * Keeps, for each online player, one ghost-block preview entity per accessible build site that is
 * placing, showing the blocks its progress still marks as MISSING. A scheduled tick walks all
 * players, clears previews after a world change or when the player is gone, and queues at most one
 * pass per player onto that player's world thread. The pass compares a signature of each site's
 * placement, blueprint instance, visible layers and progress version with the shown one, respawns
 * changed previews at a rate limited by their size, and drops previews whose site is no longer
 * wanted. The maps shown and worldOf are shared between the tick and the passes, and entities are
 * spawned or removed only inside a pass or through WorldThread.run.
 */
package de.ralradex.prefabbuilder.core.holo;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.packets.interface_.BlockChange;
import com.hypixel.hytale.protocol.packets.interface_.FluidChange;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PrefabPreview;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.CoreSettings;
import de.ralradex.prefabbuilder.core.blueprint.Blueprint;
import de.ralradex.prefabbuilder.core.site.BuildSite;
import de.ralradex.prefabbuilder.core.site.SiteManager;
import de.ralradex.prefabbuilder.core.site.SiteProgress;
import de.ralradex.prefabbuilder.core.world.WorldThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joml.Vector3d;

/** Zeigt jedem Spieler die noch fehlenden Blöcke seiner Bauplätze als native Prefab-Vorschau
 *  (Geister-Blöcke) — eine Vorschau-Entity pro Bauplatz. */
public final class NativePreviewRenderer {

    /** Eine angezeigte Vorschau: ihre Entity, die Signatur des gezeigten Stands und wann sie
     *  gespawnt wurde. */
    private static final class Shown {
        final Ref<EntityStore> ref;
        /**
         * Hash computed in pass over every input that decides what the preview shows; an equal
         * value means the preview is still current.
         */
        final int signature;
        /**
         * Wall-clock millis of the spawn, used by pass to hold back redraws within the size-based
         * interval.
         */
        final long at;
        Shown(Ref<EntityStore> ref, int signature, long at) {
            this.ref = ref; this.signature = signature; this.at = at;
        }
    }

    private final SiteManager sites;
    private final Supplier<CoreSettings> settings;
    /**
     * Runs tick repeatedly once start has been called.
     */
    private final ScheduledExecutorService executor;

    /** Die Vorschauen pro Spieler, nach Bauplatz-ID. */
    private final Map<UUID, Map<String, Shown>> shown = new ConcurrentHashMap<>();
    /** In welcher Welt die Vorschauen eines Spielers liegen — zum Aufräumen beim Weltwechsel. */
    private final Map<UUID, String> worldOf = new ConcurrentHashMap<>();
    /** Spieler, deren Durchlauf auf dem Weltstrang noch aussteht. */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    /** Mindestabstand zwischen zwei Neuzeichnungen derselben Vorschau. */
    private final long minIntervalMs = 400L;

    /**
     * Handle of the repeating tick, kept so stop can cancel it; volatile so stop sees the value
     * written by start.
     */
    private volatile ScheduledFuture<?> task;

    public NativePreviewRenderer(SiteManager sites, Supplier<CoreSettings> settings,
                                 ScheduledExecutorService executor) {
        this.sites = sites;
        this.settings = settings;
        this.executor = executor;
    }

    public void start() {
        // The first tick runs after 1.5 s, then 300 ms pass between the end of one tick and the
        // start of the next, so ticks never overlap.
        task = executor.scheduleWithFixedDelay(WorldThread.guarded("Bauvorschau (Beta)", this::tick),
                1500, 300, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        // cancel(false) lets a tick that is already running finish.
        ScheduledFuture<?> t = task; if (t != null) t.cancel(false);
        // Iterates over a copy because clear removes each player's entry from shown.
        new HashSet<>(shown.keySet()).forEach(this::clear);
    }

    /**
     * Total number of previews tracked across all players.
     */
    public int count() {
        return shown.values().stream().mapToInt(Map::size).sum();
    }

    private void tick() {
        // Collects the players that are in a world this tick; any tracked player left out is
        // cleared after the loop.
        Set<UUID> active = new HashSet<>();
        for (PlayerRef player : Universe.get().getPlayers()) {
            UUID id = player.getUuid();
            World world = WorldThread.worldOf(player);
            if (world == null) continue;
            active.add(id);

            // Hat der Spieler die Welt gewechselt, wird seine alte Vorschau geräumt.
            String previous = worldOf.get(id);
            // The stored name still belongs to the old world here because only the pass updates
            // worldOf, so clear removes the entities on the old world's thread.
            if (previous != null && !previous.equals(world.getName())) {
                clear(id);
            }

            // Nicht aufstauen: Solange ein Durchlauf aussteht, wird kein weiterer eingeplant.
            if (pending.add(id) && !WorldThread.run(world, "Bauvorschau", () -> {
                try {
                    pass(player, world);
                } finally {
                    pending.remove(id);
                }
            })) {
                // A false result from WorldThread.run is handled as the pass not being queued, so
                // the mark is dropped here and the next tick can try again.
                pending.remove(id);
            }
        }
        // Iterates over a copy because clear changes shown.
        for (UUID id : new HashSet<>(shown.keySet())) {
            if (!active.contains(id)) clear(id);
        }
    }

    public void clear(UUID player) {
        // Both map entries are removed right away, and the captured previews are then handed to
        // their world's thread for entity removal.
        Map<String, Shown> mine = shown.remove(player);
        String worldName = worldOf.remove(player);
        if (mine == null || mine.isEmpty()) return;
        // Die Entities werden auf dem Strang ihrer Welt entfernt.
        World world = WorldThread.worldByName(worldName);
        WorldThread.run(world, "Bauvorschau entfernen", () -> mine.values().forEach(s -> remove(s.ref)));
    }

    /** Gleicht die Vorschauen eines Spielers mit seinen sichtbaren Bauplätzen in dieser Welt ab. */
    private void pass(PlayerRef player, World world) {
        Ref<EntityStore> playerRef = player.getReference();
        // Skips when the player's entity is gone or no longer lives in this world's entity store,
        // for example after a world change between queuing and running the pass.
        if (playerRef == null || !playerRef.isValid()) return;
        Store<EntityStore> store = playerRef.getStore();
        if (store != world.getEntityStore().getStore()) return;

        UUID id = player.getUuid();
        Map<String, Shown> mine = shown.get(id);
        // Creates the player's inner map on the first pass; worldOf is then written on every pass
        // so clear knows which world owns the entities.
        if (mine == null) mine = shown.computeIfAbsent(id, k -> new HashMap<>());
        worldOf.put(id, world.getName());
        long now = System.currentTimeMillis();
        Set<String> wanted = new HashSet<>();

        for (BuildSite s : sites.accessibleBy(id)) {
            Blueprint bp = s.blueprint();
            SiteProgress p = s.progress();
            // Only visible, placing sites in this world with a blueprint, progress and at least
            // one block qualify; range[0] > range[1] means no layer is visible.
            if (s.hidden || !s.isPlacing() || bp == null || p == null) continue;
            if (!s.world.equals(world.getName()) || bp.size() == 0) continue;
            int[] range = s.visibleLayers();
            if (range[0] > range[1]) continue;

            // Marked as wanted before the redraw checks, so a site skipped for rate limiting keeps
            // its preview in the cleanup below.
            wanted.add(s.id);
            // identityHashCode makes a different Blueprint instance count as a change even with
            // equal content, and any change of p.version() also forces a redraw.
            int sig = Objects.hash(s.originX, s.originY, s.originZ, s.rotation, s.mirrored,
                    System.identityHashCode(bp), range[0], range[1], p.version());
            Shown cur = mine.get(s.id);
            // Unveränderter Stand: nicht neu zeichnen.
            if (cur != null && cur.ref.isValid() && cur.signature == sig) continue;

            // Große Vorschauen werden seltener neu gezeichnet (höchstens alle 5 s nötig).
            int blocks = bp.layerEnd(range[1]) - bp.layerStart(range[0]);
            // The interval grows with the block count of the visible layers: 4,000 blocks give
            // 200, raised to the 400 ms minimum; 20,000 give 1,000 ms; 200,000 give 10,000, capped
            // at 5,000 ms.
            long interval = Math.max(minIntervalMs, Math.min(5_000, blocks / 20));
            if (cur != null && cur.ref.isValid() && now - cur.at < interval) continue;

            // Erst die neue Vorschau spawnen, dann die alte entfernen.
            Ref<EntityStore> ref = spawn(store, id, s, bp, p, range);
            // When spawn returns null because nothing is missing, the old preview is still removed
            // and the entry dropped; the site stays wanted, so later passes check it again.
            if (cur != null) remove(cur.ref);
            if (ref != null) mine.put(s.id, new Shown(ref, sig, now));
            else mine.remove(s.id);
        }

        // Was keinen sichtbaren Bauplatz mehr hat, fällt weg.
        mine.entrySet().removeIf(e -> {
            if (wanted.contains(e.getKey())) return false;
            // Each preview whose site was not wanted in this pass has its entity removed before
            // its entry is dropped.
            remove(e.getValue().ref);
            return true;
        });
    }

    /** Spawnt eine Vorschau-Entity mit den noch fehlenden Blöcken der sichtbaren Schichten;
     *  {@code null}, wenn nichts mehr fehlt. */
    private static Ref<EntityStore> spawn(Store<EntityStore> store, UUID owner, BuildSite s,
                                          Blueprint bp, SiteProgress p, int[] range) {
        // from and to bound the blueprint's block indices for the visible layers, with to
        // exclusive.
        int from = bp.layerStart(range[0]);
        int to = bp.layerEnd(range[1]);

        // Erst zählen, dann füllen.
        int n = 0;
        // Counting first sizes the BlockChange array exactly, so no list or copy is needed.
        for (int i = from; i < to; i++) {
            if (p.get(i) == SiteProgress.Verdict.MISSING) n++;
        }
        // Nothing is missing in range: no entity is spawned and the caller drops the preview.
        if (n == 0) return null;

        BlockChange[] blocks = new BlockChange[n];
        int k = 0;
        // The k < n guard ends the second loop as soon as all counted slots are filled.
        for (int i = from; i < to && k < n; i++) {
            if (p.get(i) != SiteProgress.Verdict.MISSING) continue;
            blocks[k++] = new BlockChange(bp.x(i), bp.y(i), bp.z(i), bp.blockId(i), (byte) bp.rotation(i));
        }


        // The entity gets the registry's non-serialized component, a GhostOwner naming the player,
        // a fresh network id, a transform at the site origin with a default rotation, and the
        // missing blocks as a PrefabPreview.
        Holder<EntityStore> holder = store.getRegistry().newHolder();
        holder.ensureComponent(EntityStore.REGISTRY.getNonSerializedComponentType());
        holder.addComponent(GhostOwner.getComponentType(), new GhostOwner(owner));
        holder.addComponent(NetworkId.getComponentType(), new NetworkId(
                store.getExternalData().takeNextNetworkId()));
        holder.addComponent(TransformComponent.getComponentType(),
                new TransformComponent(new Vector3d(s.originX, s.originY, s.originZ), new Rotation3f()));
        holder.addComponent(PrefabPreview.getComponentType(), new PrefabPreview(
                blocks, NO_FLUIDS, Integer.MAX_VALUE, biomeTint(store, s), DEFAULT_WATER_TINT));
        holder.ensureComponent(UUIDComponent.getComponentType());
        // The returned ref is stored in shown by pass and later given to remove.
        return store.addEntity(holder, AddReason.SPAWN);
    }

    /**
     * Shared empty array, since previews carry blocks only.
     */
    private static final FluidChange[] NO_FLUIDS = new FluidChange[0];
    // Standardfarben für Biom und Wasser; die Biomfarbe dient als Ersatz, wenn der Chunk keine liefert.
    private static final int DEFAULT_BIOME_TINT = 6004264;
    private static final int DEFAULT_WATER_TINT = 668501;

    /** Die Biomfärbung am Ursprung des Bauplatzes. */
    private static int biomeTint(Store<EntityStore> store, BuildSite s) {
        try {
            // Finds the BlockChunk containing the origin column by its chunk index and reads the
            // tint at the origin's x and z; a null chunk gives DEFAULT_BIOME_TINT.
            ChunkStore chunkStore = store.getExternalData().getWorld().getChunkStore();
            BlockChunk chunk = chunkStore.getChunkComponent(
                    ChunkUtil.indexChunkFromBlock(s.originX, s.originZ), BlockChunk.getComponentType());
            return chunk == null ? DEFAULT_BIOME_TINT : chunk.getTint(s.originX, s.originZ);
        } catch (RuntimeException e) {
            // Die Färbung ist Nebensache — im Fehlerfall die Standardfarbe.
            return DEFAULT_BIOME_TINT;
        }
    }

    private static void remove(Ref<EntityStore> ref) {
        // Null or already invalid refs are ignored, so removing the same preview twice does
        // nothing the second time.
        if (ref != null && ref.isValid())
            ref.getStore().removeEntity(ref, RemoveReason.REMOVE);
    }

}
