/*
 * The look ray of snap placing and middle-click pick: it walks cell by cell from the eye's cell,
 * stops at the first hologram cell on its way, and a limit ending on the clicked block's far face
 * (centre distance + 0.5, as SnapPlacer computes it) never reaches the cell behind that block.
 */
package de.ralradex.prefabbuilder.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VoxelRayTest {

    @Test
    void stopsAtTheFirstGhostCellOnTheWay() {
        Set<List<Integer>> ghosts = Set.of(List.of(4, 2, 1), List.of(2, 2, 0));
        List<List<Integer>> seen = new ArrayList<>();
        VoxelRay.first(0.5, 1.5, 0.5, 2, 0.5, 0.3, 6, (x, y, z) -> {
            seen.add(List.of(x, y, z));
            return ghosts.contains(List.of(x, y, z));
        });
        assertEquals(List.of(List.of(0, 1, 0), List.of(1, 1, 0), List.of(2, 1, 0), List.of(2, 2, 0)), seen);
    }

    @Test
    void neverReachesTheCellBehindTheClickedBlock() {
        // Clicked block x = 4: centre 4.0 away, so the limit is 4.5; a ghost waits at x = 5.
        List<Integer> xs = new ArrayList<>();
        boolean hit = VoxelRay.first(0.5, 0.5, 0.5, 1, 0, 0, 4.5, (x, y, z) -> {
            xs.add(x);
            return x == 5;
        });
        assertFalse(hit);
        assertEquals(List.of(0, 1, 2, 3, 4), xs);
    }
}
