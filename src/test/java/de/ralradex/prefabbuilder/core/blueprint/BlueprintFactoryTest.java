/*
 * Turning a plan into a blueprint: blocks are rebased so the plan's anchor is (0,0,0) in every
 * orientation, names that don't resolve are skipped and counted, filler cells are skipped, the
 * quarter turns wrap modulo 4, and a mirrored site is mirrored before it is turned.
 * Expected coordinates follow the stand-in's documented scheme: a quarter turn maps (x, z) to
 * (z, -x) and adds one to the yaw; mirroring maps x to -x and yaw to -yaw.
 */
package de.ralradex.prefabbuilder.core.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import de.ralradex.prefabbuilder.prefab.model.BlockPlacement;
import de.ralradex.prefabbuilder.prefab.model.PrefabDefinition;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class BlueprintFactoryTest {

    // Anchor (1,0,1): stone on the anchor, stairs (yaw 1) two east and one south of it.
    private static final PrefabDefinition PLAN = new PrefabDefinition("p", "p.prefab.json", 1, 1, 0, 1, List.of(
            new BlockPlacement(1, 0, 1, "Rock_Stone", 0, 0, 0),
            new BlockPlacement(3, 0, 2, "Rock_Stone_Brick_Stairs", 0, 1, 1),
            new BlockPlacement(2, 0, 1, "Rock_Stone", 0, 0, 1, 2),
            new BlockPlacement(1, 1, 1, "No_Such_Block", 0, 0, 3)), 0);

    /** Every block as "x,y,z name rotation", sorted. */
    private static TreeSet<String> blocks(int turns, boolean mirrored) {
        Blueprint bp = BlueprintFactory.create(PLAN, turns, mirrored).blueprint();
        TreeSet<String> out = new TreeSet<>();
        for (int i = 0; i < bp.size(); i++) {
            out.add(bp.x(i) + "," + bp.y(i) + "," + bp.z(i) + " "
                    + BlockType.getAssetMap().getAsset(bp.blockId(i)).getId() + " " + bp.rotation(i));
        }
        return out;
    }

    @Test
    void rebasesOnTheAnchorAndSkipsUnknownAndFiller() {
        assertEquals(new TreeSet<>(List.of("0,0,0 Rock_Stone 0", "2,0,1 Rock_Stone_Brick_Stairs 1")), blocks(0, false));
        assertEquals(1, BlueprintFactory.create(PLAN, 0, false).unknownBlocks());
    }

    @Test
    void turnsWrapAndTheMirrorComesFirst() {
        assertEquals(new TreeSet<>(List.of("0,0,0 Rock_Stone 1", "1,0,-2 Rock_Stone_Brick_Stairs 2")), blocks(1, false));
        assertEquals(blocks(1, false), blocks(5, false));
        assertEquals(blocks(3, false), blocks(-1, false));
        assertEquals(blocks(0, false), blocks(4, false));
        // Mirrored: (-2,0,1) yaw 3, then turned: (1,0,2) yaw 0; turning first would give (-1,0,-2) yaw 2.
        assertEquals(new TreeSet<>(List.of("0,0,0 Rock_Stone 1", "1,0,2 Rock_Stone_Brick_Stairs 0")), blocks(1, true));
    }
}
