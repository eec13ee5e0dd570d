/*
 * The blueprint's order and lookups: blocks are sorted into contiguous y layers (z, then x within
 * a layer), a y without blocks is an empty layer, layers outside the plan are empty ranges, and
 * positions, negative ones included, find their index.
 */
package de.ralradex.prefabbuilder.core.blueprint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class BlueprintTest {

    @Test
    void layersAreContiguousRunsOfY() {
        // ids tell the input position; y -1, 1, 1, 3 leave layers 1 and 3 empty.
        Blueprint bp = new Blueprint(new int[] {4, 2, 1, 0, 1}, new int[] {3, 1, 1, -1, 1},
                new int[] {0, 0, 0, 0, -1}, new int[] {10, 11, 12, 13, 14}, new int[] {0, 1, 2, 3, 0});
        assertArrayEquals(new int[] {13, 14, 12, 11, 10},
                IntStream.range(0, bp.size()).map(bp::blockId).toArray());
        assertEquals(5, bp.layerCount());
        assertArrayEquals(new int[] {0, 1, 1, 4, 4, 5},
                IntStream.rangeClosed(0, 5).map(bp::layerStart).toArray());
        assertEquals(1, bp.layerEnd(0));
        assertEquals(4, bp.layerEnd(2));
        assertEquals(2, bp.layerOf(2));
        assertEquals(4, bp.layerOf(4));
        assertEquals(0, bp.layerEnd(-3) - bp.layerStart(-3));
        assertEquals(0, bp.layerEnd(7) - bp.layerStart(7));
    }

    @Test
    void positionsAndBounds() {
        Blueprint bp = new Blueprint(new int[] {-1, 2}, new int[] {0, 5}, new int[] {-7, 3},
                new int[] {1, 2}, new int[] {0, 0});
        assertEquals(0, bp.indexAt(-1, 0, -7));
        assertEquals(1, bp.indexAt(2, 5, 3));
        assertEquals(-1, bp.indexAt(-1, 0, 7));
        assertArrayEquals(new int[] {-1, 0, -7, 4, 6, 11},
                new int[] {bp.minX(), bp.minY(), bp.minZ(), bp.sizeX(), bp.sizeY(), bp.sizeZ()});

        Blueprint empty = new Blueprint(new int[0], new int[0], new int[0], new int[0], new int[0]);
        assertEquals(0, empty.layerCount());
        assertArrayEquals(new int[] {0, 0, 0}, new int[] {empty.minY(), empty.sizeX(), empty.layerEnd(0)});
    }
}
