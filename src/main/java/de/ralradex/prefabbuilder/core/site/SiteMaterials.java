/*
 * Counts material need from blueprint block ids. Each index is mapped to an item by
 * BlockMatch.itemId, and indices whose item is null are skipped. remaining counts only the indices
 * of a loaded site that are not CORRECT, and pairs each item's count with what the given inventory
 * map holds. total counts the whole blueprint regardless of progress.
 */
package de.ralradex.prefabbuilder.core.site;

import de.ralradex.prefabbuilder.core.blueprint.BlockMatch;
import de.ralradex.prefabbuilder.core.blueprint.Blueprint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Materialbedarfsrechnung für Baustellen. */
public final class SiteMaterials {

    /** Eine Zeile der Liste – Bedarf und, wo bekannt, was der Spieler schon trägt. */
    public record Line(String itemId, int remaining, int carried) {

        public int missing() {
            // Example: remaining 10 and carried 4 give 6; carried 15 gives 0.
            return Math.max(0, remaining - carried);
        }
    }

    private SiteMaterials() {}

    /**
     * Offene Bausteine der Baustelle, pro Item gezählt: alles, was nicht
     * korrekt gebaut ist, steht noch aus. Größte Lücke zuerst. {@code onlyCurrentLayer}:
     * nur die aktuelle Lage im Lagen-Modus.
     */
    public static List<Line> remaining(BuildSite site, boolean onlyCurrentLayer,
                                       Map<String, Integer> inventory) {
        Blueprint bp = site.blueprint();
        SiteProgress p = site.progress();

        // A site whose blueprint or progress is not loaded has no need to report.
        if (bp == null || p == null) {
            return List.of();
        }

        int from = 0;
        int to = bp.size();

        // The restriction applies only in LAYER mode. visibleLayers()[1] is the current layer, and
        // layerStart and layerEnd give its index range [from, to).
        if (onlyCurrentLayer && site.layerMode == BuildSite.LayerMode.LAYER) {
            int[] r = site.visibleLayers();
            from = bp.layerStart(r[1]);
            to = bp.layerEnd(r[1]);
        }

        Map<String, Integer> need = new HashMap<>();

        for (int i = from; i < to; i++) {
            SiteProgress.Verdict v = p.get(i);

            // UNKNOWN, MISSING and WRONG all count as still needed.
            if (v != SiteProgress.Verdict.CORRECT) {
                String item = BlockMatch.itemId(bp.blockId(i));

                if (item != null) {
                    need.merge(item, 1, Integer::sum);
                }
            }
        }

        List<Line> lines = new ArrayList<>();
        need.forEach((item, count) -> lines.add(
                new Line(item, count, inventory.getOrDefault(item, 0))));
        // Sorted by missing, largest first, with ties broken by item id. Example: A and B each
        // missing 5 and C missing 9 give the order C, A, B.
        lines.sort(Comparator.comparingInt(Line::missing).reversed()
                .thenComparing(Line::itemId));
        return lines;
    }

    /** Gesamtbedarf des Bauplans. */
    public static List<Line> total(Blueprint bp) {
        Map<String, Integer> need = new HashMap<>();

        for (int i = 0; i < bp.size(); i++) {
            String item = BlockMatch.itemId(bp.blockId(i));

            if (item != null) {
                need.merge(item, 1, Integer::sum);
            }
        }

        List<Line> lines = new ArrayList<>();
        need.forEach((item, count) -> lines.add(new Line(item, count, 0)));
        // Größter Bedarf zuerst
        lines.sort(Comparator.comparingInt(Line::remaining).reversed());
        return lines;
    }
}
