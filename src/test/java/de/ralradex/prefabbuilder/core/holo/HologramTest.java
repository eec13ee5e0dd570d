/*
 * The hologram through the plugin's start: the positioning preview of a site being placed, ghost
 * blocks at the missing cells once the position is confirmed, both seen by the owner only, red
 * markers on wrong blocks and the outline of the nearest site; the layer mode narrows the ghosts.
 */
package de.ralradex.prefabbuilder.core.holo;

import static de.ralradex.prefabbuilder.core.site.SiteTestHost.WALL;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.act;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.await;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.confirm;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.freshPlan;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.placeUnconfirmed;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.player.DisplayDebug;
import com.hypixel.hytale.server.core.entity.entities.BlockEntity;
import com.hypixel.hytale.server.core.modules.entity.component.PrefabPreview;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Each test writes the wall plan, starts a Host with the owner and a second player online, and
 * places the site unconfirmed in front of the owner.
 */
class HologramTest {

    private Host host;
    private PlayerRef owner;
    /**
     * o is the site's first ground cell; cells builds the expected ghost names from it.
     */
    private int[] o;

    /** A 2 × 2 wall, two stone below two planks, placed in front of "Holo" (with "Onlooker" online). */
    @BeforeEach
    void placeSite() throws Exception {
        freshPlan("holo_wall", WALL);
        host = new Host();
        owner = host.join("Holo");
        host.join("Onlooker");
        o = placeUnconfirmed(host, owner, "holo_wall");
    }

    @AfterEach
    void quit() {
        host.quit();
    }

    @Test
    void previewThenGhostsAndMarkersForTheOwnerOnly() throws Exception {
        // A single preview holding all four blocks is seen by the owner alone, not by the
        // Onlooker.
        await(() -> previews().equals(Map.of(4, Set.of("Holo"))));
        assertTrue(ghosts().isEmpty(), "no ghost blocks while the site is still being positioned");

        confirm(host, owner);
        // Once confirmed, the preview is gone and every cell of both layers carries a ghost.
        await(() -> previews().isEmpty() && ghosts().keySet().equals(cells(0, 1)));
        assertTrue(ghosts().values().stream().allMatch(Set.of("Holo")::equals), "only the owner sees ghosts");

        host.give(owner, "Soil_Dirt", 1);
        host.place(owner, o[0], o[1], o[2], "Soil_Dirt");
        // mark is the owner's packet count after placing the dirt, so shapes looks only at packets
        // sent from here on.
        int mark = owner.getPacketHandler().size();
        // The wait needs a solid marker (flag 2) on the dirt's cell and at least one outline (flag
        // 4).
        await(() -> shapes(owner, mark, 2).contains(center(o[0], o[1], o[2])) && !shapes(owner, mark, 4).isEmpty());
        Set<String> rest = cells(0, 1);
        rest.remove(o[0] + " " + o[1] + " " + o[2] + " Rock_Stone");
        assertEquals(rest, ghosts().keySet(), "the wrong block's cell has no ghost any more");
        // The Onlooker is checked from packet 0, so no marker or outline was ever sent to that
        // player.
        assertTrue(shapes(host.player("Onlooker"), 0, 2).isEmpty() && shapes(host.player("Onlooker"), 0, 4).isEmpty());
    }

    @Test
    void layerModeShowsTheCurrentLayerAndOptionallyThoseBelow() throws Exception {
        confirm(host, owner);
        await(() -> ghosts().keySet().equals(cells(0, 1)));
        act(host, owner, "mode", Map.of("@Choice", "LAYER"),
                () -> text(host, owner, "#SiteMode.Value").equals("LAYER"));
        // In layer mode only the current layer, starting at layer 0, keeps its ghosts.
        await(() -> ghosts().keySet().equals(cells(0)));
        // The label is one-based: layer index 1 is shown as 2 of 2.
        act(host, owner, "layer:1", Map.of(), () -> text(host, owner, "#LayerValue.Text").contains("2 / 2"));
        await(() -> ghosts().keySet().equals(cells(1)));
        String below = text(host, owner, "#SiteBelow.Text");
        // The toggle is confirmed only by a change in the button text, since the label's wording
        // is not known in advance.
        act(host, owner, "below", Map.of(), () -> !text(host, owner, "#SiteBelow.Text").equals(below));
        // With the layers below shown, layer 0's ghosts return next to layer 1's.
        await(() -> ghosts().keySet().equals(cells(0, 1)));
    }

