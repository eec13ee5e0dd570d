/*
 * When a block found in the world counts as the planned one: rotation counts only with the check
 * on and only for block types with variant rotations and no random rotation, where it is compared
 * after the type's normalisation; other ids count only when they are picked up as the same item.
 */
package de.ralradex.prefabbuilder.core.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.junit.jupiter.api.Test;

class BlockMatchTest {

    private static int id(String name) {
        int i = BlockType.getAssetMap().getIndex(name);
        assertTrue(i > 0, name);
        return i;
    }

    // Rotation indices: yaw + 4 * pitch.
    @Test
    void rotationCountsOnlyWhereTheBlockTypeHasVariants() {
        int stairs = id("Rock_Stone_Brick_Stairs"); // NESW
        assertFalse(BlockMatch.matches(stairs, 0, stairs, 1, true));
        assertTrue(BlockMatch.matches(stairs, 0, stairs, 1, false));
        assertTrue(BlockMatch.matches(stairs, 1, stairs, 1 + 4, true)); // pitch is not an NESW variant
        assertFalse(BlockMatch.matches(stairs, 0, stairs, 99, true)); // unresolvable rotation

        int stone = id("Rock_Stone");
        assertTrue(BlockMatch.matches(stone, 0, stone, 3, true));
        int leaves = id("Plant_Leaves_Oak"); // NESW but random
        assertTrue(BlockMatch.matches(leaves, 0, leaves, 2, true));

        int trunk = id("Wood_Oak_Trunk"); // UpDown
        assertTrue(BlockMatch.matches(trunk, 0, trunk, 2, true));
        assertFalse(BlockMatch.matches(trunk, 0, trunk, 4, true));
    }

    @Test
    void otherIdsMatchOnlyThroughTheSamePickupItem() {
        int dirt = id("Soil_Dirt");
        int grass = id("Soil_Grass"); // picked up as Soil_Dirt
        assertTrue(BlockMatch.matches(dirt, 0, grass, 0, true));
        assertTrue(BlockMatch.matches(grass, 0, dirt, 3, true));
        assertFalse(BlockMatch.matches(id("Rock_Stone"), 0, id("Rock_Basalt"), 0, true));
        assertFalse(BlockMatch.matches(id("Unknown"), 0, dirt, 0, true)); // no item: only itself
        assertFalse(BlockMatch.matches(0, 0, 0, 0, false)); // empty never satisfies
        assertFalse(BlockMatch.matches(dirt, 0, 0, 0, false));

        assertEquals("Soil_Dirt", BlockMatch.itemId(grass));
        assertNull(BlockMatch.itemId(0));
        assertNull(BlockMatch.itemId(100_000));
    }
}
