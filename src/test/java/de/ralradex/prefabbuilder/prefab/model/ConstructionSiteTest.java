/*
 * Item replacements on a construction site: a state variant of a replaced base item, with or
 * without the leading "*" marker, gets the replacement with the variant's own state suffix.
 */
package de.ralradex.prefabbuilder.prefab.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ConstructionSiteTest {

    @Test
    void replacementKeepsTheStateSuffix() {
        PrefabDefinition plan = new PrefabDefinition("hut", "hut.prefab.json", 1, 0, 0, 0, List.of(), 0);
        ConstructionSite site = new ConstructionSite(UUID.randomUUID(), null, "Alice", plan, 0, 64, 0, "default");
        site.setItemReplacement("Rubble_Stone", "Cobble");
        assertEquals("Cobble_State_Definitions_Cracks_1", site.getEffectiveItemId("Rubble_Stone_State_Definitions_Cracks_1"));
        assertEquals("Cobble_State_Definitions_Cracks_1", site.getEffectiveItemId("*Rubble_Stone_State_Definitions_Cracks_1"));
        assertEquals("Cobble", site.getEffectiveItemId("*Rubble_Stone"));
    }
}
