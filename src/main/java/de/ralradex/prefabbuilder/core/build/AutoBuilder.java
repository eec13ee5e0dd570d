/*
 * Runs per-site build sessions that place a blueprint's missing blocks one at a time, pay for each
 * from the allowed material sources, and record every block they set so it can be undone. A
 * repeating tick on the executor groups the running jobs by world and queues one step per world
 * onto that world's thread. Each step walks a cursor over the visible layer range, places up to a
 * per-tick budget and reports each change to the site manager. Material comes from the site
 * deposit, then the player's inventory, then cached nearby containers. A session moves to a
 * history map when it ends, and undo consumes that map on the world thread.
 */
package de.ralradex.prefabbuilder.core.build;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.CoreSettings;
import de.ralradex.prefabbuilder.core.blueprint.BlockMatch;
import de.ralradex.prefabbuilder.core.blueprint.Blueprint;
import de.ralradex.prefabbuilder.core.site.BuildSite;
import de.ralradex.prefabbuilder.core.site.SiteManager;
import de.ralradex.prefabbuilder.core.site.SiteProgress;
import de.ralradex.prefabbuilder.core.world.BlockProbe;
import de.ralradex.prefabbuilder.core.world.WorldThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Auto-Builder: baut eine Baustelle Block für Block selbst, aus den Quellen,
 * die für die Sitzung erlaubt wurden.
 *
 * Mögliche Quellen: gratis, Baustellen-Vorrat, persönliches Inventar und
 * Truhen im Umkreis des Spielers.
 *
 * Eine Sitzung läuft pro Baustelle und endet von selbst, wenn die Baustelle
 * fertig ist, der Spieler offline ist oder die Welt der Baustelle verlassen hat,
 * die Baustelle nicht geladen ist oder zu lange Material fehlt.
 */
public final class AutoBuilder {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Script-Takt in Millisekunden. */
    private static final long TICK_MS = 100;
    /** Vom Warten bis zum automatischen Stopp. */
    private static final long WAIT_TIMEOUT_MS = 10 * 60_000;
    /** Deckel pro Takt: so viele Positionen werden höchstens geprüft. */
    private static final int MAX_CHECKS_PER_TICK = 4096;
    /**
     * Chest containers found by a scan are reused for this many milliseconds before take scans
     * again.
     */
    private static final long CHEST_RESCAN_MS = 5_000;

    private final SiteManager sites;
    /**
     * The supplier is read on each use, so changed server settings take effect on the next tick or
     * call.
     */
    private final Supplier<CoreSettings> settings;
    private final ScheduledExecutorService executor;

    /** Ein eigener Block — nur das, was das Plugin selbst gesetzt hat, wird bei Rückgängig entfernt. */
    private record Placed(int x, int y, int z, int blockId, String itemId) {}

    /** Welche Quellen eine Sitzung anzapft. Bei {@link #free} wird kein Material entnommen. */
    public record Sources(boolean free, boolean deposit, boolean inventory, boolean chests) {
        /**
         * At least one flag must be set; begin rejects an all-false set with NO_SOURCE.
         */
        public boolean any() { return free || deposit || inventory || chests; }
    }

    /** Zustand einer Sitzung für die Anzeige. */
    public record Status(boolean running, boolean waiting, int placed,
                         List<String> missingItems, boolean undoAvailable) {}

    /**
     * Holds the mutable state of one session. The scheduler thread reads it while the owning world
     * thread changes it, so missing and placed are changed under the job's own lock, and waiting
     * and waitingSince are volatile.
     */
    private static final class Job {
        final String siteId;
        final UUID player;
        final boolean free;
        final boolean deposit;
        final boolean inventory;
        final boolean chests;
        /**
         * Holds every block this session placed, in placement order; undo walks this list
         * backwards.
         */
        final List<Placed> placed = new ArrayList<>();
        /** Aktuelle Position im Bauplan innerhalb der sichtbaren Schichten. */
        int cursor = -1;
        /**
         * Counts the blocks placed in the current sweep; a sweep that ends at zero switches the
         * job to waiting.
         */
        int sweepPlaced;
        int sweepChecked;
        volatile boolean waiting;
        volatile long waitingSince;
        /**
         * Maps each item id that could not be paid in the current sweep to how often it failed;
         * insertion order is kept, so status lists the items in first-failure order.
         */
        final Map<String, Integer> missing = new LinkedHashMap<>();
        List<ItemContainer> chestCache = List.of();
        /**
         * Holds the time of the last chest scan; its initial 0 makes the first take that reaches
         * the chests scan at once.
         */
        long chestScannedAt;

