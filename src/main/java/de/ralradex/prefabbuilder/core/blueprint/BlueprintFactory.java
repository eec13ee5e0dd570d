/*
 * Turns a PrefabDefinition into either a server BlockSelection for pasting or a Blueprint for
 * comparison. Both paths resolve each placement's name to a block id and skip ids that don't
 * resolve. create also counts those, applies the mirror and then the rotation on the selection,
 * and rebases every remaining block onto the transformed anchor before the Blueprint constructor
 * sorts them into layers.
 */
package de.ralradex.prefabbuilder.core.blueprint;

import com.hypixel.hytale.math.Axis;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;

import de.ralradex.prefabbuilder.prefab.model.BlockPlacement;
import de.ralradex.prefabbuilder.prefab.model.PrefabDefinition;
import de.ralradex.prefabbuilder.prefab.util.BlockIdResolver;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Creates {@link Blueprint}s and {@link BlockSelection}s from a
 * {@link PrefabDefinition}, applying an optional mirror and a rotation in
 * quarter turns.
 *
 * <p>{@link #selection} returns the plain axis-aligned selection (identity
 * orientation).
 */
public final class BlueprintFactory {

    private BlueprintFactory() {}

    /**
     * Identity-orientation selection — the plain axis-aligned paste, identical
     * to building a {@link BlockSelection} directly from the definition.
     */
    public static BlockSelection selection(@Nonnull PrefabDefinition prefab) {
        BlockSelection selection = new BlockSelection();
        for (BlockPlacement b : prefab.getBlocks()) {
            int id = BlockIdResolver.resolveBlockId(b.getName());
            // Unresolved names (id 0 or below) are dropped here without being counted.
            if (id <= 0) {
                continue;
            }
            selection.addBlockAtLocalPos(b.getX(), b.getY(), b.getZ(),
                    id, b.getRotation(), b.getFiller(), b.getSupport());
        }
        selection.setAnchor(prefab.getAnchorX(), prefab.getAnchorY(), prefab.getAnchorZ());
        return selection;
    }

    /** Outcome of a blueprint build: the blueprint plus the unknown-block count. */
    public record Result(Blueprint blueprint, int unknownBlocks) {}

    /**
     * Extracts {@code prefab} into a Blueprint in the rotated / optionally
     * mirrored frame, with coordinates relative to the transformed anchor.
     *
     * <p>Blocks the resolver cannot name are skipped and counted; filler cells
     * and air placeholders are skipped.
     */
    public static Result create(@Nonnull PrefabDefinition prefab, int quarterTurns, boolean mirrored) {
        BlockSelection selection = new BlockSelection();
        int unknownBlocks = 0;
        for (BlockPlacement b : prefab.getBlocks()) {
            int id = BlockIdResolver.resolveBlockId(b.getName());
            // Same filter as selection, but each skip is counted into Result.unknownBlocks.
            if (id <= 0) {
                unknownBlocks++;
                continue;
            }
            selection.addBlockAtLocalPos(b.getX(), b.getY(), b.getZ(),
                    id, b.getRotation(), b.getFiller(), b.getSupport());
        }
        selection.setAnchor(prefab.getAnchorX(), prefab.getAnchorY(), prefab.getAnchorZ());

        BlockSelection transformed = selection;
        // Mirroring across X happens before the rotation, so a mirrored build is the flipped
        // prefab turned by quarterTurns.
        if (mirrored) {
            transformed = transformed.flip(Axis.X);
        }
        // floorMod keeps turns in 0..3 for any input: -1 becomes 3 and 5 becomes 1; 0 skips the
        // rotate call.
        int turns = Math.floorMod(quarterTurns, 4);
        if (turns != 0) {
            transformed = transformed.rotate(Axis.Y, turns * 90);
        }

        int n = transformed.getBlockCount();
        int[] xs = new int[n];
        int[] ys = new int[n];
        int[] zs = new int[n];
        int[] ids = new int[n];
        int[] rots = new int[n];
        // One-element array so the lambda can advance a counter while capturing only effectively
        // final locals.
        int[] count = {0};
        // Rebase onto the transformed anchor: the anchor becomes (0,0,0).
        final int ax = transformed.getAnchorX();
        final int ay = transformed.getAnchorY();
        final int az = transformed.getAnchorZ();
        // The visiting order doesn't matter, since Blueprint sorts its input.
        transformed.forEachBlock((x, y, z, holder) -> {
            // Filler cells and air are excluded, so fewer than n slots may be filled.
            if (holder.filler() != 0 || holder.blockId() == 0) {
                return;
            }
            int i = count[0]++;
            // Example: anchor (2,0,3) maps a block at (5,1,3) to (3,1,0).
            xs[i] = x - ax;
            ys[i] = y - ay;
            zs[i] = z - az;
            ids[i] = holder.blockId();
            rots[i] = holder.rotation();
        });
        int m = count[0];
        // Trim to the blocks actually collected; filler and air entries were skipped.
        return new Result(new Blueprint(Arrays.copyOf(xs, m), Arrays.copyOf(ys, m),
                Arrays.copyOf(zs, m), Arrays.copyOf(ids, m),
                Arrays.copyOf(rots, m)), unknownBlocks);
    }
}
