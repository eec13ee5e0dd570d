/*
 * Walks a ray through the block grid cell by cell (Amanatides–Woo). first starts in the cell that
 * holds the origin and visits every cell the ray passes, in the order the ray enters them, until
 * the visitor returns true or the next cell would be entered at maxDist blocks along the ray or
 * later. A cell the ray only touches at maxDist is not visited, so a limit ending on the far face
 * of a block stops in front of the block behind it. The direction is normalised first; a zero
 * component never steps on that axis.
 */
package de.ralradex.prefabbuilder.core.site;

/** Zellweiser Strahl durchs Blockraster, z. B. für das Einrastbauen. */
final class VoxelRay {

    /** Bekommt jede Zelle auf dem Strahl; true beendet den Lauf. */
    @FunctionalInterface
    interface Visitor {
        boolean visit(int x, int y, int z);
    }

    private VoxelRay() {}

    /**
     * Besucht die Zellen vom Ursprung aus in Strahlrichtung bis {@code maxDist}.
     * true heißt: der Visitor hat den Lauf beendet.
     */
    static boolean first(double ox, double oy, double oz, double dx, double dy, double dz,
                         double maxDist, Visitor visitor) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero direction leaves every step at 0, so only the start cell is visited.
        if (len > 0) {
            dx /= len;
            dy /= len;
            dz /= len;
        }
        int x = (int) Math.floor(ox);
        int y = (int) Math.floor(oy);
        int z = (int) Math.floor(oz);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        // tMax*: ray length at which the next cell border on that axis is crossed; tDelta*: ray
        // length from one border to the next. Axes without movement never cross a border.
        double tMaxX = border(ox, x, stepX, dx);
        double tMaxY = border(oy, y, stepY, dy);
        double tMaxZ = border(oz, z, stepZ, dz);
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        while (true) {
            if (visitor.visit(x, y, z)) return true;
            // The nearest border decides which neighbour the ray enters next.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX >= maxDist) return false;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY >= maxDist) return false;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ >= maxDist) return false;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
    }

    private static double border(double o, int cell, int step, double d) {
        if (step > 0) return (cell + 1 - o) / d;
        if (step < 0) return (cell - o) / d;
        return Double.POSITIVE_INFINITY;
    }
}