        /**
         * Receives the sources already filtered by begin, so chests is false here whenever the
         * server forbade chests at start.
         */
        Job(String siteId, UUID player, Sources src) {
            this.siteId = siteId;
            this.player = player;
            this.free = src.free();
            this.deposit = src.deposit();
            this.inventory = src.inventory();
            this.chests = src.chests();
        }
    }

    /**
     * Maps site ids to running sessions, with at most one session per site.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /** Was zuletzt gebaut wurde — fürs Rückgängig, überlebt das Ende der Sitzung. */
    private final Map<String, Job> history = new ConcurrentHashMap<>();
    /** Weltnamen, auf die schon ein Takt eingereiht wurde. Verhindert, dass
     *  sich Takte im Welt-Thread hintereinander stapeln. */
    private final Set<String> worldPending = ConcurrentHashMap.newKeySet();
    /**
     * Keeps the handle of the repeating tick so stop can cancel it.
     */
    private volatile ScheduledFuture<?> task;

    public AutoBuilder(SiteManager sites, Supplier<CoreSettings> settings, ScheduledExecutorService executor) {
        this.sites = sites;
        this.settings = settings;
        this.executor = executor;
    }

    public void start() {
        // The first tick runs 500 ms after start, and each later one starts 100 ms after the
        // previous one ends, so ticks never overlap.
        task = executor.scheduleWithFixedDelay(
                WorldThread.guarded("Auto-Build", this::tick), 500, TICK_MS, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        ScheduledFuture<?> t = task;
        if (t != null) {
            // Passing false lets a tick that is already running finish; jobs are cleared
            // afterwards, while history stays so undo still works.
            t.cancel(false);
        }
        jobs.clear();
    }

    public enum StartResult { OK, DISABLED, NOT_ACTIVE, COMPLETE, ALREADY_RUNNING, NO_SOURCE }

    /** Startet eine Sitzung mit diesen Quellen; die Servereinstellungen
     *  können Truhen als Quelle sperren. */
    public StartResult begin(BuildSite site, UUID player, Sources src) {
        // The checks run in this order, so a disabled feature or an inactive site is reported
        // before anything about sources. Chests are stripped before the any() test, so a
        // chests-only request on a server that forbids chests yields NO_SOURCE.
        if (!settings.get().autoBuildEnabled) return StartResult.DISABLED;
        if (!site.isActive()) return StartResult.NOT_ACTIVE;
        // Truhen nur, wenn der Server das überhaupt erlaubt.
        Sources eff = settings.get().autoBuildChests
                ? src : new Sources(src.free(), src.deposit(), src.inventory(), false);
        if (!eff.any()) return StartResult.NO_SOURCE;
        SiteProgress p = site.progress();
        // A site without progress data is not treated as complete here; step then ends such a
        // session as not loaded.
        if (p != null && p.isComplete()) return StartResult.COMPLETE;
        if (jobs.containsKey(site.id)) return StartResult.ALREADY_RUNNING;
        jobs.put(site.id, new Job(site.id, player, eff));
        return StartResult.OK;
    }

    /** Beendet die Sitzung. Was gebaut wurde, bleibt für {@link #undo} erhalten. */
    public boolean end(String siteId) {
        // The job moves to history only if it placed something, so an empty session keeps an
        // earlier undo record intact.
        Job j = jobs.remove(siteId);
        if (j == null) return false;
        if (!j.placed.isEmpty()) history.put(siteId, j);
        return true;
    }

    public boolean isRunning(String siteId) {
        return jobs.containsKey(siteId);
    }

    public Status status(String siteId) {
        Job j = jobs.get(siteId);
        boolean undo = history.containsKey(siteId);
        // With no running session only the undo flag has meaning; placed is reported as 0 even
        // when history holds blocks.
        if (j == null) return new Status(false, false, 0, List.of(), undo);
        List<String> miss;
        synchronized (j) {
            // The copy is taken under the job lock because the world thread merges into this map
            // during a step.
            miss = List.copyOf(j.missing.keySet());
        }
        return new Status(true, j.waiting, j.placed.size(), miss, undo);
    }

    /** Räumt die Einträge einer Baustelle auf (nach deren Entfernung). */
    public void forget(String siteId) {
        // Both the running session and its undo record are dropped, so a removed site can no
        // longer be undone.
        jobs.remove(siteId);
        history.remove(siteId);
    }

    /** Ein Takt: alle Sitzungen, je Welt auf dem Welt-Thread. */
    private void tick() {
        // Runs on the executor thread, not on a world thread, so it only groups jobs and queues
        // work; no block is touched here.
        if (jobs.isEmpty()) return;
        // Serverseitig abgeschaltet: laufende Bauten enden, bevor noch Blöcke gesetzt werden.
        if (!settings.get().autoBuildEnabled) {
            // Iterates over a snapshot of the keys because end removes entries; end also keeps
            // each job's placements for undo.
            for (String id : List.copyOf(jobs.keySet())) {
                Job j = jobs.get(id);
                end(id);
                if (j != null) {
                    tell(j.player, "Auto-Build wurde vom Server deaktiviert.", "#e07a6a");
                }
            }
            return;
        }
        // Ein Takt pro Welt: setzen darf nur der Thread, dem die Welt gehört.
        Map<String, List<Job>> byWorld = new LinkedHashMap<>();
        for (Job j : jobs.values()) {
            Optional<BuildSite> s = sites.get(j.siteId);
            if (s.isEmpty()) {
                // Sessions whose site no longer exists are dropped with no message and no history
                // entry.
                jobs.remove(j.siteId);
                continue;
            }
            byWorld.computeIfAbsent(s.get().world, k -> new ArrayList<>()).add(j);
        }
        // Turns blocks per second into a per-step budget. At 25 blocks/s, 25 * 100 / 1000 = 2.5,
        // which rounds to 3. At 4 blocks/s, 0.4 rounds to 0, and max lifts it to 1.
        int perTick = Math.max(1, Math.round(settings.get().autoBuildBlocksPerSecond * TICK_MS / 1000f));
        for (var e : byWorld.entrySet()) {
            // Ist für diese Welt noch ein Takt unterwegs, wird kein weiterer eingereiht.
            String worldName = e.getKey();
            // add returns false while a step for this world is still queued or running, so a slow
            // world thread gets at most one pending step instead of a growing backlog.
            if (!worldPending.add(worldName)) continue;
            World world = WorldThread.worldByName(worldName);
            boolean queued = WorldThread.run(world, "Auto-Build", () -> {
                try {
                    // The jobs of one world run one after another in the same task, and each gets
                    // the full budget.
                    for (Job j : e.getValue()) step(world, j, perTick);
                } finally {
                    // The marker is cleared in finally so that an exception in a step cannot block
                    // this world for all later ticks.
                    worldPending.remove(worldName);
                }
            });
            // If the task was not queued, its finally never runs, so the marker is cleared here
            // instead.
            if (!queued) worldPending.remove(worldName);
        }
    }

    /** Ein Takt für eine Sitzung — läuft auf dem Welt-Thread. */
    private void step(World world, Job job, int budget) {
        // A session that was ended or undone while this step was queued places nothing more.
        if (jobs.get(job.siteId) != job) return;
        // The session ends with a message if the site, its blueprint or its progress is gone, if
        // the player is offline or in another world, or if the site is complete.
        BuildSite site = sites.get(job.siteId).orElse(null);
        Blueprint bp = site == null ? null : site.blueprint();
        SiteProgress prog = site == null ? null : site.progress();
        if (site == null || bp == null || prog == null) {
            finish(job, "Auto-Build gestoppt: Baustelle nicht geladen.");
            return;
        }
        PlayerRef player = Universe.get().getPlayer(job.player);
        World playerWorld = WorldThread.worldOf(player);
        if (player == null || playerWorld == null || !playerWorld.getName().equals(site.world)) {
            // Nur bauen, solange der Spieler in der Welt der Baustelle ist.
            finish(job, "Auto-Build gestoppt: Du hast die Welt der Baustelle verlassen.");
            return;
        }
        if (prog.isComplete()) {
            finish(job, "Auto-Build fertig: " + job.placed.size() + " Blöcke gesetzt.");
            return;
        }
        Ref<EntityStore> ref = player.getReference();
        Store<EntityStore> store = ref == null ? null : ref.getStore();
        // A missing or foreign entity reference only skips this tick; the session keeps running
        // and tries again on the next one.
        if (ref == null || !ref.isValid() || store != world.getEntityStore().getStore()) return;
        // Inventar nur holen, wenn es als Quelle erlaubt ist.
        CombinedItemContainer inv = !job.free && job.inventory
                ? InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_FIRST) : null;
        int placed = 0;
        int checked = 0;
        int[] range = site.visibleLayers();
        if (range[0] > range[1]) return; // nichts sichtbar
        // layerStart and layerEnd turn the visible layer range into blueprint indices, and to is
        // used as an exclusive end.
        int from = bp.layerStart(range[0]);
        int to = bp.layerEnd(range[1]);
        if (to <= from) return;
        // A cursor outside the range, such as the initial -1 or after the visible layers changed,
        // restarts the sweep at from with fresh counters.
        if (job.cursor < from || job.cursor >= to) {
            job.cursor = from;
            job.sweepPlaced = 0;
            job.sweepChecked = 0;
        }
        // The loop stops at the placement budget or after 4096 checked indices, whichever comes
        // first. A long run of finished blocks is therefore walked over several ticks: 10000
        // indices with none missing take three ticks for one sweep.
        while (placed < budget && checked < MAX_CHECKS_PER_TICK) {
            int i = job.cursor++;
            checked++;
            job.sweepChecked++;
            // Only indices that the progress marks as MISSING are considered.
            if (prog.get(i) == SiteProgress.Verdict.MISSING) {
                int x = site.originX + bp.x(i);
                int y = site.originY + bp.y(i);
                int z = site.originZ + bp.z(i);
                // Nur wirklich leere Stellen besetzen.
                long current = BlockProbe.read(world, x, y, z);
                // Occupied positions are left alone, even when they hold a different block than
                // planned.
                if (current == 0) {
                    String item = BlockMatch.itemId(bp.blockId(i));
                    // Im Gratis-Modus wird kein Material entnommen.
                    if (!job.free && !take(world, store, ref, inv, job, item)) {
                        // A null item id cannot be paid for and is not listed as missing.
                        if (item != null) {
                            synchronized (job) {
                                job.missing.merge(item, 1, Integer::sum);
                            }
                        }
                    } else {
                        place(world, x, y, z, bp.blockId(i), bp.rotation(i));
                        synchronized (job) {
                            // In free mode itemId is stored as null, so undo removes the block
                            // without refunding anything.
                            job.placed.add(new Placed(x, y, z, bp.blockId(i), job.free ? null : item));
                            // A successful placement removes the item from missing, even if other
                            // positions still lack it.
                            job.missing.remove(item);
                        }
                        // Fortschritt der Baustelle sofort aktualisieren.
                        sites.onBlockChanged(world, x, y, z);
                        placed++;
                        job.sweepPlaced++;
                        // Any placement resets waiting, so a later empty sweep starts a new
                        // timeout window.
                        job.waiting = false;
                    }
                }
            }
            // When the cursor reaches to, the sweep is over.
            if (job.cursor < to) continue;
            // Ende des Bereichs erreicht: der nächste Durchlauf beginnt von vorn.
            boolean nothing = job.sweepPlaced == 0;
            job.cursor = from;
            job.sweepPlaced = 0;
            job.sweepChecked = 0;
            // A sweep that placed something clears missing and starts the next sweep at once,
            // within what is left of this tick's budget.
            if (!nothing) {
                synchronized (job) {
                    job.missing.clear();
                }
                continue;
            }
            // Ein ganzer Durchlauf ohne Setzen: auf Material warten.
            if (!job.waiting) {
                // On the first empty sweep the wait starts now, and the player is told once unless
                // the session is free.
                job.waiting = true;
                job.waitingSince = System.currentTimeMillis();
                if (!job.free) {
                    tell(job.player, "Auto-Build wartet auf Material – siehe Baustellen bzw. Materialien.",
                            "#E8A93B");
                }
            } else if (System.currentTimeMillis() - job.waitingSince > WAIT_TIMEOUT_MS) {
                // The session ends after more than 600000 ms of empty sweeps. missing is not
                // cleared between empty sweeps, so its counts keep growing while the job waits.
                finish(job, "Auto-Build gestoppt: seit 10 Minuten fehlt Material.");
            }
            // An empty sweep stops this step; the next tick begins a new sweep at from.
            break;
        }
    }

