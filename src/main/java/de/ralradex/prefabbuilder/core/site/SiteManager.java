/*
 * Keeps every build site in memory by id and drives them through three repeating jobs started by
 * start(): activation, verification and saving. Commands such as create, move, rotate and the
 * layer controls change a site under its own monitor, mark its owner for saving and notify
 * listeners. Geometry changes reset or drop progress, and activateAsync rebuilds blueprints on the
 * executor. verifyTick hands each world's active sites a budgeted slice of block checks on that
 * world's thread, while onBlockChanged re-checks the area around one changed block at once; both
 * lead into afterProgressChange. flushDirty saves dirty owners in batches from copies taken under
 * each site's lock, and the deposit methods move items between a player inventory and a site's
 * stock.
 */
package de.ralradex.prefabbuilder.core.site;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.CoreSettings;
import de.ralradex.prefabbuilder.core.blueprint.BlockMatch;
import de.ralradex.prefabbuilder.core.blueprint.Blueprint;
import de.ralradex.prefabbuilder.core.blueprint.BlueprintFactory;
import de.ralradex.prefabbuilder.core.perm.Perms;
import de.ralradex.prefabbuilder.core.world.BlockProbe;
import de.ralradex.prefabbuilder.core.world.WorldThread;
import de.ralradex.prefabbuilder.prefab.model.PrefabDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Verwaltet alle Baustellen: Anlegen, Bewegen/Drehen, Layer-Steuerung,
 * Aktivierung geladener Welten und der Verifikations-Tick.
 *
 * Thread-Modell:
 * - API-Methoden (Kommandos) laufen auf beliebigen Threads; Änderungen an einer
 * Baustelle sind auf die Baustelle synchronisiert.
 * - Welt-Lesezugriff aus verifyTick() läuft auf den WorldThreads.
 * - Datei-IO nur über SiteStore.
 */
