/*
 * Lets a player with snap-placing enabled build onto ghost cells of their own build sites. find
 * walks the look ray cell by cell through VoxelRay.first. It returns the first cell that belongs
 * to an unhidden site in this world, sits within the visible layer range, is not yet built
 * correctly and currently reads as empty. redirect rewrites a PlaceBlockEvent's target and
 * rotation to that ghost. placeInAir places the blueprint block directly and charges one hotbar
 * item outside creative mode. pick brings the expected item into the active hotbar slot. A wrong
 * item triggers a hint, throttled per player through lastHint, and forget clears a player's entry.
 */
package de.ralradex.prefabbuilder.core.site;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.BlockSoundEvent;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocksound.config.BlockSoundSet;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import de.ralradex.prefabbuilder.core.blueprint.BlockMatch;
import de.ralradex.prefabbuilder.core.blueprint.Blueprint;
import de.ralradex.prefabbuilder.core.prefs.PrefsStore;
import de.ralradex.prefabbuilder.core.world.BlockProbe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Einrastbauen: Zielt ein Spieler auf ein Geisterfeld einer eigenen Baustelle,
 * wird der Block dort und in der Blueprint-Rotation gesetzt. Die Hand wird über
 * {@link BlockMatch#itemId(int)} gegen das erwartete Item geprüft.
 *
 * <p>{@link #redirect} biegt einen Platzierversuch aufs Geisterfeld um,
 * {@link #placeInAir} baut ohne Zielblock in die Luft aufs Geisterfeld,
 * {@link #pick} legt die passende Kachel in die Hand.
 */
public final class SnapPlacer {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Reichweite für Luftbau und Pick. */
    public static final double AIR_REACH = 6.0;

    /** Mindestabstand zwischen zwei Hinweisen je Spieler. */
    private static final long HINT_COOLDOWN_MS = 1500;

    private final SiteManager sites;
    private final PrefsStore prefs;

    /** Getroffenes Geisterfeld einer Baustelle. */
    public record Ghost(BuildSite site, int index, int x, int y, int z) {}

    /**
     * Time of each player's last hint in epoch milliseconds; an entry stays until forget is called
     * for that player.
     */
    private final Map<UUID, Long> lastHint = new ConcurrentHashMap<>();

    public SnapPlacer(SiteManager sites, PrefsStore prefs) {
        this.sites = sites;
        this.prefs = prefs;
    }

    /** Ist das Einrastbauen für diesen Spieler eingeschaltet? */
    public boolean enabled(UUID player) {
        return prefs.get(player).snapPlace;
    }

    /**
     * Erstes sichtbares, noch nicht korrekt gebautes und leeres Geisterfeld einer
     * eigenen Baustelle entlang des Blicks, oder {@code null}.
     */
    public Ghost find(World world, UUID owner, Vector3d eye, Vector3d dir, double maxDist) {
        // The eye is floored to block coordinates so the two cells the player occupies can be
        // skipped; for example, an eye at y 65.6 gives ey 65, which skips cells 65 and 64 in that
        // column.
        int ex = (int) Math.floor(eye.x);
        int ey = (int) Math.floor(eye.y);
        int ez = (int) Math.floor(eye.z);
        // A one-element array lets the lambda hand back its result, because captured locals must
        // be effectively final.
        Ghost[] found = new Ghost[1];
        // The callback returns true once a ghost is stored and false to go on to the next cell.
        VoxelRay.first(eye.x, eye.y, eye.z, dir.x, dir.y, dir.z, maxDist, (x, y, z) -> {
            // Die Zellen, in denen der Spieler selbst steht, überspringen.
            if (x == ex && z == ez && (y == ey || y == ey - 1)) return false;
            // Sites are checked in ownedBy order, so where sites overlap, the first one with a
            // ghost at this cell wins.
            for (BuildSite s : sites.ownedBy(owner)) {
                Blueprint bp = s.blueprint();
                SiteProgress p = s.progress();
                // Sites without a loaded blueprint or progress, hidden sites, and sites in a world
                // of another name are skipped.
                if (bp == null || p == null || s.hidden || !s.world.equals(world.getName())) continue;
                // A negative index means the cell lies outside this site.
                int i = s.indexAtWorld(x, y, z);
                if (i < 0) continue;
                int[] vis = s.visibleLayers();
                int layer = bp.layerOf(i);
                // vis is an inclusive range of visible layers; for example, {0, 2} accepts layers
                // 0, 1 and 2.
                if (layer < vis[0] || layer > vis[1]) continue;
                if (p.get(i) == SiteProgress.Verdict.CORRECT) continue;
                long read = BlockProbe.read(world, x, y, z);
                // A read of UNLOADED, or any non-zero block id, rules the cell out, so only
                // cells reading as block id 0 are offered.
                if (read == BlockProbe.UNLOADED || BlockProbe.blockId(read) != 0) continue;
                found[0] = new Ghost(s, i, x, y, z);
                return true;
            }
            return false;
        });
        return found[0];
    }

    /** Das Item, das dieses Geisterfeld erwartet — oder {@code null}. */
    public static String expectedItem(Ghost g) {
        // BlockMatch maps the blueprint's block id at this index to an item id. A null result
        // never equals any held item, so callers treat it as a mismatch.
        return BlockMatch.itemId(g.site().blueprint().blockId(g.index()));
    }

    /**
     * Trifft der Blick bei diesem Platzierversuch ein Geisterfeld und hält die
     * Hand die passende Kachel, wird das Ziel samt Rotation auf das Geisterfeld
     * umgebogen. Sonst gibt es einen Hinweis, und liegt das Geisterfeld vor dem
     * Ziel, wird der Versuch abgebrochen.
     */
    public boolean redirect(World world, ComponentAccessor<EntityStore> store,
                            Ref<EntityStore> ref, PlaceBlockEvent event) {
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        // Events that are already cancelled, and players with snap-placing off, are left
        // untouched.
        if (player == null || !enabled(player.getUuid()) || event.isCancelled()) return false;

        Vector3i target = event.getTargetBlock();
        ItemStack hand = event.getItemInHand();
        if (target == null || hand == null || hand.isEmpty()) return false;
        Transform look = TargetUtil.getLook(ref, store);
        if (look == null) return false;
        Vector3d eye = look.getPosition();

        // The ray reaches the centre of the clicked block plus half a block, so it finds ghosts in
        // front of the click or at it, but never behind it. For example, a centre 4.0 away gives a
        // limit of 4.5.
        double dist = new Vector3d(target.x + 0.5, target.y + 0.5, target.z + 0.5).distance(eye);
        Ghost g = find(world, player.getUuid(), eye, look.getDirection(), dist + 0.5);
        if (g == null) return false;
        // Zielt der Versuch schon mit passender Rotation aufs Geisterfeld, ist nichts umzubiegen.
        if (g.x() == target.x && g.y() == target.y && g.z() == target.z && !needsRotation(g, event)) return false;
        String expected = expectedItem(g);
        if (expected == null || !expected.equals(hand.getItemId())) {
            hint(player, g);
            // Liegt das Geisterfeld vor dem angeklickten Block, den Versuch verwerfen.
            if (g.x() != target.x || g.y() != target.y || g.z() != target.z) event.setCancelled(true);
            return false;
        }
        // The rewrite happens only when the held item matches, and true tells the caller the event
        // was redirected.
        event.setTargetBlock(new Vector3i(g.x(), g.y(), g.z()));
        // Rotation aus dem Blueprint übernehmen.
        event.setRotation(RotationTuple.get(g.site().blueprint().rotation(g.index())));
        return true;
    }

    /** Meldet der Client nicht schon die Blueprint-Rotation des Geistes? */
    private static boolean needsRotation(Ghost g, PlaceBlockEvent event) {
        RotationTuple r = event.getRotation();
        // A missing client rotation also counts as needing the blueprint rotation.
        return r == null || r.index() != g.site().blueprint().rotation(g.index());
    }

    /**
     * Baut in die Luft aufs passende Geisterfeld in Reichweite. Im Kreativmodus
     * wird nichts abgezogen, sonst ein Block aus der Hotbar. true heißt: erledigt.
     */
    public boolean placeInAir(World world, ComponentAccessor<EntityStore> store,
                              Ref<EntityStore> ref, PlayerRef player, String heldItemId) {
        if (!enabled(player.getUuid()) || heldItemId == null) return false;
        Transform look = TargetUtil.getLook(ref, store);
        if (look == null) return false;
        // No target block bounds the ray here, so the fixed AIR_REACH limit applies.
        Ghost g = find(world, player.getUuid(), look.getPosition(), look.getDirection(), AIR_REACH);
        if (g == null) return false;
        String expected = expectedItem(g);
        if (expected == null || !expected.equals(heldItemId)) {
            hint(player, g);
            return false;
        }
        Player p = store.getComponent(ref, Player.getComponentType());
        boolean creative = p != null && p.getGameMode() == GameMode.Creative;
        // Außerhalb des Kreativmodus kostet das Setzen einen Block.
        if (!creative && !takeFromHand(store, ref, heldItemId)) return false;
        Blueprint bp = g.site().blueprint();
        BlockSelection sel = new BlockSelection();
        // A one-block selection at the local origin carries the blueprint's block id and rotation,
        // and is then placed at the ghost's world position.
        sel.addBlockAtLocalPos(0, 0, 0, bp.blockId(g.index()), bp.rotation(g.index()), 0, 0);
        sel.placeNoReturn(world, new Vector3i(g.x(), g.y(), g.z()), null);
        // The site manager is told about the changed cell right after placement.
        sites.onBlockChanged(world, g.x(), g.y(), g.z());
        buildEffects(store, ref, heldItemId, bp.blockId(g.index()), g);
        return true;
    }

    /**
     * Spielt Bau-Animation und Bau-Klang ab. Fehler dabei werden nur geloggt.
     */
    private static void buildEffects(ComponentAccessor<EntityStore> store,
                                     Ref<EntityStore> ref, String itemId, int blockId, Ghost g) {
        try {
            Item item = Item.getAssetMap().getAsset(itemId);
            // The animation set comes from the held item's player animations, falling back to
            // "Block" when the item or its id is missing.
            String anims = item != null && item.getPlayerAnimationsId() != null
                    ? item.getPlayerAnimationsId() : "Block";
            AnimationUtils.playAnimation(ref, AnimationSlot.Action, anims, "Build", true, store);
        } catch (RuntimeException e) {
            // Failures here are only logged at fine level, so placement still counts as done.
            LOGGER.atFine().log("Einrasten: Animation nicht abspielbar: %s", e.getMessage());
        }
        try {
            // The lookup chain runs from block type to sound set to the Build event index. Any
            // missing link returns silently, and an index of 0 plays no sound.
            BlockType type = BlockType.getAssetMap().getAsset(blockId);
            BlockSoundSet set = type == null ? null
                    : BlockSoundSet.getAssetMap().getAsset(type.getBlockSoundSetIndex());
            if (set == null) return;
            int sound = set.getSoundEventIndices().getInt(BlockSoundEvent.Build);
            // The sound plays at the centre of the placed cell.
            if (sound != 0) SoundUtil.playSoundEvent3d(sound, SoundCategory.SFX,
                    g.x() + 0.5, g.y() + 0.5, g.z() + 0.5, store);
        } catch (RuntimeException e) {
            LOGGER.atFine().log("Einrasten: Sound nicht abspielbar: %s", e.getMessage());
        }
    }

    /**
     * Pick Block aufs Geisterfeld: wählt die passende Kachel in der Hotbar;
     * ist sie dort nicht, wird sie im Kreativmodus in den aktiven Slot gelegt,
     * sonst aus Storage oder Rucksack gegen das Hand-Item getauscht.
     * true heißt: Klick verarbeitet.
     */
    public boolean pick(World world, ComponentAccessor<EntityStore> store,
                        Ref<EntityStore> ref, PlayerRef player, BlockPosition target) {
        if (!enabled(player.getUuid())) return false;
        Transform look = TargetUtil.getLook(ref, store);
        if (look == null) return false;
        Vector3d eye = look.getPosition();
        // Höchstens Luftbau-Reichweite, bei gezieltem Block nur bis kurz dahinter.
        double max = AIR_REACH;
        if (target != null) {
            // For example, a target centre 3.2 away gives a limit of 3.7, while a target 10 away
            // keeps the limit at 6.0.
            max = Math.min(max, new Vector3d(target.x + 0.5, target.y + 0.5, target.z + 0.5).distance(eye) + 0.5);
        }
        Ghost g = find(world, player.getUuid(), eye, look.getDirection(), max);
        if (g == null) return false;
        String itemId = expectedItem(g);
        if (itemId == null) return false;

        var bar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (bar == null) return false;
        ItemContainer hotbar = bar.getInventory();
        // If the hotbar already holds the item, the first such slot becomes active and no items
        // move.
        for (short s = 0; s < hotbar.getCapacity(); s++) {
            ItemStack st = hotbar.getItemStack(s);
            if (st == null || st.isEmpty() || !itemId.equals(st.getItemId())) continue;
            bar.setActiveSlot((byte) s, ref, store);
            return true;
        }
        byte active = bar.getActiveSlot();
        // A negative active slot is treated as slot 0.
        if (active < 0) active = 0;

        Player p = store.getComponent(ref, Player.getComponentType());
        if (p != null && p.getGameMode() == GameMode.Creative) {
            // Im Kreativmodus die Kachel direkt in den aktiven Slot legen.
            hotbar.setItemStackForSlot(active, new ItemStack(itemId, 1));
            return true;
        }

        // Sonst den ersten passenden Stack aus Storage oder Rucksack gegen das Hand-Item tauschen.
        for (ItemContainer c : new ItemContainer[] {
                container(store, ref, InventoryComponent.Storage.getComponentType()),
                container(store, ref, InventoryComponent.Backpack.getComponentType())}) {
            if (c == null) continue;
            for (short s = 0; s < c.getCapacity(); s++) {
                ItemStack st = c.getItemStack(s);
                if (st == null || st.isEmpty() || !itemId.equals(st.getItemId())) continue;
                ItemStack inHand = hotbar.getItemStack(active);
                // The found stack moves whole into the active slot, and the former hand item takes
                // its place, or the slot is emptied if the hand was empty.
                hotbar.setItemStackForSlot(active, st);
                c.setItemStackForSlot(s, inHand != null && !inHand.isEmpty() ? inHand : ItemStack.EMPTY);
                return true;
            }
        }

        player.sendMessage(Message.raw("Du hast kein " + pretty(itemId) + " dabei.").color("#E8A93B"));
        // true is returned even when nothing was found, so the click counts as handled once the
        // message is sent.
        return true;
    }

    private static <T extends InventoryComponent> ItemContainer container(
            ComponentAccessor<EntityStore> store, Ref<EntityStore> ref, ComponentType<EntityStore, T> type) {
        T comp = store.getComponent(ref, type);
        // Returns null when the entity lacks that inventory component.
        return comp == null ? null : comp.getInventory();
    }

    /** Nimmt einen Block des Items aus der Hotbar. */
    private static boolean takeFromHand(ComponentAccessor<EntityStore> store,
                                        Ref<EntityStore> ref, String itemId) {
        var bar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (bar == null) return false;
        try {
            // One item of that id is removed from the hotbar container, and only a transaction
            // that reports success counts as charged.
            ItemStackTransaction t = bar.getInventory().removeItemStack(new ItemStack(itemId, 1), true, true);
            return t != null && t.succeeded();
        } catch (RuntimeException e) {
            LOGGER.atWarning().withCause(e)
                    .log("Einrasten: Block konnte nicht aus der Hand genommen werden");
            return false;
        }
    }

    private void hint(PlayerRef player, Ghost g) {
        long now = System.currentTimeMillis();
        Long last = lastHint.get(player.getUuid());
        // The cooldown is shared by redirect and placeInAir. For example, after a hint at 1000 ms,
        // a miss at 2200 is silent (1200 < 1500), while one at 2600 shows a new hint.
        if (last != null && now - last < HINT_COOLDOWN_MS) return;
        lastHint.put(player.getUuid(), now);
        String expected = expectedItem(g);
        player.sendMessage(Message.raw("Hier gehört "
                + (expected == null ? "ein anderer Block" : pretty(expected)) + " hin.").color("#E8A93B"));
    }

    private static String pretty(String itemId) {
        // Only underscores are replaced, so "a_b" becomes "a b".
        return itemId.replace('_', ' ');
    }

    public void forget(UUID player) {
        // Dropping the entry lets the player's next mismatch show a hint at once.
        lastHint.remove(player);
    }
}