    private void finish(Job job, String message) {
        // Returns early if the session was already removed, so a job ended by end or forget gets
        // no second message and no second history entry.
        if (jobs.remove(job.siteId) == null) return;
        if (!job.placed.isEmpty()) history.put(job.siteId, job);
        tell(job.player, message, "#6fcf8a");
    }

    // ---------------------------------------------------------- Materialquellen

    /** Entnimmt ein Item — Vorrat zuerst, dann persönliches Inventar, zuletzt Truhen. */
    private boolean take(World world, Store<EntityStore> store, Ref<EntityStore> ref,
                         CombinedItemContainer inv, Job job, String item) {
        // A null item can never be taken. Sources are tried in order (deposit, inventory, chests),
        // and the first one that yields an item wins.
        if (item == null) return false;
        if (job.deposit) {
            BuildSite s = sites.get(job.siteId).orElse(null);
            if (s != null && s.deposit().take(item)) return true;
        }
        ItemStack one = new ItemStack(item, 1);
        if (job.inventory && inv != null && removeOne(inv, one)) return true;
        // The server setting is checked again here, so switching chests off stops chest use in
        // sessions that are already running.
        if (!job.chests || !settings.get().autoBuildChests) return false;
        long now = System.currentTimeMillis();
        // Containers that appear or empty between scans are noticed only at the next rescan, at
        // most 5000 ms later.
        if (now - job.chestScannedAt > CHEST_RESCAN_MS) {
            job.chestCache = scanChests(world, store, ref, settings.get().chestRadius);
            job.chestScannedAt = now;
        }
        for (ItemContainer chest : job.chestCache) {
            if (removeOne(chest, one)) return true;
        }
        return false;
    }

