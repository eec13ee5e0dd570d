/*
 * The deposit's counts: nothing or less than one is not added, taking the last unit removes the
 * item, and an empty item cannot be taken.
 */
package de.ralradex.prefabbuilder.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MaterialStockTest {

    @Test
    void addAndTakeKeepOnlyPositiveCounts() {
        MaterialStock s = new MaterialStock();
        s.add("Rock_Stone", 0);
        s.add("Rock_Stone", -3);
        s.add(null, 4);
        assertTrue(s.isEmpty());
        s.add("Rock_Stone", 2);
        s.add("Rock_Stone", 1);
        s.add("Soil_Dirt", 1);
        assertEquals(Map.of("Rock_Stone", 3, "Soil_Dirt", 1), s.view());
        assertTrue(s.take("Soil_Dirt"));
        assertFalse(s.take("Soil_Dirt"));
        assertEquals(Map.of("Rock_Stone", 3), s.view());
        assertEquals(3, s.removeAll("Rock_Stone"));
        assertTrue(s.isEmpty());
        assertEquals(0, s.total());
    }
}
