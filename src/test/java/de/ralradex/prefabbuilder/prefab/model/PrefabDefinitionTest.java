/*
 * What a plan needs: state variants count as their base block, filler cells and air are not
 * needed, the total equals the sum of the needs, and the blocks come in layer order.
 */
package de.ralradex.prefabbuilder.prefab.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PrefabDefinitionTest {

    @Test
    void needsFoldStatesAndSkipFillerAndAir() {
        PrefabDefinition p = new PrefabDefinition("oak_hall", "oak_hall.prefab.json", 1, 0, 0, 0, List.of(
                new BlockPlacement(0, 2, 0, "Wood_Door_State_Definitions_Open", 0, 0, 0),
                new BlockPlacement(1, 1, 0, "*Wood_Door_State_Closed", 0, 0, 1),
                new BlockPlacement(2, 0, 0, "Rock_Stone", 0, 0, 2),
                new BlockPlacement(0, 0, 0, "Block_Rock_Stone", 0, 0, 3),
                new BlockPlacement(0, 1, 0, "Rock_Stone", 0, 0, 1, 4),
                new BlockPlacement(3, 0, 0, "Empty", 0, 0, 5),
                new BlockPlacement(4, 0, 0, "Block_Air", 0, 0, 6)), 0);
        assertEquals(Map.of("Wood_Door", 2, "Rock_Stone", 1, "Block_Rock_Stone", 1), p.getRequiredItems());
        assertEquals(Map.of("Wood Door", 2, "Rock Stone", 2), p.getRequiredItemsSummary());
        assertEquals(4, p.getTotalBlocks());
        assertEquals(List.of("0:0", "0:2", "0:3", "0:4", "1:0", "1:1", "2:0"),
                p.getBlocks().stream().map(b -> b.getY() + ":" + b.getX()).toList());
        assertEquals("Oak Hall", p.getDisplayName());
        assertEquals("Tall Tower", new PrefabDefinition("__tall--tower", "", 1, 0, 0, 0, List.of(), 0).getDisplayName());
    }
}
