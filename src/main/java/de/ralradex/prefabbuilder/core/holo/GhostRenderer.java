/*
 * Keeps, for each player, intangible block entities at the nearest still-missing blocks of the
 * build sites that player can access. A fixed-delay tick on the shared executor walks the online
 * players, clears ghosts of players who left or changed world, and queues at most one pass per
 * player on that player's world thread. Each pass gets the wanted candidates from nearestMissing,
 * then removes stale entity groups and spawns new ones under one shared operation budget. ghosts
 * and worldOfGhosts are filled together by pass and emptied together by clear, because tick
 * compares the recorded world name to detect a world change.
 */
package de.ralradex.prefabbuilder.core.holo;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.BlockEntity;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.CoreSettings;
import de.ralradex.prefabbuilder.core.blueprint.Blueprint;
import de.ralradex.prefabbuilder.core.site.BuildSite;
import de.ralradex.prefabbuilder.core.site.SiteManager;
import de.ralradex.prefabbuilder.core.site.SiteProgress;
import de.ralradex.prefabbuilder.core.world.WorldThread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joml.Vector3d;

/**
 * The hologram: for each player, block entities at the nearest MISSING blocks
 * of the visible layers of accessible build sites. Ops per pass are capped;
 * owner-only via the {@link GhostSystems.OwnerVisibility} filter.
 */
public final class GhostRenderer {

    /** Entity effect applied to every ghost entity. */
    public static final String GHOST_EFFECT = "PrefabBuilder_Ghost";

    /**
     * Identifies one ghost group by site, block index and a layoutHash of the site's placement, so
     * moving, rotating or mirroring a site yields new keys and the old groups turn stale.
     */
    private record Key(String siteId, int index, int layoutHash) {}
    /**
     * A wanted ghost with its squared distance to the player, used both for the nearest-first heap
     * and for spawn order.
     */
    private record Candidate(Key key, BuildSite site, int index, double distSq) {}

    private final SiteManager sites;
    private final Supplier<CoreSettings> settings;
    private final ScheduledExecutorService executor;

    /** Per player, per candidate: one entity per ghost layer. */
    private final Map<UUID, Map<Key, List<Ref<EntityStore>>>> ghosts = new ConcurrentHashMap<>();
    /** Which world each player's ghosts live in (cleanup on world change). */
    private final Map<UUID, String> worldOfGhosts = new ConcurrentHashMap<>();
    /**
     * Players with a queued, unfinished pass; refresh adds the player before scheduling and the
     * pass removes it in finally, so repeated ticks never stack passes for one player.
     */
    private final Set<UUID> passPending = ConcurrentHashMap.newKeySet();
    private volatile ScheduledFuture<?> task;

    public GhostRenderer(SiteManager sites, Supplier<CoreSettings> settings,
                         ScheduledExecutorService executor) {
        this.sites = sites;
        this.settings = settings;
        this.executor = executor;
    }