    /**
     * A RuntimeException from the container counts as failure, so one broken container cannot
     * abort the step.
     */
    private static boolean removeOne(ItemContainer container, ItemStack one) {
        try {
            ItemStackTransaction t = container.removeItemStack(one, true, true);
            return t != null && t.succeeded();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Alle Item-Container im Umkreis um den Spieler. Befragt werden nur
     *  Spalten, die geladen sind. */
    private static List<ItemContainer> scanChests(World world, Store<EntityStore> store,
                                                  Ref<EntityStore> ref, int radius) {
        // Without a transform the player has no position, and no containers are returned.
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        if (t == null) return List.of();
        Vector3d pos = t.getPosition();
        int px = (int) Math.floor(pos.x);
        int py = (int) Math.floor(pos.y);
        int pz = (int) Math.floor(pos.z);
        ChunkStore chunkStore = world.getChunkStore();
        Store<ChunkStore> cs = chunkStore.getStore();
        List<ItemContainer> out = new ArrayList<>();
        // The scan covers a cube around the floored player position. Radius 8 gives 17 × 17
        // columns with up to 17 heights each, which is 4913 block lookups.
        for (int x = px - radius; x <= px + radius; x++) {
            for (int z = pz - radius; z <= pz + radius; z++) {
                if (!BlockProbe.isLoaded(world, x, z)) continue;
                // Heights are clamped to the range 0 to 319.
                for (int y = Math.max(0, py - radius); y <= Math.min(319, py + radius); y++) {
                    try {
                        Ref<ChunkStore> section = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
                        if (section == null || !section.isValid()) continue;
                        BlockComponentSection bcs = cs.getComponent(section,
                                BlockComponentSection.getComponentType());
                        if (bcs == null) continue;
                        Ref<ChunkStore> block = bcs.getBlockReference(
                                ChunkUtil.indexBlock(x & 31, y & 31, z & 31));
                        if (block == null || !block.isValid()) continue;
                        ItemContainerBlock c = cs.getComponent(block,
                                ItemContainerBlock.getComponentType());
                        if (c == null) continue;
                        SimpleItemContainer items = c.getItemContainer();
                        // Every block with an item container component counts, not only chests.
                        if (items != null) out.add(items);
                    } catch (RuntimeException e) {
                        // Fehler beim Lesen einzelner Blöcke werden übersprungen.
                    }
                }
            }
        }
        return out;
    }

    // --------------------------------------------------------------- Baugeometrie

    /** Setzt einen einzelnen Block über eine BlockSelection. */
    private static void place(World world, int x, int y, int z, int blockId, int rotation) {
        // Places a one-block selection at the local origin onto the absolute position; undo calls
        // this with block id 0 and rotation 0.
        BlockSelection sel = new BlockSelection();
        sel.addBlockAtLocalPos(0, 0, 0, blockId, rotation, 0, 0);
        sel.placeNoReturn(world, new Vector3i(x, y, z), null);
    }

    // ------------------------------------------------------------------ Rückgängig

    /**
     * Macht genau das rückgängig, was der letzte Auto-Bau gesetzt hat; Blöcke,
     * die inzwischen ersetzt wurden, bleiben stehen. Material, das beim Setzen
     * entnommen wurde, bekommt der Spieler ins Inventar zurück.
     *
     * @return null, falls es nichts zurückzunehmen gab, sonst eine Meldung
     */
    public String undo(String siteId, PlayerRef player) {
        // A running session is ended first, so its placements move to history and are undone too.
        if (jobs.containsKey(siteId)) end(siteId);
        Job last = history.remove(siteId);
        if (last == null) return null;
        BuildSite site = sites.get(siteId).orElse(null);
        World world = site == null ? null : WorldThread.worldByName(site.world);
        if (world == null) {
            // The record is put back so undo can be tried again once the world is loaded.
            history.put(siteId, last);
            return "Die Welt der Baustelle ist nicht geladen.";
        }
        List<Placed> placed;
        synchronized (last) {
            // The list is copied under the lock before the world thread takes over.
            placed = List.copyOf(last.placed);
        }
        // The work runs later on the world thread. The returned text only says that undo was
        // queued, and the result reaches the player as a message.
        boolean queued = WorldThread.run(world, "Auto-Build rückgängig", () -> {
            int removed = 0;
            int refunded = 0;
            int lost = 0;
            Ref<EntityStore> ref = player.getReference();
            // Without a valid reference in this world's entity store, inv stays null and every
            // refund counts as lost.
            CombinedItemContainer inv = ref == null || !ref.isValid()
                    || ref.getStore() != world.getEntityStore().getStore()
                    ? null : InventoryComponent.getCombined(ref.getStore(), ref, InventoryComponent.HOTBAR_FIRST);
            // Rückwärts: das zuletzt Gesetzte fällt zuerst heraus.
            for (int k = placed.size() - 1; k >= 0; k--) {
                Placed p = placed.get(k);
                // Nur entfernen, wenn dort noch derselbe Block steht.
                long read = BlockProbe.read(world, p.x, p.y, p.z);
                // A read of UNLOADED is skipped as well, so that position keeps its block.
                if (read == BlockProbe.UNLOADED || BlockProbe.blockId(read) != p.blockId) continue;
                place(world, p.x, p.y, p.z, 0, 0);
                sites.onBlockChanged(world, p.x, p.y, p.z);
                removed++;
                // Blocks placed in free mode have no itemId and are removed without a refund.
                if (p.itemId != null) {
                    if (inv == null) {
                        lost++;
                        continue;
                    }
                    ItemStackTransaction t = inv.addItemStack(new ItemStack(p.itemId, 1));
                    ItemStack rest = t == null ? null : t.getRemainder();
                    // A non-empty remainder means the item did not fit. It is counted as lost and
                    // is not put anywhere else.
                    if (rest != null && !rest.isEmpty()) {
                        lost++;
                    } else {
                        refunded++;
                    }
                }
            }
            // Zero counts are left out of the message, so 3 removed and 2 refunded produce no lost
            // part.
            String msg = "Rückgängig: " + removed + " Blöcke entfernt"
                    + (refunded > 0 ? ", " + refunded + " Items zurück ins Inventar" : "")
                    + (lost > 0 ? ", " + lost + " Items passten nicht mehr ins Inventar" : "") + ".";
            player.sendMessage(Message.raw(msg).color("#6fcf8a"));
        });
        if (!queued) {
            // The world refused the task, so the record is put back as above.
            history.put(siteId, last);
            return "Die Welt der Baustelle ist nicht geladen.";
        }
        return "Rückgängig wird ausgeführt …";
    }

    /**
     * Players who are offline are skipped, so their messages are dropped.
     */
    private static void tell(UUID player, String text, String color) {
        PlayerRef p = Universe.get().getPlayer(player);
        if (p != null) {
            p.sendMessage(Message.raw(text).color(color));
        }
    }
}
