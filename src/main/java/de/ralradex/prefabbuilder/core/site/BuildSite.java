/*
 * Data record for one build site. The public fields are stored; the transient volatile fields hold
 * the loaded Blueprint and SiteProgress. The helper methods read the blueprint once into a local
 * and derive from it the visible layer range, the mapping from world coordinates to blueprint
 * indices (by subtracting the origin), and the squared distance to the blueprint's box.
 */
package de.ralradex.prefabbuilder.core.site;

import de.ralradex.prefabbuilder.core.blueprint.Blueprint;

import java.util.UUID;

/**
 * Eine Baustelle. Gespeicherte Daten und die transienten Laufzeit-Objekte
 * liegen nebeneinander: {@link #blueprint()} / {@link #progress()} sind
 * {@code null}, solange der Bauplan nicht geladen ist.
 */
public final class BuildSite {

    /**
     * ALL shows every layer. LAYER shows only the layer number, plus everything below it when
     * showBelow is set (see visibleLayers).
     */
    public enum LayerMode {
        ALL,
        LAYER
    }

    // --- Persistiert ---------------------------------------------------------

    public String id;

    public UUID owner;

    /** Anzeigename des Besitzers. */
    public String ownerName;

    public String prefabName;

    public String world;

    /**
     * World position of blueprint-local (0,0,0). indexAtWorld subtracts it and distanceSqToBounds
     * adds it to the blueprint bounds.
     */
    public int originX;
    public int originY;
    public int originZ;

    public int rotation;

    public boolean mirrored;

    public boolean hidden;

    public boolean locked;

    /** Position-Phase (wirksam nur ohne {@link #locked}). */
    public boolean placing;

    public LayerMode layerMode = LayerMode.ALL;

    public int layer;

    public boolean showBelow;

    /** Erstellzeit. */
    public long createdAt;

    /** Persistierter Fortschritt ({@link SiteProgress#encode()}). */
    public String[] progressData;

    /** Anzahl der Bauplan-Blöcke. */
    public int blueprintSize;

    /** Hinterlegtes Material pro Item. */
    public MaterialStock deposit = new MaterialStock();

    // --- Transient -----------------------------------------------------------

    transient volatile Blueprint blueprint;

    /**
     * Set together with blueprint; isActive needs both.
     */
    transient volatile SiteProgress progress;

    /** Noch ausstehender Anfangs-Scan; > 0 solange er läuft. */
    transient volatile int initialScanLeft;

    /** Scan-Position. */
    transient int scanCursor;

    /** Zählt Layout-Änderungen. */
    transient volatile long layoutVersion;

    // --- Ableitungen ---------------------------------------------------------

    public MaterialStock deposit() {
        // Recreates the stock when the field is null, so callers of deposit() always get a
        // non-null MaterialStock.
        if (deposit == null) {
            deposit = new MaterialStock();
        }
        return deposit;
    }

    public Blueprint blueprint() {
        return blueprint;
    }

    public SiteProgress progress() {
        return progress;
    }

    /** {@code true}, sobald Bauplan und Fortschritt geladen sind. */
    public boolean isActive() {
        return blueprint != null && progress != null;
    }

    /** {@code true}, solange der Anfangs-Scan läuft. */
    public boolean isScanning() {
        return initialScanLeft > 0;
    }

    public long layoutVersion() {
        return layoutVersion;
    }

    /** Position-Phase, solange die Baustelle nicht gesperrt ist. */
    public boolean isPlacing() {
        // Locking overrides placing: placing=true and locked=true gives false, the same rule
        // SitePhase.of applies.
        return placing && !locked;
    }

    public boolean canAccess(UUID player) {
        // Access is granted to the owner only; no other players are checked.
        return owner.equals(player);
    }

    /** Sichtbare Lagen-Spanne {@code [von, bis]}; {@code [0, -1]} ohne Bauplan oder Lagen. */
    public int[] visibleLayers() {
        Blueprint bp = blueprint;
        if (bp == null || bp.layerCount() == 0) {
            // [0, -1] is an empty range: a loop from 0 to -1 runs zero times.
            return new int[] { 0, -1 };
        }

        int last = bp.layerCount() - 1;
        if (layerMode == LayerMode.ALL) {
            return new int[] { 0, last };
        }

        // The layer is clamped to the existing layers. Example: 5 layers and layer 7 give l=4, so
        // the result is [0,4] with showBelow and [4,4] without it.
        int l = Math.clamp(layer, 0, last);
        return new int[] { showBelow ? 0 : l, l };
    }

    /** Welt-Koordinate → Index (-1 ohne Bauplan). */
    public int indexAtWorld(int x, int y, int z) {
        Blueprint bp = blueprint;
        // Example: origin (10,64,10) and world (12,65,10) give local (2,1,0) for the blueprint
        // lookup.
        return bp == null ? -1 : bp.indexAt(x - originX, y - originY, z - originZ);
    }

    /** Quadrierter Abstand zur Bauplan-Box; {@link Double#MAX_VALUE} ohne Bauplan. */
    public double distanceSqToBounds(double x, double y, double z) {
        Blueprint bp = blueprint;
        if (bp == null) {
            return Double.MAX_VALUE;
        }

        // The +1 is needed because max is the last block's coordinate and the box reaches to that
        // block's far face. Example: origin 10, minX 0, maxX 3 give the range [10,14], so x=16
        // yields dx=2.
        double dx = axisDist(x, originX + bp.minX(), originX + bp.maxX() + 1);
        double dy = axisDist(y, originY + bp.minY(), originY + bp.maxY() + 1);
        double dz = axisDist(z, originZ + bp.minZ(), originZ + bp.maxZ() + 1);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double axisDist(double v, double min, double max) {
        // A value inside [min, max] contributes 0 on that axis.
        return v < min ? min - v : v > max ? v - max : 0;
    }
}