    /**
     * First tick after 1500 ms, then 400 ms from the end of one tick to the start of the next, so
     * a slow tick delays the following one instead of overlapping it.
     */
    public void start() {
        task = executor.scheduleWithFixedDelay(WorldThread.guarded("Hologramm-Aktualisierung", this::tick),
                1500, 400, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        ScheduledFuture<?> t = task;
        if (t != null) t.cancel(false);
        // Iterates a copy because clear removes each player from ghosts inside the loop.
        for (UUID player : Set.copyOf(ghosts.keySet())) clear(player);
    }

    /**
     * Counts candidate groups across all players, not entities; each group holds up to ghostLayers
     * entities.
     */
    public int count() {
        return ghosts.values().stream().mapToInt(Map::size).sum();
    }

    /** Schedules one pass on the player's world thread; at most one pending per player. */
    public void refresh(PlayerRef player) {
        World world = WorldThread.worldOf(player);
        // The pending mark is taken before scheduling; when run returns false the task is treated
        // as not queued and the mark is released at once, otherwise this player could never be
        // refreshed again.
        if (world != null && passPending.add(player.getUuid())
                && !WorldThread.run(world, "Hologramm", () -> {
                    try {
                        pass(player, world);
                    } finally {
                        passPending.remove(player.getUuid());
                    }
                })) {
            passPending.remove(player.getUuid());
        }
    }

    private void tick() {
        Set<UUID> online = new HashSet<>();
        for (PlayerRef player : Universe.get().getPlayers()) {
            online.add(player.getUuid());
            World world = WorldThread.worldOf(player);
            if (world == null) continue;
            String previous = worldOfGhosts.get(player.getUuid());
            // worldOfGhosts holds the world name from the player's last pass; a different current
            // world means the stored refs belong to another store, so they are cleared before the
            // new pass.
            if (previous != null && !previous.equals(world.getName())) {
                clear(player.getUuid()); // change world → old ghosts out
            }
            refresh(player);
        }
        // Any player who still has ghosts but was not seen in the online loop is cleared.
        for (UUID id : Set.copyOf(ghosts.keySet())) {
            if (!online.contains(id)) clear(id); // left → old ghosts out
        }
    }

    /**
     * Detaches the player from both maps at once, then queues the entity removal on the thread of
     * the world the ghosts were recorded in.
     */
    public void clear(UUID player) {
        Map<Key, List<Ref<EntityStore>>> mine = ghosts.remove(player);
        String worldName = worldOfGhosts.remove(player);
        if (mine == null || mine.isEmpty()) return;
        World world = WorldThread.worldByName(worldName);
        if (!WorldThread.run(world, "Hologramme entfernen",
                () -> mine.values().forEach(GhostRenderer::remove))) {
            // Kein Fallback: ohne Weltthread wird nicht blind entfernt.
        }
    }

    private void pass(PlayerRef player, World world) {
        Ref<EntityStore> playerRef = player.getReference();
        // The pass was queued for the world found at scheduling time, so it stops if the player's
        // entity is gone or now sits in another world's store.
        if (playerRef == null || !playerRef.isValid()
                || playerRef.getStore() != world.getEntityStore().getStore()) return;
        Store<EntityStore> store = playerRef.getStore();
        TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
        if (transform == null) return;
        Vector3d pos = transform.getPosition();

        CoreSettings cfg = settings.get();
        UUID playerId = player.getUuid();
        Map<Key, List<Ref<EntityStore>>> current = ghosts.computeIfAbsent(playerId, k -> new HashMap<>());
        // Recorded even before any ghost exists, so tick can notice a later world change.
        worldOfGhosts.put(playerId, world.getName());
        Map<Key, Candidate> wanted = nearestMissing(playerId, world.getName(), pos, cfg.ghostMaxBlocks);

        // One budget covers both phases, and each removed or spawned candidate costs one operation
        // whatever its layer count. With ghostOpsPerPass 20 and 5 stale groups, at most 15 new
        // candidates spawn and the rest follow in later passes.
        int budget = cfg.ghostOpsPerPass;
        int layers = cfg.ghostLayers;

        // 1. Removal: no longer wanted (out of range, block set, layer number changed…).
        for (var it = current.entrySet().iterator(); it.hasNext() && budget > 0; ) {
            var e = it.next();
            // Stale means the key is no longer among the nearest missing blocks, ghostLayers
            // changed, or an entity was removed elsewhere; a group that spawned fewer entities
            // than layers is therefore replaced on the next pass.
            boolean stale = !wanted.containsKey(e.getKey()) || e.getValue().size() != layers
                    || e.getValue().stream().anyMatch(r -> !r.isValid());
            if (stale) {
                remove(e.getValue());
                it.remove();
                budget--;
            }
        }
        // 2. Placement: missing candidates, closest first.
        List<Candidate> toSpawn = new ArrayList<>();
        for (Candidate c : wanted.values()) {
            if (!current.containsKey(c.key)) toSpawn.add(c);
        }
        // Nearest first, so when the budget runs out the farthest candidates are the ones left
        // unspawned.
        toSpawn.sort(Comparator.comparingDouble(Candidate::distSq));
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(GHOST_EFFECT);
        for (Candidate c : toSpawn) {
            // Post-decrement: tests the remaining budget, then spends one operation.
            if (budget-- <= 0) break;
            List<Ref<EntityStore>> refs = new ArrayList<>(layers);
            for (int l = 0; l < layers; l++) {
                Ref<EntityStore> r = spawn(store, playerId, c.site, c.index, effect);
                if (r != null) refs.add(r);
            }
            // A candidate whose block type could not be resolved gets no entry and is tried again
            // on later passes.
            if (!refs.isEmpty()) current.put(c.key, refs);
        }
    }

    /** The {@code max} nearest MISSING blocks over all ghost-able sites of the world. */
    private Map<Key, Candidate> nearestMissing(UUID player, String world, Vector3d pos, int max) {
        // Max-heap by distance: peek is the farthest kept candidate, which is evicted when a
        // nearer one turns up.
        PriorityQueue<Candidate> heap = new PriorityQueue<>(Comparator.comparingDouble(Candidate::distSq).reversed());
        for (BuildSite s : sites.accessibleBy(player)) {
            Blueprint bp = s.blueprint();
            SiteProgress p = s.progress();
            if (s.hidden || s.isPlacing() || bp == null || p == null || !s.world.equals(world)
                    || bp.size() == 0) continue;
            int[] range = s.visibleLayers();
            // visibleLayers gives an inclusive from/to layer pair; an inverted pair means no layer
            // is visible.
            if (range[0] > range[1]) continue;
            int hash = layoutHash(s, bp);
            // Layers turned into a block index range; the loop treats layerEnd as exclusive.
            int from = bp.layerStart(range[0]);
            int to = bp.layerEnd(range[1]);
            for (int i = from; i < to; i++) {
                if (p.get(i) != SiteProgress.Verdict.MISSING) continue;
                double dx = s.originX + bp.x(i) + 0.5 - pos.x;
                double dy = s.originY + bp.y(i) + 0.5 - pos.y;
                double dz = s.originZ + bp.z(i) + 0.5 - pos.z;
                double d = dx * dx + dy * dy + dz * dz;
                // Fills the heap up to max, then replaces the farthest entry only with a strictly
                // nearer block. With max 3 and kept distances 1, 4 and 9, a block at 2 evicts 9,
                // while a block at 9 is dropped.
                if (heap.size() < max) {
                    heap.add(new Candidate(new Key(s.id, i, hash), s, i, d));
                } else if (d < heap.peek().distSq) {
                    heap.poll();
                    heap.add(new Candidate(new Key(s.id, i, hash), s, i, d));
                }
            }
        }
        Map<Key, Candidate> result = new HashMap<>(heap.size() * 2);
        for (Candidate c : heap) result.put(c.key, c);
        return result;
    }

    /**
     * Mixes the placement fields with the blueprint object's identity hash, so swapping in another
     * blueprint object also changes every key of the site.
     */
    private static int layoutHash(BuildSite s, Blueprint bp) {
        return Objects.hash(s.originX, s.originY, s.originZ, s.rotation, s.mirrored,
                System.identityHashCode(bp));
    }

    private static Ref<EntityStore> spawn(Store<EntityStore> store, UUID owner, BuildSite site, int i,
                                          EntityEffect effect) {
        Blueprint bp = site.blueprint();
        if (bp == null) return null;
        BlockType type = BlockType.getAssetMap().getAsset(bp.blockId(i));
        if (type == null || type.isUnknown()) return null;
        // The block's rotation comes from the blueprint's rotation index and becomes the entity
        // rotation, with the yaw turned by a further π radians.
        RotationTuple rot = RotationTuple.get(bp.rotation(i));
        // Block center in world coordinates.
        Vector3d center = new Vector3d(
                site.originX + bp.x(i) + 0.5,
                site.originY + bp.y(i) + 0.5,
                site.originZ + bp.z(i) + 0.5);
        Rotation3f rotation = new Rotation3f(
                (float) rot.pitch().getRadians(),
                (float) rot.yaw().getRadians() + (float) Math.PI,
                (float) rot.roll().getRadians());

        Holder<EntityStore> holder = store.getRegistry().newHolder();
        // Marked with the non-serialized component type; Cleanup also removes any ghost that
        // enters the store for a reason other than SPAWN.
        holder.ensureComponent(EntityStore.REGISTRY.getNonSerializedComponentType());
        holder.addComponent(GhostOwner.getComponentType(), new GhostOwner(owner));
        holder.addComponent(NetworkId.getComponentType(), new NetworkId(store.getExternalData().takeNextNetworkId()));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(center, rotation));
        holder.addComponent(BlockEntity.getComponentType(), new BlockEntity(type.getId()));
        holder.addComponent(Intangible.getComponentType(), Intangible.INSTANCE);
        holder.ensureComponent(UUIDComponent.getComponentType());
        // AddReason.SPAWN is the one reason GhostSystems.Cleanup lets through.
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        // The effect controller is attached after addEntity because addEffect needs the new
        // entity's ref and store.
        if (ref != null && effect != null) {
            com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent effects =
                    new com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent();
            store.putComponent(ref,
                    com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent.getComponentType(),
                    effects);
            effects.addEffect(ref, effect, store);
        }
        return ref;
    }

    private static void remove(List<Ref<EntityStore>> refs) {
        for (Ref<EntityStore> r : refs) {
            // Null or already invalid refs are skipped, and each ref is removed through its own
            // store.
            if (r != null && r.isValid()) r.getStore().removeEntity(r, RemoveReason.REMOVE);
        }
    }
}