    /** The ghost blocks of the world as "x y z Block" → names of the players who see them. */
    private Map<String, Set<String>> ghosts() {
        return seen(BlockEntity.getComponentType(), (st, r) -> {
            Vector3d at = st.getComponent(r, TransformComponent.getComponentType()).getPosition();
            // Flooring turns the entity's position into its block cell. For example, 5.5 becomes
            // 5, and -0.5 becomes -1.
            return (int) Math.floor(at.x) + " " + (int) Math.floor(at.y) + " " + (int) Math.floor(at.z) + " "
                    + st.getComponent(r, BlockEntity.getComponentType()).getBlockTypeId();
        });
    }

    /** The positioning previews as block count → names of the players who see them. */
    private Map<Integer, Set<String>> previews() {
        return seen(PrefabPreview.getComponentType(),
                (st, r) -> st.getComponent(r, PrefabPreview.getComponentType()).getBlocks().length);
    }

    /**
     * This runs on the world thread. For every entity that has the component, it adds the entity's
     * viewers under its key, so entities with the same key merge. TreeSet values compare by
     * content, whatever the order of viewers.
     */
    private <K> Map<K, Set<String>> seen(ComponentType<EntityStore, ?> type,
                                         BiFunction<Store<EntityStore>, Ref<EntityStore>, K> key) {
        World w = host.world();
        return w.callAndWait(() -> {
            Store<EntityStore> st = w.getEntityStore().getStore();
            Map<K, Set<String>> out = new HashMap<>();
            for (Ref<EntityStore> r : st.getEntities()) {
                if (st.getComponent(r, type) == null) continue;
                out.computeIfAbsent(key.apply(st, r), k -> new TreeSet<>()).addAll(w.getEntityStore().getViewers(r)
                        .stream().map(PlayerRef::getUsername).toList());
            }
            return out;
        });
    }

    /** The cells of the given plan layers, as {@link #ghosts()} names them. */
    private Set<String> cells(int... layers) {
        Set<String> out = new LinkedHashSet<>();
        for (int y : layers) {
            for (int x = 0; x < 2; x++) {
                // Layer 0 is stone and layer 1 is planks. The z stays fixed because the wall is
                // one block deep.
                out.add((o[0] + x) + " " + (o[1] + y) + " " + o[2] + " " + (y == 0 ? "Rock_Stone" : "Wood_Oak_Planks"));
            }
        }
        return out;
    }

    /** Centres of the debug shapes with these flags (2 solid marker, 4 edge outline) sent since {@code from}. */
    private static List<String> shapes(PlayerRef p, int from, int flags) {
        // The position is read from matrix entries 12 to 14. Subtracting 0.5 and rounding maps a
        // centre such as 7.5 to cell 7.
        return p.getPacketHandler().getSentSince(from).stream()
                .filter(x -> x instanceof DisplayDebug d && d.flags == flags)
                .map(x -> ((DisplayDebug) x).matrix)
                .map(m -> center(m[12] - 0.5, m[13] - 0.5, m[14] - 0.5))
                .toList();
    }

    private static String center(double x, double y, double z) {
        // Rounding whole numbers leaves them unchanged, so the cells from o and the shape centres
        // compare as equal strings.
        return Math.round(x) + " " + Math.round(y) + " " + Math.round(z);
    }
}
