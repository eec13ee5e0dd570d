/*
 * Builds and owns the core engine: settings, player prefs, build sites, hologram, preview and
 * marker renderers, the auto-builder, the completion flight and snap placement. All of them share
 * one ScheduledExecutorService. Components read settings through the this::settings supplier and
 * never from a copy, so updateSettings takes effect everywhere without rebuilding anything. The
 * caller must run register during entity registration, then start, then stop. stop halts the
 * components and then the executor. The inner Feedback listener turns SiteManager events into chat
 * messages, ghost refreshes and completion flights for the site owner.
 */
package de.ralradex.prefabbuilder.core;

import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.build.AutoBuilder;
import de.ralradex.prefabbuilder.core.camera.CompletionFlight;
import de.ralradex.prefabbuilder.core.feedback.SuggestionService;
import de.ralradex.prefabbuilder.core.holo.GhostOwner;
import de.ralradex.prefabbuilder.core.holo.GhostRenderer;
import de.ralradex.prefabbuilder.core.holo.GhostSystems;
import de.ralradex.prefabbuilder.core.holo.MarkerRenderer;
import de.ralradex.prefabbuilder.core.holo.NativePreviewRenderer;
import de.ralradex.prefabbuilder.core.news.NewsService;
import de.ralradex.prefabbuilder.core.prefs.JsonFile;
import de.ralradex.prefabbuilder.core.prefs.PlayerPrefs;
import de.ralradex.prefabbuilder.core.prefs.PrefsStore;
import de.ralradex.prefabbuilder.core.site.BlockChangeSystems;
import de.ralradex.prefabbuilder.core.site.BuildSite;
import de.ralradex.prefabbuilder.core.site.SiteManager;
import de.ralradex.prefabbuilder.core.site.SiteStore;
import de.ralradex.prefabbuilder.core.site.SnapPlacer;
import de.ralradex.prefabbuilder.core.world.WorldThread;
import de.ralradex.prefabbuilder.prefab.model.PrefabDefinition;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Composition root of the core engine. The prefab registry plugs in through
 * a lookup function.
 */
public final class CoreServices {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * This is shared by every component built below, so shutting it down in stop ends all of their
     * scheduled work.
     */
    private final ScheduledExecutorService executor;
    private final Path settingsFile;
    /**
     * The field is volatile and is always replaced whole, so a reader through settings() sees
     * either the old object or the new one and never a mix.
     */
    private volatile CoreSettings settings;
    private final PrefsStore prefs;
    private final SiteManager sites;
    private final GhostRenderer ghosts;
    private final NativePreviewRenderer nativePreview;
    private final CompletionFlight flight;
    private final MarkerRenderer markers;
    private final AutoBuilder autoBuilder;
    private final NewsService news = new NewsService();
    private final SuggestionService suggestions = new SuggestionService();
    private final SnapPlacer snap;

    public CoreServices(Path dataDir,
                        Function<String, PrefabDefinition> prefabLookup,
                        ScheduledExecutorService executor) {
        this.executor = executor;
        settingsFile = dataDir.resolve("settings.json");
        // Read and clamped before any component is built, so the first settings() call from a
        // component already sees sanitized values.
        settings = JsonFile
                .read(settingsFile, CoreSettings.class, new CoreSettings())
                .sanitize();
        prefs = new PrefsStore(dataDir, executor);
        sites = new SiteManager(new SiteStore(dataDir), prefabLookup, this::settings, executor);
        ghosts = new GhostRenderer(sites, this::settings, executor);
        nativePreview = new NativePreviewRenderer(sites, this::settings, executor);
        // Marker und Umrandung richten sich nach den Prefs des jeweiligen Spielers.
        markers = new MarkerRenderer(
                sites, this::settings,
                uuid -> {
                    // The owner's prefs are looked up on every call, so a change to markers or
                    // outline applies on the next render without rebuilding the renderer.
                    PlayerPrefs p = prefs.get(uuid);
                    return new MarkerRenderer.Prefs(p.markers, p.outline);
                },
                executor);
        // The per-player completionFlight pref is likewise read each time a flight is considered.
        flight = new CompletionFlight(executor, id -> prefs.get(id).completionFlight);
        autoBuilder = new AutoBuilder(sites, this::settings, executor);

        snap = new SnapPlacer(sites, prefs);

        // Registered last, because Feedback uses flight, ghosts and autoBuilder, which must
        // already be assigned.
        sites.addListener(new Feedback());
    }

