/*
 * Sends each player debug shapes instead of spawning entities: a cyan edge box around the nearest
 * build site and red solid cubes at wrongly set blocks near the player. A fixed-delay tick on the
 * executor checks the global toggles, then queues draw on each player's world thread. draw
 * combines the global settings with the player's Prefs, collects every shape in one list and
 * writes them to the player's packet handler. Nothing is kept between ticks, so every period
 * redraws everything from the current site progress.
 */
package de.ralradex.prefabbuilder.core.holo;

import com.hypixel.hytale.math.matrix.Matrix4dUtil;
import com.hypixel.hytale.protocol.DebugShape;
import com.hypixel.hytale.protocol.packets.player.DisplayDebug;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.ralradex.prefabbuilder.core.CoreSettings;
import de.ralradex.prefabbuilder.core.blueprint.Blueprint;
import de.ralradex.prefabbuilder.core.site.BuildSite;
import de.ralradex.prefabbuilder.core.site.SiteManager;
import de.ralradex.prefabbuilder.core.site.SiteProgress;
import de.ralradex.prefabbuilder.core.world.WorldThread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Two pure visual layers:
 * <ul>
 *   <li><b>Outline:</b> the bounding box of the nearest build site.</li>
 *   <li><b>Wrong blocks:</b> red markers at wrongly set blocks of the visible
 *       sites within the marker radius, capped.</li>
 * </ul>
 * No entities: debug shapes are sent every tick from the world thread.
 */
public final class MarkerRenderer {

    private static final Vector3f RED = new Vector3f(0.95f, 0.15f, 0.12f);
    private static final Vector3f CYAN = new Vector3f(0.00f, 0.84f, 0.96f);
    private static final long PERIOD_MS = 1000;
    /**
     * Passed with every shape, while the tick sends all shapes again every PERIOD_MS.
     */
    private static final float LIFETIME = 1.15f;
    private static final byte FLAG_SOLID = 2;
    private static final byte FLAG_EDGES = 4;

    /** Per-player display choice. */
    public record Prefs(boolean markers, boolean outline) {}

    private final SiteManager sites;
    private final Supplier<CoreSettings> settings;
    private final Function<UUID, Prefs> prefs;
    private final ScheduledExecutorService executor;
    private volatile ScheduledFuture<?> task;

    public MarkerRenderer(SiteManager sites, Supplier<CoreSettings> settings,
                          Function<UUID, Prefs> prefs, ScheduledExecutorService executor) {
        this.sites = sites;
        this.settings = settings;
        this.prefs = prefs;
        this.executor = executor;
    }

    public void start() {
        task = executor.scheduleWithFixedDelay(WorldThread.guarded("Markierungen", this::tick),
                1500, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        ScheduledFuture<?> t = task;
        if (t != null) t.cancel(false);
    }

    private void tick() {
        CoreSettings cfg = settings.get();
        // With both features off globally, no player is visited and nothing is queued on world
        // threads.
        if (!cfg.markersEnabled && !cfg.outlineEnabled) return;
        for (PlayerRef player : Universe.get().getPlayers()) {
            World world = WorldThread.worldOf(player);
            if (world == null) continue;
            // The result of run is ignored, so a player whose draw is not queued simply gets no
            // shapes this period.
            WorldThread.run(world, "Markierungen", () -> draw(player, world, cfg));
        }
    }

    private void draw(PlayerRef player, World world, CoreSettings cfg) {
        if (!player.isValid()) return;
        Prefs p = prefs.apply(player.getUuid());
        // A player without stored Prefs gets whatever the global settings allow.
        boolean markers = cfg.markersEnabled && (p == null || p.markers());
        boolean outline = cfg.outlineEnabled && (p == null || p.outline());
        if (!markers && !outline) return;
        Vector3d pos = player.getTransform().getPosition();
        // Both layers share this filter: not hidden, active, and in the player's current world.
        // With no such site nothing is drawn, not even the outline.
        List<BuildSite> visible = sites.accessibleBy(player.getUuid()).stream()
                .filter(s -> !s.hidden && s.isActive() && s.world.equals(world.getName()))
                .toList();
        if (visible.isEmpty()) return;
        List<DisplayDebug> packets = new ArrayList<>();
        Matrix4d m = new Matrix4d();

        if (outline) {
            // The outline takes its site from sites.nearest, with 32 as the last argument, and not
            // from the visible list.
            sites.nearest(player.getUuid(), world.getName(), pos.x, pos.y, pos.z, 32)
                    .ifPresent(s -> addOutline(packets, m, s));
        }
        if (markers) {
            // The cast before multiplying keeps the square in double; a markerRadius of 48 gives
            // 2304.
            double radiusSq = (double) cfg.markerRadius * cfg.markerRadius;
            List<Vector3d> wrong = new ArrayList<>();
            for (BuildSite s : visible) {
                Blueprint bp = s.blueprint();
                SiteProgress prog = s.progress();
                if (bp == null || prog == null) continue;
                // Cheap per-site test against the site's bounds before walking its wrong blocks;
                // each block center is then checked against the same radius again.
                if (s.distanceSqToBounds(pos.x, pos.y, pos.z) > radiusSq) continue;
                int[] range = s.visibleLayers();
                for (int i : prog.wrongIndices()) {
                    int layer = bp.layerOf(i);
                    // The layer range is inclusive at both ends, so only wrong blocks on visible
                    // layers are marked.
                    if (layer < range[0] || layer > range[1]) continue;
                    Vector3d c = new Vector3d(
                            s.originX + bp.x(i) + 0.5,
                            s.originY + bp.y(i) + 0.5,
                            s.originZ + bp.z(i) + 0.5);
                    if (c.distanceSquared(pos) <= radiusSq) wrong.add(c);
                }
            }
            // Sorted by distance so that the maxMarkers cap keeps the nearest wrong blocks.
            wrong.sort(Comparator.comparingDouble(c -> c.distanceSquared(pos)));
            int limit = Math.min(wrong.size(), cfg.maxMarkers);
            for (int k = 0; k < limit; k++) {
                Vector3d c = wrong.get(k);
                // The shared matrix is reset for every shape; a scale of 1.04 makes the cube a
                // little larger than the block it surrounds.
                m.identity().translate(c.x, c.y, c.z).scale(1.04);
                packets.add(new DisplayDebug(DebugShape.Cube, Matrix4dUtil.asFloatData(m), RED, LIFETIME,
                        FLAG_SOLID, null, 0.38f, null));
            }
        }
        // Packets are written only after the whole list has been built.
        for (DisplayDebug d : packets) player.getPacketHandler().write(d);
    }

    private static void addOutline(List<DisplayDebug> packets, Matrix4d m, BuildSite s) {
        Blueprint bp = s.blueprint();
        if (bp == null || bp.size() == 0) return;
        // The box center is the origin plus the middle of min to max+1 on each axis; minX 0 and
        // maxX 9 put it 5.0 past originX. Each size gets 0.04 of padding.
        m.identity()
                .translate(s.originX + (bp.minX() + bp.maxX() + 1) / 2.0,
                        s.originY + (bp.minY() + bp.maxY() + 1) / 2.0,
                        s.originZ + (bp.minZ() + bp.maxZ() + 1) / 2.0)
                .scale(bp.sizeX() + 0.04, bp.sizeY() + 0.04, bp.sizeZ() + 0.04);
        packets.add(new DisplayDebug(DebugShape.Cube, Matrix4dUtil.asFloatData(m), CYAN, LIFETIME,
                FLAG_EDGES, null, 0.9f, null));
    }
}
