/*
 * Decides whether a block found in the world satisfies an expected block, using a per-id cache of
 * facts read from the block-type asset map. matches compares ids first, and only when rotation is
 * checked and differs does it consult the cached Info to see whether rotation counts and to
 * normalise both rotations. Different ids fall back to comparing pickup item ids. The cache is
 * shared and guarded by its own monitor.
 */
package de.ralradex.prefabbuilder.core.blueprint;

import com.hypixel.hytale.protocol.RandomRotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.VariantRotation;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Objects;

/**
 * Matching decisions for placed blocks. A placed block counts as correct when
 * it is the right block (id) and, for block types where rotation matters
 * ({@code VariantRotation != None} and no random rotation), the same variant
 * rotation as expected.
 *
 * <p>Blocks with different ids still match when both are picked up as the same
 * item.
 */
public final class BlockMatch {

    /**
     * Per-block-type facts: rotationMatters is false when the type has no variant rotation or has
     * a random rotation; variant is None rather than null when absent; itemId is null when there
     * is no pickup item.
     */
    private record Info(boolean rotationMatters, VariantRotation variant, String itemId) {}

    private static final Int2ObjectOpenHashMap<Info> CACHE = new Int2ObjectOpenHashMap<>();

    private BlockMatch() {}

    /**
     * Whether a placed block satisfies an expectation. Ids and rotations are
     * the server's values.
     */
    public static boolean matches(int expectedId, int expectedRot,
                                  int actualId, int actualRot, boolean checkRotation) {
        // Id 0 is empty space, which never satisfies an expectation, even an expected id of 0.
        if (actualId == 0) {
            return false; // empty
        }
        if (actualId == expectedId) {
            // With checkRotation false, rotation is never checked, so an equal id is enough.
            if (!checkRotation || expectedRot == actualRot) {
                return true;
            }
            Info info = info(expectedId);
            if (!info.rotationMatters) {
                return true; // rotation is irrelevant for this block type
            }
            try {
                // Compare the rotations after normalising them through the
                // block type's variant rotation.
                return info.variant.verify(RotationTuple.get(expectedRot)).index()
                        == info.variant.verify(RotationTuple.get(actualRot)).index();
            } catch (RuntimeException ex) {
                return false; // rotation could not be resolved
            }
        }
        // Different ids: valid only when both are pickups of the same item.
        String expectedItem = info(expectedId).itemId;
        // A null expected item never matches, so ids without a pickup item, including ids missing
        // from the asset map, match only themselves; rotation is not compared on this path.
        return expectedItem != null && Objects.equals(expectedItem, info(actualId).itemId);
    }

    /** Pickup item of a blocktype id (the item-based equivalence key), or null. */
    public static String itemId(int blockId) {
        return info(blockId).itemId;
    }

    private static Info info(int id) {
        synchronized (CACHE) {
            // The fastutil map is not thread-safe, hence the lock; compute runs once per id until
            // clearCache empties the map.
            return CACHE.computeIfAbsent(id, BlockMatch::compute);
        }
    }

    private static Info compute(int id) {
        BlockType type = BlockType.getAssetMap().getAsset(id);
        if (type == null) {
            return new Info(false, VariantRotation.None, null);
        }
        VariantRotation variant = type.getVariantRotation();
        RandomRotation random = type.getRandomRotation();
        boolean rotationMatters = variant != null
                && variant != VariantRotation.None
                && (random == null || random == RandomRotation.None);
        Item item = null;
        try {
            // A failing getItem is treated as having no pickup item, leaving itemId null.
            item = type.getItem();
        } catch (RuntimeException ignored) {
        }
        return new Info(rotationMatters, variant == null ? VariantRotation.None : variant,
                item == null ? null : item.getId());
    }

    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