    public CoreSettings settings() {
        return settings;
    }

    public void updateSettings(CoreSettings newSettings) {
        // sanitize clamps the passed object in place and returns it, so the caller's instance
        // becomes the live settings.
        settings = newSettings.sanitize();
        var snapshot = settings;
        // The file write runs on the executor with the object that was just installed, keeping the
        // disk I/O off the calling thread.
        executor.execute(() -> JsonFile.write(settingsFile, snapshot));
    }

    public PrefsStore prefs() {
        return prefs;
    }

    /** Executor used for plugin background work. */
    public Executor executor() {
        return executor;
    }

    public SiteManager sites() {
        return sites;
    }

    public SnapPlacer snap() {
        return snap;
    }

    // --- Einrasten in der Luft -------------------------------------------
    //
    // Zwei Arten kommen herein: Mittelklick (Block aus dem Hologramm wählen)
    // und Rechtsklick ins Leere mit einem Baublock in der Hand (Block dort
    // einrasten). Beide werden auf dem Welt-Thread an den SnapPlacer gegeben.

    /** Nur die ersten zehn Mittelklicks werden protokolliert. */
    private final AtomicInteger pickProbe = new AtomicInteger(10);

    /** Sammelpunkt für Welt-Interaktionen, die der AirClickWatcher meldet. */
    public void onInteraction(PlayerRef player,
                              InteractionType type, String itemId,
                              BlockPosition target) {

        boolean pick = type == InteractionType.Pick;
        // Erstes notwendiges Signal: ist der Klick bis hierher gekommen?
        if (pick && pickProbe.getAndDecrement() > 0) {
            // pickProbe starts at 10, and getAndDecrement returns 10 down to 1 for the first ten
            // pick clicks, so only those are logged; later calls see 0 or less.
            LOGGER.atInfo().log("Einrasten-Test: mittlere Maustaste (Ziel %s)",
                    target == null ? "keins" : target.x + " " + target.y + " " + target.z);
        }

        // A right-click only counts when it hit no block (target is null) and the held item is an
        // asset with a block type. Pick clicks skip this filter and may carry a null target.
        if (!pick) {
            // Nur Rechtsklicks ins Leere mit einem Baublock in der Hand.
            if (target != null || itemId == null) return;
            Item item = Item.getAssetMap().getAsset(itemId);
            if (item == null || !item.hasBlockType()) return;
        }

        // The world is resolved on the calling thread, while the snap work itself runs inside
        // WorldThread.run for that world.
        World world = WorldThread.worldOf(player);
        WorldThread.run(world, pick ? "Block aus Hologramm wählen" : "Einrasten in der Luft", () -> {
            Ref<EntityStore> ref = player.getReference();
            // The reference is checked when the task runs, not when it is queued, so a player who
            // has become invalid by then is skipped.
            if (ref == null || !ref.isValid()) return;
            if (pick) snap.pick(world, ref.getStore(), ref, player, target);
            else snap.placeInAir(world, ref.getStore(), ref, player, itemId);
        });
    }


    public GhostRenderer ghosts() {
        return ghosts;
    }

    public AutoBuilder autoBuilder() {
        return autoBuilder;
    }

    public NewsService news() {
        return news;
    }

    public SuggestionService suggestions() {
        return suggestions;
    }

