/*
 * The material list of a site: every block not yet correct is needed as its pickup item (grass as
 * dirt), against what the player carries, largest gap first and then by item; in layer mode the
 * current layer alone can be asked for; the plan's total counts every block.
 */
package de.ralradex.prefabbuilder.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ralradex.prefabbuilder.core.blueprint.Blueprint;
import de.ralradex.prefabbuilder.core.blueprint.BlueprintFactory;
import de.ralradex.prefabbuilder.core.site.SiteMaterials.Line;
import de.ralradex.prefabbuilder.prefab.model.BlockPlacement;
import de.ralradex.prefabbuilder.prefab.model.PrefabDefinition;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SiteMaterialsTest {

    @Test
    void remainingCountsWhatIsNotCorrectAgainstWhatIsCarried() {
        // Layer 0: dirt, grass, stone, stone (indices 0-3); layer 1: planks, stone (4-5).
        Blueprint bp = BlueprintFactory.create(new PrefabDefinition("m", "m", 1, 0, 0, 0, List.of(
                new BlockPlacement(0, 0, 0, "Soil_Dirt", 0, 0, 0), new BlockPlacement(1, 0, 0, "Soil_Grass", 0, 0, 1),
                new BlockPlacement(2, 0, 0, "Rock_Stone", 0, 0, 2), new BlockPlacement(3, 0, 0, "Rock_Stone", 0, 0, 3),
                new BlockPlacement(0, 1, 0, "Wood_Oak_Planks", 0, 0, 4), new BlockPlacement(1, 1, 0, "Rock_Stone", 0, 0, 5)),
                0), 0, false).blueprint();
        BuildSite site = new BuildSite();
        site.blueprint = bp;
        site.progress = new SiteProgress(bp.size());
        site.progress.set(2, SiteProgress.Verdict.CORRECT);
        site.progress.set(3, SiteProgress.Verdict.WRONG);
        site.progress.set(1, SiteProgress.Verdict.MISSING);
        Map<String, Integer> carried = Map.of("Soil_Dirt", 1, "Rock_Stone", 5);

        assertEquals(List.of(new Line("Soil_Dirt", 2, 1), new Line("Wood_Oak_Planks", 1, 0), new Line("Rock_Stone", 2, 5)),
                SiteMaterials.remaining(site, true, carried));
        site.layerMode = BuildSite.LayerMode.LAYER;
        site.layer = 1;
        assertEquals(List.of(new Line("Wood_Oak_Planks", 1, 0), new Line("Rock_Stone", 1, 5)),
                SiteMaterials.remaining(site, true, carried));
        assertEquals(List.of(new Line("Rock_Stone", 3, 0), new Line("Soil_Dirt", 2, 0), new Line("Wood_Oak_Planks", 1, 0)),
                SiteMaterials.total(bp));
        assertEquals(List.of(), SiteMaterials.remaining(new BuildSite(), false, carried));
    }
}
