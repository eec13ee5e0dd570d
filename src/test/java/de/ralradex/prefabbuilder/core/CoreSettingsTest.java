/*
 * Settings read from a file or sent from the admin page are clamped into their ranges; values in
 * range, the defaults among them, stay as they are.
 */
package de.ralradex.prefabbuilder.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CoreSettingsTest {

    private static int[] ints(CoreSettings s) {
        return new int[] {s.autoBuildBlocksPerSecond, s.chestRadius, s.maxSitesPerPlayer, s.maxBlocksPerSite,
            s.verifyBlocksPerTick, s.ghostMaxBlocks, s.ghostLayers, s.ghostOpsPerPass, s.markerRadius, s.maxMarkers};
    }

    private static CoreSettings all(int v) {
        CoreSettings s = new CoreSettings();
        s.autoBuildBlocksPerSecond = s.chestRadius = s.maxSitesPerPlayer = s.maxBlocksPerSite = v;
        s.verifyBlocksPerTick = s.ghostMaxBlocks = s.ghostLayers = s.ghostOpsPerPass = s.markerRadius = v;
        s.maxMarkers = v;
        return s;
    }

    @Test
    void sanitizeClampsEveryLimit() {
        assertArrayEquals(new int[] {1, 1, 1, 1, 16, 16, 1, 16, 4, 0}, ints(all(-5).sanitize()));
        assertArrayEquals(new int[] {500, 32, 50, 2_000_000, 8192, 4096, 4, 4000, 256, 1024},
                ints(all(Integer.MAX_VALUE).sanitize()));
        CoreSettings d = new CoreSettings();
        int[] before = ints(d);
        assertSame(d, d.sanitize());
        assertArrayEquals(before, ints(d));
    }
}