public final class SiteManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Persistence: loadAll is used once in start, and save writes all sites of one owner at a
     * time.
     */
    private final SiteStore store;
    /**
     * Resolves a prefab name to its definition. A null result counts as a missing prefab: create
     * returns NO_PREFAB, and activation backs off for five minutes.
     */
    private final Function<String, PrefabDefinition> prefabLookup;

    /**
     * Settings are fetched again on every use, so changed values apply from the next tick or call.
     */
    private final Supplier<CoreSettings> settings;
    /**
     * Runs the three periodic jobs and every blueprint build, and is also handed to the deposit
     * window.
     */
    private final ScheduledExecutorService executor;

    /** Benachrichtigungen über Änderungen an Baustellen. */
    public interface Listener {
        /**
         * Every callback has an empty default, so a listener overrides only what it needs;
         * nextLayer is the layer the site just moved to, and layerCount is the blueprint's total.
         */
        default void layerCompleted(BuildSite site, int nextLayer, int layerCount) {
        }

        /**
         * Fired once per transition into the complete state, guarded by completedNotified.
         */
        default void siteCompleted(BuildSite site) {
        }

        /**
         * Fired after layout, view, activation and layer changes.
         */
        default void siteChanged(BuildSite site) {
        }

        /**
         * Fired only by delete, after the site has left the map.
         */
        default void siteRemoved(BuildSite site) {
        }
    }

    /**
     * Copy-on-write, so notification loops iterate a fixed snapshot even if a listener is added
     * from another thread meanwhile.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * All known sites keyed by their short id; concurrent because commands, ticks and world
     * threads all read and write it.
     */
    private final Map<String, BuildSite> sites = new ConcurrentHashMap<>();

    /**
     * Saving works per owner: flushDirty writes all of an owner's sites together, so changes mark
     * the owner, not the site.
     */
    private final Set<UUID> dirtyOwners = ConcurrentHashMap.newKeySet();

    /**
     * Ids of sites whose blueprint build is queued or running; activateAsync uses it so one site
     * never has two builds at once.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    /**
     * Callbacks of activateAsync calls that came while a build for the site was queued or running,
     * and of builds whose geometry changed meanwhile; a fresh build runs them once that one ends.
     */
    private final Map<String, Consumer<BuildSite>> afterLoading = new ConcurrentHashMap<>();

    /**
     * Worlds with a verification slice queued or running, so slices do not pile up when a world
     * thread falls behind the 100 ms tick.
     */
    private final Set<String> verifyPending = ConcurrentHashMap.newKeySet();

    /**
     * Site id to the epoch millisecond until which activation is skipped after a failed build.
     */
    private final Map<String, Long> loadFailedUntil = new ConcurrentHashMap<>();

    /**
     * Sites for which siteCompleted has already fired; an id is removed on layout changes,
     * deletion, or when the site becomes incomplete again.
     */
    private final Set<String> completedNotified = ConcurrentHashMap.newKeySet();

    /**
     * Handles of the periodic jobs, touched only by start and stop.
     */
    private final List<ScheduledFuture<?>> tasks = new ArrayList<>();

    /**
     * Starts nothing by itself; start() must be called to load sites and schedule the jobs.
     */
    public SiteManager(SiteStore store, Function<String, PrefabDefinition> prefabLookup,
            Supplier<CoreSettings> settings, ScheduledExecutorService executor) {
        this.store = store;
        this.prefabLookup = prefabLookup;
        this.settings = settings;
        this.executor = executor;
    }

    /**
     * Listeners are called on whichever thread caused the event: command threads, the executor, or
     * world threads.
     */
    public void addListener(Listener l) {
        listeners.add(l);
    }

    // ======================================================================
    // Lebenszyklus
    // ======================================================================

    public void start() {
        // Loaded sites have no blueprint yet; their progress stays encoded in progressData until
        // activateAsync decodes it.
        for (BuildSite s : store.loadAll()) {
            sites.put(s.id, s);
            if (s.progressData != null) {
                // schon gemerkt, dass sie fertig ist — sonst erneute Fertig-Meldung
                completedNotifiedIfDone(s);
            }
        }
        LOGGER.atInfo().log("PrefabBuilder: %d Baustellen geladen", sites.size());

        // Activation runs every second after a one-second delay.
        tasks.add(executor.scheduleWithFixedDelay(
                WorldThread.guarded("Baustellen-Aktivierung", this::activationTick),
                1000, 1000, TimeUnit.MILLISECONDS));

        // Verification starts after 1.5 s and repeats 100 ms after each run returns; a run only
        // queues work on the world threads.
        tasks.add(executor.scheduleWithFixedDelay(
                WorldThread.guarded("Baustellen-Prüfung", this::verifyTick),
                1500, 100, TimeUnit.MILLISECONDS));

        // Dirty owners are written every two seconds.
        tasks.add(executor.scheduleWithFixedDelay(
                WorldThread.guarded("Baustellen speichern", this::flushDirty),
                2000, 2000, TimeUnit.MILLISECONDS));
    }

    public void stop() {
        // cancel(false) lets a running tick finish, but stop does not wait for it.
        tasks.forEach(t -> t.cancel(false));
        tasks.clear();
        // Fortschritt der geladenen Baustellen sichern
        for (BuildSite s : sites.values()) {
            // Active sites hold their progress only in memory, so it is encoded first; every owner
            // is marked so every site is written once more, synchronously, on the caller's thread.
            captureProgress(s);
            dirtyOwners.add(s.owner);
        }
        flushDirty();
    }

    private void completedNotifiedIfDone(BuildSite s) {
        // Decodes saved progress using the stored blueprint size; a site already complete is
        // marked as notified, so its first verification after loading does not announce completion
        // again.
        SiteProgress p = SiteProgress.decode(s.blueprintSize, s.progressData);
        if (p.isComplete())
            completedNotified.add(s.id);
    }

    // ======================================================================
    // Abfragen
    // ======================================================================

    public Collection<BuildSite> all() {
        // Live view of the map, not a copy.
        return sites.values();
    }

    public Optional<BuildSite> get(String id) {
        return Optional.ofNullable(sites.get(id));
    }

    public List<BuildSite> accessibleBy(UUID player) {
        // Oldest site first, by createdAt.
        return sites.values().stream()
                .filter(s -> s.canAccess(player))
                .sorted(Comparator.comparingLong(s -> s.createdAt))
                .toList();
    }

    public List<BuildSite> ownedBy(UUID player) {
        // Also used by create for the site limit and by flushDirty to gather what to save.
        return sites.values().stream()
                .filter(s -> s.owner.equals(player))
                .sorted(Comparator.comparingLong(s -> s.createdAt))
                .toList();
    }

    /** Nächste für den Spieler sichtbare Baustelle innerhalb eines Radius. */
    public Optional<BuildSite> nearest(UUID player, String world, double x, double y, double z, double maxDist) {
        BuildSite best = null;
        // Compares squared distances: with maxDist 10 the limit is 100; a site at 81 qualifies and
        // then only sites at 81 or less can replace it, and on a tie the later one in iteration
        // wins.
        double bestD = maxDist * maxDist;
        for (BuildSite s : sites.values()) {
            // Only active sites in the same world that the player can access are considered.
            if (!s.isActive() || !s.world.equals(world) || !s.canAccess(player))
                continue;
            double d = s.distanceSqToBounds(x, y, z);
            if (d <= bestD) {
                bestD = d;
                best = s;
            }
        }
        return Optional.ofNullable(best);
    }

    // ======================================================================
    // Anlegen / Bewegen / Drehen / Layer
    // ======================================================================

    /** Ergebnis einer Baustellen-Operation. */
    public enum Result {
        /**
         * OK, or the reason an operation was refused; NOT_ACTIVE is not returned by any method
         * here.
         */
        OK, NOT_FOUND, NO_PREFAB, EMPTY, TOO_LARGE, TOO_MANY, LOCKED, NOT_ACTIVE, NO_ACCESS
    }

    public Result create(PlayerRef player, String worldName, String prefabName,
            int x, int y, int z, int rotation, boolean mirrored,
            @Nullable Consumer<BuildSite> created) {
        // Checks run in this order: prefab exists, has blocks, fits the block limit, and the
        // player is under the site limit.
        PrefabDefinition prefab = prefabLookup.apply(prefabName);
        if (prefab == null)
            return Result.NO_PREFAB;
        if (prefab.getBlocks().isEmpty())
            return Result.EMPTY;

        // Limits are resolved per player, passing the configured sites-per-player and
        // blocks-per-site values.
        Perms.Limits lim = Perms.limits(player.getUuid(),
                settings.get().maxSitesPerPlayer, settings.get().maxBlocksPerSite);

        // For example, a 5000-block prefab with a 4000-block limit gives TOO_LARGE.
        if (prefab.getBlocks().size() > lim.maxBlocks())
            return Result.TOO_LARGE;
        // With a limit of 3, a player who already owns 3 sites gets TOO_MANY.
        if (ownedBy(player.getUuid()).size() >= lim.maxSites())
            return Result.TOO_MANY;

        BuildSite s = new BuildSite();
        // The id is the first eight characters of a random UUID string.
        s.id = UUID.randomUUID().toString().substring(0, 8);
        s.owner = player.getUuid();
        s.ownerName = player.getUsername();
        s.prefabName = prefab.getName();
        s.world = worldName;
        s.originX = x;
        s.originY = y;
        s.originZ = z;
        // floorMod keeps the value in 0..3 even for negatives: -1 becomes 3, 5 becomes 1.
        s.rotation = Math.floorMod(rotation, 4);
        s.mirrored = mirrored;
        s.createdAt = System.currentTimeMillis();
        // placing stays true until onBlockChanged sees the first correct block after the initial
        // scan.
        s.placing = true;

        // The site is registered and marked for saving before its blueprint exists, so it is
        // stored even if the build fails.
        sites.put(s.id, s);
        dirtyOwners.add(s.owner);

        // Bauplan async bauen, damit der Aufrufer nicht blockiert
        activateAsync(s, created);
        return Result.OK;
    }

    /** Bewegt eine Baustelle relativ (der Fortschritt wird neu gescannt). */
    public Result move(String id, UUID actor, int dx, int dy, int dz) {
        // Moving keeps the blueprint, so rebuild is false and only the progress is scanned again
        // at the new place.
        return mutateLayout(id, actor, s -> {
            s.originX += dx;
            s.originY += dy;
            s.originZ += dz;
        }, false);
    }

    /** Setzt die Baustelle neu an einen Punkt. */
    public Result moveTo(String id, UUID actor, int x, int y, int z) {
        return mutateLayout(id, actor, s -> {
            s.originX = x;
            s.originY = y;
            s.originZ = z;
        }, false);
    }

    /** Dreht um 90° * dir (die Drehung wird modulo 4 normiert). */
    public Result rotate(String id, UUID actor, int dir) {
        // For example, rotation 3 with dir 1 gives 0, and rotation 0 with dir -1 gives 3.
        return mutateLayout(id, actor, s -> s.rotation = Math.floorMod(s.rotation + dir, 4), true);
    }

    public Result mirror(String id, UUID actor) {
        // Mirroring changes the block layout, so the blueprint is rebuilt.
        return mutateLayout(id, actor, s -> s.mirrored = !s.mirrored, true);
    }

    /**
     * Unlike mutateView, this refuses locked sites.
     */
    private Result mutateLayout(String id, UUID actor, Consumer<BuildSite> change, boolean rebuild) {
        BuildSite s = sites.get(id);
        if (s == null)
            return Result.NOT_FOUND;
        if (!s.canAccess(actor))
            return Result.NO_ACCESS;
        if (s.locked)
            return Result.LOCKED;

        // The old blueprint is read before the change so recenterAfterRebuild can compare its
        // bounds with the new one.
        Blueprint before = s.blueprint;
        synchronized (s) {
            change.accept(s);
            s.placing = true;
            // layoutVersion increases on every geometry change.
            s.layoutVersion++;

            if (rebuild) {
                // Bauplan wird neu gebaut; gespeicherter Fortschritt wird verworfen.
                s.progressData = null;
                // For a non-empty blueprint, a size of 0 never matches the new size, so
                // activateAsync starts with fresh progress.
                s.blueprintSize = 0;
                s.blueprint = null;
                s.progress = null;
            } else if (s.progress != null) {
                // Fortschritt zurücksetzen und komplett neu scannen.
                s.progress = new SiteProgress(s.progress.size());
                s.initialScanLeft = s.progress.size();
                s.scanCursor = 0;
            }
        }
        // Cleared so completion is reported again if the site is complete at its new place.
        completedNotified.remove(s.id);
        if (rebuild)
            recenterAfterRebuild(s, before);
        dirtyOwners.add(s.owner);
        fireChanged(s);
        return Result.OK;
    }

    /**
     * Nach Drehen/Spiegeln: verschiebt die Baustelle so, dass ihre horizontale
     * Mitte dort bleibt, wo sie vorher war. Die Unterkante bleibt auf gleicher
     * Höhe.
     */
    private void recenterAfterRebuild(BuildSite s, @Nullable Blueprint oldBlueprint) {
        // Compares the integer centres of the old and new bounds. For example, old minX -2 and
        // maxX 5 give floorDiv(3,2)=1, new minX -5 and maxX 2 give floorDiv(-3,2)=-2, so originX
        // grows by 3; old minY 0 and new minY -1 raise originY by 1.
        activateAsync(s, now -> {
            Blueprint bp = now.blueprint;
            // Without an old blueprint, for example on a site that was not active, the origin is
            // left as it is.
            if (oldBlueprint == null || bp == null)
                return;
            synchronized (now) {
                now.originX += Math.floorDiv(oldBlueprint.minX() + oldBlueprint.maxX(), 2)
                        - Math.floorDiv(bp.minX() + bp.maxX(), 2);
                now.originZ += Math.floorDiv(oldBlueprint.minZ() + oldBlueprint.maxZ(), 2)
                        - Math.floorDiv(bp.minZ() + bp.maxZ(), 2);
                // Unten bleibt das Unterste unten.
                now.originY += oldBlueprint.minY() - bp.minY();
                // The origin moved, so the layout version is bumped again.
                now.layoutVersion++;
            }
            dirtyOwners.add(now.owner);
            fireChanged(now);
        });
    }

    public Result setLayerMode(String id, UUID actor, BuildSite.LayerMode mode) {
        // Only a switch into LAYER from another mode jumps to the first incomplete layer;
        // selecting LAYER again keeps the current layer.
        return mutateView(id, actor, s -> {
            if (mode == BuildSite.LayerMode.LAYER && s.layerMode != mode) {
                // Startet am ersten unvollständigen Layer
                s.layer = firstIncompleteLayer(s);
            }
            s.layerMode = mode;
        });
    }

    public Result stepLayer(String id, UUID actor, int delta) {
        return mutateView(id, actor, s -> {
            Blueprint bp = s.blueprint;
            // The last valid layer index, or 0 without a blueprint, so the clamp then always gives
            // 0.
            int last = bp == null ? 0 : Math.max(0, bp.layerCount() - 1);

            // From ALL, a step ignores delta and enters layer mode at the first incomplete layer.
            if (s.layerMode == BuildSite.LayerMode.ALL) {
                s.layerMode = BuildSite.LayerMode.LAYER;
                s.layer = firstIncompleteLayer(s);
            } else {
                // For example, with 6 layers (last 5), layer 4 plus 3 is clamped to 5, and layer 0
                // minus 1 stays 0.
                s.layer = Math.clamp(s.layer + delta, 0, last);
            }
        });
    }

    public Result setShowBelow(String id, UUID actor, boolean showBelow) {
        return mutateView(id, actor, s -> s.showBelow = showBelow);
    }

    public Result setHidden(String id, UUID actor, boolean hidden) {
        return mutateView(id, actor, s -> s.hidden = hidden);
    }

    /**
     * Only the owner may lock; this check is stricter than the canAccess check that mutateView
     * runs as well.
     */
    public Result setLocked(String id, UUID actor, boolean locked) {
        BuildSite s = sites.get(id);
        if (s == null)
            return Result.NOT_FOUND;

        if (!s.owner.equals(actor))
            return Result.NO_ACCESS;

        return mutateView(id, actor, x -> x.locked = locked);
    }

    /**
     * Owner only: unlocks the site and puts it back into placing.
     */
    public Result reposition(String id, UUID actor) {
        BuildSite s = sites.get(id);
        if (s == null)
            return Result.NOT_FOUND;
        if (!s.owner.equals(actor))
            return Result.NO_ACCESS;
        return mutateView(id, actor, x -> {
            x.locked = false;
            x.placing = true;
        });
    }

    /**
     * Checks access but not the lock and does not bump layoutVersion, since only view flags change
     * here.
     */
    private Result mutateView(String id, UUID actor, Consumer<BuildSite> change) {
        BuildSite s = sites.get(id);
        if (s == null)
            return Result.NOT_FOUND;
        if (!s.canAccess(actor))
            return Result.NO_ACCESS;

        synchronized (s) {
            change.accept(s);
        }
        dirtyOwners.add(s.owner);
        fireChanged(s);
        return Result.OK;
    }

    /**
     * admin skips the owner check. Marking the owner makes the next flush write their remaining
     * sites without this one, and a build still in flight discards its result once the id is gone.
     */
    public Result delete(String id, UUID actor, boolean admin) {
        BuildSite s = sites.get(id);
        if (s == null)
            return Result.NOT_FOUND;
        if (!admin && !s.owner.equals(actor))
            return Result.NO_ACCESS;
        sites.remove(id);
        completedNotified.remove(id);
        dirtyOwners.add(s.owner);
        for (Listener l : listeners)
            l.siteRemoved(s);
        return Result.OK;
    }

    private int firstIncompleteLayer(BuildSite s) {
        // Layers are index ranges from layerStart to layerEnd in blueprint order. If layer 0
        // covers 0..100 fully correct and layer 1 covers 100..180 with 79 correct, the result is
        // 1. A fully complete site gives its last layer, and a missing blueprint or progress gives
        // 0.
        Blueprint bp = s.blueprint;
        SiteProgress p = s.progress;
        if (bp == null || p == null)
            return 0;
        for (int l = 0; l < bp.layerCount(); l++) {
            int from = bp.layerStart(l), to = bp.layerEnd(l);
            if (p.correctIn(from, to) < to - from)
                return l;
        }
        return Math.max(0, bp.layerCount() - 1);
    }

    private void fireChanged(BuildSite s) {
        for (Listener l : listeners)
            l.siteChanged(s);
    }

    // ======================================================================
    // Lazy-Load / Aktivierung
    // ======================================================================

    /**
     * Aktiviert Baustellen, sobald ein Spieler mit Zugriff in ihrer Welt ist, und
     * deaktiviert sie wieder, wenn keiner mehr da ist. Der Bauplan wird
     * off-thread gebaut — verändert NIE einen Block.
     */
    private void activationTick() {
        // World names keyed by player; players whose world cannot be resolved are left out.
        Map<UUID, String> worldNameOfPlayer = new HashMap<>();
        for (PlayerRef p : Universe.get().getPlayers()) {
            World w = WorldThread.worldOf(p);
            if (w != null) {
                worldNameOfPlayer.put(p.getUuid(), w.getName());
            }
        }

        long now = System.currentTimeMillis();
        for (BuildSite s : sites.values()) {
            // Aktiv, wenn irgendein Besitzer/Mitspieler in der Welt ist
            boolean wanted = worldNameOfPlayer.entrySet().stream()
                    .anyMatch(e -> e.getValue().equals(s.world) && s.canAccess(e.getKey()));

            // A site is wanted while at least one player with access is in its world, so an
            // offline owner's site stays active while a member is present.
            if (wanted && !s.isActive()) {
                Long until = loadFailedUntil.get(s.id);
                // Failed builds set this to now plus 300000 ms, so activation is retried after
                // five minutes.
                if (until != null && until >= now)
                    continue; // Backoff nach Fehlschlag
                activateAsync(s, null);
            } else if (!wanted && s.isActive()) {
                // Nobody with access is in the world any more, so progress is saved and memory
                // released.
                deactivate(s);
            }
        }
    }

    /**
     * Baut den Bauplan off-thread. Sobald fertig, übernimmt der
     * Verifikations-Tick die Fortschrittsprüfung.
     */
    private void activateAsync(BuildSite s, @Nullable Consumer<BuildSite> then) {
        // Returns at once when a build for this site is already queued or running; then is kept
        // and runs after a fresh build that starts when that one ends.
        synchronized (loading) {
            if (!loading.add(s.id)) {
                if (then != null)
                    afterLoading.merge(s.id, then, Consumer::andThen);
                return;
            }
        }

        // Builds on the executor, not on a world thread, and reads no blocks.
        executor.execute(WorldThread.guarded("Bauplan erzeugen", () -> {
            try {
                PrefabDefinition prefab = prefabLookup.apply(s.prefabName);
                if (prefab == null) {
                    // A missing prefab starts the five-minute backoff used by activationTick.
                    loadFailedUntil.put(s.id, System.currentTimeMillis() + 300_000);
                    LOGGER.atWarning().log("Baustelle %s: Prefab '%s' fehlt", s.id, s.prefabName);
                    return;
                }

                final int rotation;
                final boolean mirrored;
                // Rotation and mirroring are read together under the lock so the build uses one
                // consistent pair.
                synchronized (s) {
                    rotation = s.rotation;
                    mirrored = s.mirrored;
                }
                // The factory runs outside the lock, so commands on this site are not blocked
                // during the build.
                BlueprintFactory.Result r = BlueprintFactory.create(prefab, rotation, mirrored);

                Blueprint bp = r.blueprint();

                synchronized (s) {
                    // Nur übernehmen, wenn sich die Geometrie nicht in der Zwischenzeit geändert hat.
                    if (s.rotation != rotation || s.mirrored != mirrored
                            || !sites.containsKey(s.id)) {
                        // then waits for the build of the new geometry; a removed site drops it.
                        if (then != null && sites.containsKey(s.id))
                            afterLoading.merge(s.id, then, Consumer::andThen);
                        return;
                    }

                    // Saved progress is kept only when its size matches: progress saved for 1200
                    // positions is decoded for a new 1200-position blueprint, otherwise every
                    // position starts fresh.
                    SiteProgress p = (s.blueprintSize == bp.size())
                            ? SiteProgress.decode(bp.size(), s.progressData)
                            : new SiteProgress(bp.size());
                    s.blueprint = bp;
                    s.progress = p;
                    s.blueprintSize = bp.size();
                    // Erst einmal alles prüfen.
                    s.initialScanLeft = bp.size();
                    s.scanCursor = 0;
                    s.layoutVersion++;
                }

                // A successful build lifts any backoff.
                loadFailedUntil.remove(s.id);
                fireChanged(s);
                // Listeners are notified first; the callback then runs on this executor thread.
                if (then != null)
                    then.accept(s);
            } finally {
                // Released even when the prefab is missing or the build throws, so a later tick
                // can try again within the backoff rules; callbacks that waited start a fresh
                // build.
                Consumer<BuildSite> next;
                synchronized (loading) {
                    loading.remove(s.id);
                    next = afterLoading.remove(s.id);
                }
                if (next != null)
                    activateAsync(s, next);
            }
        }));
    }

    private void deactivate(BuildSite s) {
        // Progress is encoded into progressData before it is dropped, so a later activation can
        // decode it.
        captureProgress(s);
        synchronized (s) {
            s.blueprint = null;
            s.progress = null;
            s.layoutVersion++;
        }
        dirtyOwners.add(s.owner);
        fireChanged(s);
    }

    private void captureProgress(BuildSite s) {
        // Does nothing without live progress, which keeps the earlier progressData intact.
        synchronized (s) {
            SiteProgress p = s.progress;
            if (p != null) {
                s.progressData = p.encode();
                s.blueprintSize = p.size();
            }
        }
    }

    // ======================================================================
    // Verifikation (Welt-Lesezugriff auf dem WorldThread)
    // ======================================================================

    private void verifyTick() {
        // Aktive Baustellen je Welt gruppieren
        Map<String, List<BuildSite>> byWorld = new HashMap<>();
        // Only active sites are checked, grouped by world so each world's blocks are read on that
        // world's own thread.
        for (BuildSite s : sites.values())
            if (s.isActive())
                byWorld.computeIfAbsent(s.world, k -> new ArrayList<>()).add(s);

        // The budget applies to each site on its own, not to a whole world.
        int budget = settings.get().verifyBlocksPerTick;
        for (var e : byWorld.entrySet()) {
            String worldName = e.getKey();
            // add fails while the previous slice for this world is still queued or running, so the
            // world is skipped this tick.
            if (!verifyPending.add(worldName))
                continue; // vorige Scheibe läuft noch
            World world = WorldThread.worldByName(worldName);
            boolean queued = WorldThread.run(world, "Baustellen prüfen",
                    () -> {
                        try {
                            for (BuildSite s : e.getValue())
                                verifySlice(world, s, budget);
                        } finally {
                            verifyPending.remove(worldName);
                        }
                    });
            // The finally block inside the task never runs if it was not queued, so the marker is
            // released here and the next tick retries.
            if (!queued)
                verifyPending.remove(worldName);
        }
    }

    private void verifySlice(World world, BuildSite s, int budget) {
        Blueprint bp = s.blueprint;
        SiteProgress p = s.progress;
        // Nothing is checked without a blueprint, without progress, or for an empty blueprint,
        // which would make the modulo below divide by zero.
        if (bp == null || p == null || bp.size() == 0)
            return;

        // Beim ersten Scan mit achtfachem Budget prüfen; danach wird die Prüfung
        // über viele Ticks verteilt.
        boolean initial = s.initialScanLeft > 0;
        // With a budget of 50, the initial scan checks 400 positions per tick, capped at the
        // blueprint size; a 300-position blueprint gets 300 per tick.
        int n = Math.min(bp.size(), initial ? (budget * 8) : budget);
        boolean checkRotation = settings.get().checkRotation;
        boolean changed = false;
        for (int k = 0; k < n; k++) {
            int i = s.scanCursor;
            // The cursor wraps around, 299 goes to 0 in a 300-position blueprint, so checking
            // keeps cycling after the initial scan.
            s.scanCursor = (i + 1) % bp.size();
            changed |= evaluate(world, s, bp, p, i, checkRotation);
        }
        // For example, 1000 left with n = 400 becomes 600, then 200, then 0 after three ticks.
        if (initial)
            s.initialScanLeft = Math.max(0, s.initialScanLeft - n);
        // Saving and notifications follow only if at least one verdict changed.
        if (changed)
            afterProgressChange(s, bp, p);
    }

    private boolean evaluate(World world, BuildSite s, Blueprint bp, SiteProgress p, int i, boolean checkRotation) {
        // The world position is the site origin plus the blueprint offset of position i.
        long read = BlockProbe.read(world,
                s.originX + bp.x(i), s.originY + bp.y(i), s.originZ + bp.z(i));
        // UNLOADED: Block konnte nicht gelesen werden
        if (read == BlockProbe.UNLOADED)
            return false;

        int actualId = BlockProbe.blockId(read);
        SiteProgress.Verdict v;
        // Block id 0 counts as missing; any other block must match the target, including rotation
        // only when checkRotation is on, or it counts as wrong.
        if (actualId == 0)
            v = SiteProgress.Verdict.MISSING;
        else if (BlockMatch.matches(bp.blockId(i), bp.rotation(i), actualId,
                BlockProbe.rotation(read), checkRotation))
            v = SiteProgress.Verdict.CORRECT;
        else
            v = SiteProgress.Verdict.WRONG; // falscher Block gesetzt
        // The boolean from set is what callers treat as a change.
        return p.set(i, v);
    }

    /** Sammelt alle Materialien eines Bauplans. */
    private static Set<String> neededItems(Blueprint bp) {
        // Distinct item ids of all target blocks; blocks without an item id are skipped, and a
        // null blueprint gives an empty set.
        Set<String> out = new HashSet<>();
        if (bp == null)
            return out;
        for (int i = 0; i < bp.size(); i++) {
            String item = BlockMatch.itemId(bp.blockId(i));
            if (item != null)
                out.add(item);
        }
        return out;
    }

    /**
     * Nimmt dem Spieler alle Objekte der für den Bauplan benötigten Materialien ab
     * und legt sie ins Lager der Baustelle.
     *
     * @return wie viele Objekte übernommen wurden.
     */
    public int depositFromInventory(String id, UUID actor,
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> ref) {
        BuildSite s = sites.get(id);
        // Owner only, and the site must be active because the needed materials come from its
        // blueprint.
        if (s == null || !s.owner.equals(actor) || !s.isActive())
            return 0;

        // Nur für den Auftrag benötigte Materialien
        Set<String> needed = neededItems(s.blueprint);
        // Hotbar zuerst, danach das übrige Inventar.
        CombinedItemContainer inv = InventoryComponent
                .getCombined(store, ref, InventoryComponent.HOTBAR_FIRST);

        int moved = 0;
        // Items move one at a time: 130 matching planks mean 130 removals and 130 single additions
        // to the stock.
        for (String item : needed) {
            // Einzeln entnehmen, bis nichts mehr von diesem Material da ist.
            while (removeOne(inv, item)) {
                s.deposit().add(item, 1);
                moved++;
            }
        }
        // Saved only when something actually moved.
        if (moved > 0)
            dirtyOwners.add(s.owner);
        return moved;
    }

    /**
     * Gibt das gesamte Lager wieder zurück. Was nicht mehr in den Slots passt,
     * bleibt im Lager.
     */
    public int withdrawAll(String id, UUID actor,
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> ref) {
        // Unlike deposit, this does not require an active site.
        BuildSite s = sites.get(id);
        if (s == null || !s.owner.equals(actor))
            return 0;
        CombinedItemContainer inv = InventoryComponent
                .getCombined(store, ref, InventoryComponent.HOTBAR_FIRST);
        int given = 0;
        for (Map.Entry<String, Integer> e : s.deposit().view().entrySet()) {
            // Each material is taken out completely before giving it. For example, with 300 stone
            // and room for 250, give returns 50, given grows by 250, and 50 go back into stock.
            int have = s.deposit().removeAll(e.getKey());
            int rest = give(inv, e.getKey(), have);
            given += have - rest;
            if (rest > 0)
                s.deposit().add(e.getKey(), rest); // passt nicht mehr ins Inventar
        }
        if (given > 0)
            dirtyOwners.add(s.owner);
        return given;
    }

    /**
     * Öffnet den Verwaltungsdialog für das Lager einer Baustelle.
     *
     * @return ob der Dialog geöffnet werden durfte.
     */
    public boolean openDeposit(BuildSite site, Player player,
            Ref<EntityStore> ref,
            Store<EntityStore> store,
            UUID actor) {
        // Owner only, and the site must be active; the window receives a callback that marks the
        // owner for saving.
        if (site == null || !site.owner.equals(actor) || !site.isActive())
            return false;
        DepositWindow.open(player, ref, store, site, executor, () -> dirtyOwners.add(site.owner));
        return true;
    }

    /**
     * Nimmt den gesamten Lager-Stapel eines Materials und gibt ihn dem Spieler.
     * Was nicht ins Inventar passt, bleibt im Lager.
     *
     * @return wie viele Objekte übergeben wurden.
     */
    public int withdrawItem(String id, UUID actor, String itemId,
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> ref) {
        BuildSite s = sites.get(id);
        if (s == null || !s.owner.equals(actor))
            return 0;
        int have = s.deposit().removeAll(itemId); // ALLES sofort rausnehmen, sonst besteht Doppelungsgefahr
        if (have <= 0)
            return 0;
        CombinedItemContainer inv = InventoryComponent.getCombined(store, ref,
                InventoryComponent.HOTBAR_FIRST);
        // For example, with 64 taken out and 14 not fitting, 50 are given and 14 go back into
        // stock.
        int rest = give(inv, itemId, have);
        if (rest > 0)
            s.deposit().add(itemId, rest);
        int given = have - rest;
        if (given > 0)
            dirtyOwners.add(s.owner);
        return given;
    }

    /** Lager einer Baustelle (für das Fenster). */
    public MaterialStock deposit(String id) {
        // Returns null for an unknown id.
        BuildSite s = sites.get(id);
        return s == null ? null : s.deposit();
    }

    /** Entfernt exakt ein Objekt. @return ob eines entfernt wurde. */
    private static boolean removeOne(CombinedItemContainer inv, String item) {
        // Any exception counts as nothing removed, which ends the removal loop in
        // depositFromInventory.
        try {
            ItemStackTransaction t = inv.removeItemStack(new ItemStack(item, 1), true, true);
            return t != null && t.succeeded();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Legt Objekte ins Inventar. Gibt den Rest zurück, der nicht mehr hineinpasste. */
    private static int give(CombinedItemContainer inv, String item, int n) {
        // A missing transaction or remainder means everything fit; an exception returns the full
        // n, so callers put it all back into stock.
        try {
            ItemStackTransaction t = inv.addItemStack(new ItemStack(item, n));
            ItemStack rest = t == null ? null : t.getRemainder();
            return rest == null ? 0 : rest.getQuantity();
        } catch (RuntimeException e) {
            return n;
        }
    }

    /**
     * Ein Block wurde geändert: betroffene Zielpositionen sofort neu bewerten.
     */
    public void onBlockChanged(World world, int x, int y, int z) {
        // Called for each block change; only active sites in the same world are re-checked.
        boolean checkRotation = settings.get().checkRotation;
        for (BuildSite s : sites.values()) {
            Blueprint bp = s.blueprint;
            SiteProgress p = s.progress;
            // Inactive sites and other worlds are skipped; the squared-distance test then uses the
            // block centre and skips blocks more than 2 blocks from the site bounds (4 is 2
            // squared).
            if (bp == null || p == null || !s.world.equals(world.getName()))
                continue;

            // Schnelltest: liegt der Block im Umfeld der Baustelle?
            if (s.distanceSqToBounds(x + 0.5, y + 0.5, z + 0.5) > 4)
                continue;

            // Zustand des geänderten Blocks vor der Neubewertung merken
            int center = s.indexAtWorld(x, y, z);
            // center is -1 when the changed block itself is not a target position.
            boolean wasCorrect = center >= 0 && p.get(center) == SiteProgress.Verdict.CORRECT;
            boolean changed = false;
            // Der veränderte Block selbst UND 6er-Nachbarschaft
            for (int[] d : NEIGHBORS) {
                // Only offsets that fall on target positions are re-evaluated.
                int i = s.indexAtWorld(x + d[0], y + d[1], z + d[2]);
                if (i >= 0)
                    changed |= evaluate(world, s, bp, p, i, checkRotation);
            }
            // Placing ends once the initial scan is done and the changed block itself turned from
            // not correct to correct, that is, when the first correct block is placed.
            if (s.placing && s.initialScanLeft == 0 && center >= 0 && !wasCorrect
                    && p.get(center) == SiteProgress.Verdict.CORRECT) {
                s.placing = false;
                dirtyOwners.add(s.owner);
                fireChanged(s);
            }
            if (changed)
                afterProgressChange(s, bp, p);
        }
    }

    /**
     * The first entry is the block itself; the others are its six face neighbours.
     */
    private static final int[][] NEIGHBORS = {
            { 0, 0, 0 }, { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 }
    };

    /** Merkt den Fortschritt zum Speichern vor, meldet Fertigstellung und rückt den Layer vor. */
    private void afterProgressChange(BuildSite s, Blueprint bp, SiteProgress p) {
        // Any verdict change is saved, whatever follows.
        dirtyOwners.add(s.owner);

        if (p.isComplete()) {
            // add succeeds only the first time, so each completion is reported once; a site that
            // breaks and is finished again reports again because the id was removed in between.
            if (completedNotified.add(s.id)) {
                for (Listener l : listeners)
                    l.siteCompleted(s);
            }
            return;
        }

        completedNotified.remove(s.id); // wurde wieder unvollständig

        // Layer-Auto-Vorrücken, wenn der aktuelle Layer komplett korrekt ist
        if (s.layerMode == BuildSite.LayerMode.LAYER
                && settings.get().autoAdvanceLayer
                && s.initialScanLeft == 0) {
            // Advances only in LAYER mode with the setting on and after the initial scan, when the
            // current layer is non-empty, fully correct and not the last. firstIncompleteLayer may
            // also give a lower layer if an earlier one became incomplete.
            int l = s.layer;
            int from = bp.layerStart(l);
            int to = bp.layerEnd(l);
            if (to > from && p.correctIn(from, to) == (to - from) && l < bp.layerCount() - 1) {
                int next = firstIncompleteLayer(s);
                if (next != l) {
                    synchronized (s) {
                        s.layer = next;
                    }
                    for (Listener li : listeners)
                        li.layerCompleted(s, next, bp.layerCount());
                    fireChanged(s);
                }
            }
        }
    }

    // ======================================================================
    // Persistenz
    // ======================================================================

    private void flushDirty() {
        // Nothing to save.
        if (dirtyOwners.isEmpty())
            return;

        // Only the copied owners are removed, so owners marked during saving stay dirty for the
        // next flush.
        Set<UUID> owners = new HashSet<>(dirtyOwners);
        dirtyOwners.removeAll(owners);
        for (UUID owner : owners) {
            List<BuildSite> snapshot = new ArrayList<>();
            // An owner whose last site was deleted gets an empty list saved.
            for (BuildSite s : ownedBy(owner))
                snapshot.add(snapshot(s));
            store.save(owner, snapshot);
        }
    }

    /** Stabiler Schnappschuss einer Baustelle für das Speichern. */
    private BuildSite snapshot(BuildSite s) {
        // The copy is made under the site lock so a save never sees a half-applied change. Live
        // progress is encoded, while an inactive site keeps its stored progress data and size.
        synchronized (s) {
            BuildSite c = new BuildSite();
            c.id = s.id;
            c.owner = s.owner;
            c.ownerName = s.ownerName;
            c.prefabName = s.prefabName;
            c.world = s.world;
            c.originX = s.originX;
            c.originY = s.originY;
            c.originZ = s.originZ;
            c.rotation = s.rotation;
            c.mirrored = s.mirrored;
            c.hidden = s.hidden;
            c.locked = s.locked;
            c.placing = s.placing;
            c.layerMode = s.layerMode;
            c.layer = s.layer;
            c.showBelow = s.showBelow;
            c.createdAt = s.createdAt;
            c.deposit = s.deposit();
            SiteProgress p = s.progress;
            if (p != null) {
                c.progressData = p.encode();
                c.blueprintSize = p.size();
            } else {
                c.progressData = s.progressData;
                c.blueprintSize = s.blueprintSize;
            }
            return c;
        }
    }
}