    /** Registers the entity components and systems. */
    public void register(ComponentRegistryProxy<EntityStore> entities) {
        // The GhostOwner component type is set before the ghost systems are registered. The plugin
        // calls this from setup, before start.
        GhostOwner.setComponentType(entities.registerComponent(GhostOwner.class, GhostOwner::new));
        entities.registerSystem(new GhostSystems.Cleanup());
        entities.registerSystem(new GhostSystems.OwnerVisibility());
        // Place receives the SnapPlacer as well as the sites, while Break needs only the sites.
        entities.registerSystem(new BlockChangeSystems.Place(sites, snap));
        entities.registerSystem(new BlockChangeSystems.Break(sites));
    }

    public void start() {
        // SiteManager starts before the renderers and the auto-builder that read from it.
        sites.start();
        ghosts.start();
        nativePreview.start();
        markers.start();
        autoBuilder.start();
        // News sofort holen und danach regelmäßig neu abrufen.
        scheduleNewsRefresh(0);
    }

    /** Plant den nächsten News-Abruf; den Abstand danach bestimmt der NewsService. */
    private void scheduleNewsRefresh(long delayMinutes) {
        try {
            // Each run schedules its own successor using news.nextDelayMinutes(), and a failed
            // refresh still reaches that call, so the chain continues. The first call uses a delay
            // of 0. Once the PluginScheduler is shut down, schedule throws
            // RejectedExecutionException, which is caught here, and the chain stops.
            executor.schedule(() -> {
                try { news.refresh(); } catch (RuntimeException ignored) { /* Fehler beim Abruf ignorieren */ }
                scheduleNewsRefresh(news.nextDelayMinutes());
            }, delayMinutes, TimeUnit.MINUTES);
        } catch (RejectedExecutionException ignored) {
            // Zeitplaner wurde geschlossen – die Nachrichten enden hier.
        }
    }

    /** Stops recurring work and waits briefly for scheduled tasks to finish. */
    public void stop() {
        // Components stop first and SiteManager after them, and only then the shared executor.
        autoBuilder.stop();
        markers.stop();
        ghosts.stop();
        nativePreview.stop();
        sites.stop();
        // With PluginScheduler, shutdown cancels the periodic tasks, awaitTermination waits up to
        // 5 s for pending one-shot tasks, and shutdownNow cancels whatever is left with
        // interruption.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag after falling back to shutdownNow, so callers up the
            // stack still see the interruption.
            Thread.currentThread().interrupt();
        }
        LOGGER.atInfo().log("PrefabBuilder-Kern gestoppt");
    }

    private final class Feedback implements SiteManager.Listener {
        @Override public void layerCompleted(BuildSite site, int nextLayer, int layerCount) {
            // nextLayer is zero-based. For example, nextLayer 2 with layerCount 5 prints "Schicht
            // 3 / 5".
            tell(site, Message.raw("Schicht fertig! Weiter mit Schicht " + (nextLayer + 1) + " / "
                    + layerCount + ".").color("#7CFC9A"));
        }

        @Override public void siteCompleted(BuildSite site) {
            tell(site, Message.raw("Baustelle \"" + site.prefabName + "\" ist zu 100 % fertig!")
                    .color("#FFD24A"));
            // The completion flight is started after the message is sent.
            flight.siteCompleted(site);
        }

        @Override public void siteChanged(BuildSite site) {
            refresh(site.owner);
        }

        @Override public void siteRemoved(BuildSite site) {
            // The auto-builder's state for the site is dropped before the owner's ghosts are
            // refreshed through siteChanged.
            autoBuilder.forget(site.id);
            siteChanged(site);
        }

        private void refresh(UUID owner) {
            PlayerRef owning = Universe.get().getPlayer(owner);
            // Offline owners get no refresh and no message, because getPlayer returns null for
            // them.
            if (owning != null) {
                ghosts.refresh(owning);
            }
        }

        private void tell(BuildSite site, Message message) {
            PlayerRef owner = Universe.get().getPlayer(site.owner);
            if (owner != null) {
                owner.sendMessage(message);
            }
        }
    }
}
