/*
 * Holds operator-tunable limits as public fields with defaults. sanitize clamps each numeric field
 * into a fixed range after loading or before replacing the live settings. The boolean switches
 * pass through unchanged.
 */
package de.ralradex.prefabbuilder.core;

/** Operator settings, persisted as one JSON file in the plugin data directory. */
public final class CoreSettings {

    public int maxSitesPerPlayer = 5;
    public int maxBlocksPerSite = 100_000;
    /** Blocks verified per tick. */
    public int verifyBlocksPerTick = 256;
    /** Whether block rotation is checked. */
    public boolean checkRotation = true;
    public boolean autoAdvanceLayer = true;

    /** Cap on hologram blocks per player. */
    public int ghostMaxBlocks = 512;
    public int ghostLayers = 2;
    /** Max ghost spawn/despawn operations per pass. */
    public int ghostOpsPerPass = 400;

    public boolean markersEnabled = true;

    /** Ob die Umrandung gezeichnet wird. */
    public boolean outlineEnabled = true;

    /** Max distance (blocks) from a player at which markers render. */
    public int markerRadius = 48;
    /** Cap on simultaneously rendered markers. */
    public int maxMarkers = 128;

    /** Ob der Bau-Assistent eingeschaltet ist. */
    public boolean autoBuildEnabled = true;
    /** Baurate des Assistenten, Blöcke pro Sekunde. */
    public int autoBuildBlocksPerSecond = 40;
    /** Kisten beim Bauen mitnutzen: Bau-Material direkt aus gefundenen Kisten entnehmen. */
    public boolean autoBuildChests = false;
    /** Wie weit (Blöcke) nach nahen Kisten gesucht wird. */
    public int chestRadius = 8;

    /**
     * Clamps every int field into its range and returns this, so it can be chained after a read.
     * For example, autoBuildBlocksPerSecond 1000 becomes 500, and chestRadius 0 becomes 1.
     * maxMarkers is the only field whose lower bound is 0.
     */
    public CoreSettings sanitize() {
        autoBuildBlocksPerSecond = Math.clamp(autoBuildBlocksPerSecond, 1, 500);
        chestRadius = Math.clamp(chestRadius, 1, 32);
        maxSitesPerPlayer = Math.clamp(maxSitesPerPlayer, 1, 50);
        maxBlocksPerSite = Math.clamp(maxBlocksPerSite, 1, 2_000_000);
        verifyBlocksPerTick = Math.clamp(verifyBlocksPerTick, 16, 8192);
        ghostMaxBlocks = Math.clamp(ghostMaxBlocks, 16, 4096);
        ghostLayers = Math.clamp(ghostLayers, 1, 4);
        ghostOpsPerPass = Math.clamp(ghostOpsPerPass, 16, 4000);
        markerRadius = Math.clamp(markerRadius, 4, 256);
        maxMarkers = Math.clamp(maxMarkers, 0, 1024);
        return this;
    }
}
