/*
 * The completion flight's path: it starts on the circle on the side the player stands on (the +x
 * side when he stands over the centre), closes where it began, looks at the project centre all the
 * way, and its radius and duration stay within their bounds.
 */
package de.ralradex.prefabbuilder.core.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class OrbitPathTest {

    private static final int[] BOX = {10, 64, 20, 20, 10, 30}; // centre (20, 68, 35), radius 30

    @Test
    void circleStartsTowardThePlayerAndCloses() {
        List<OrbitPath.Point> path = OrbitPath.orbit(BOX, 20, 100);
        assertEquals(OrbitPath.SAMPLES + 1, path.size());
        OrbitPath.Point first = path.get(0);
        assertEquals(20, first.x(), 1e-9);
        assertEquals(65, first.z(), 1e-9);
        assertEquals(68 + 15.5, first.y(), 1e-9);
        assertEquals(OrbitPath.APPROACH_SECONDS, first.seconds());
        OrbitPath.Point last = path.get(OrbitPath.SAMPLES);
        assertEquals(first.x(), last.x(), 1e-9);
        assertEquals(first.z(), last.z(), 1e-9);
        for (OrbitPath.Point p : path) {
            assertEquals(List.of(20.0, 68.0, 35.0), List.of(p.lookX(), p.lookY(), p.lookZ()));
            assertEquals(30, Math.hypot(p.x() - 20, p.z() - 35), 1e-9);
        }
        assertEquals(8.4f / OrbitPath.SAMPLES, path.get(1).seconds(), 1e-6);

        OrbitPath.Point over = OrbitPath.orbit(BOX, 20, 35).get(0);
        assertEquals(50, over.x(), 1e-9);
        assertEquals(35, over.z(), 1e-9);
    }

    @Test
    void radiusAndDurationStayInBounds() {
        assertEquals(OrbitPath.MIN_RADIUS, OrbitPath.radius(1, 1));
        assertEquals(OrbitPath.MAX_RADIUS, OrbitPath.radius(500, 3));
        assertEquals(OrbitPath.MIN_ORBIT_SECONDS, OrbitPath.orbitSeconds(OrbitPath.MIN_RADIUS));
        assertEquals(OrbitPath.MAX_ORBIT_SECONDS, OrbitPath.orbitSeconds(OrbitPath.MAX_RADIUS));
    }
}
