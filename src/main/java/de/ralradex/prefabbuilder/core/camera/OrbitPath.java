/*
 * Pure geometry for the overview camera, with no game objects involved. orbit derives a look
 * centre, radius, flight height and circle duration from the project box through the small public
 * helpers. It then returns an approach point followed by a closed circle of SAMPLES points, all
 * looking at the centre. The list is meant to be played in order as keyframes.
 */
package de.ralradex.prefabbuilder.core.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Bahn der Übersichtskamera: ein Vollkreis um das fertige Projekt, jeder Punkt blickt aufs
 * Projektzentrum.
 *
 * <p>Reine Berechnung ohne Hytale-Umgebung. Koordinaten: x/z horizontal, y hoch.
 */
public final class OrbitPath {

    /**
     * seconds is the travel time from the previous point to this one, not an absolute time.
     */
    public record Point(double x, double y, double z, double lookX, double lookY, double lookZ, float seconds) {}

    /** Stützpunkte des Kreises (ohne den Anfahrpunkt). */
    public static final int SAMPLES = 24;
    public static final float APPROACH_SECONDS = 1.6f;

    public static final double MIN_RADIUS = 8;
    public static final double MAX_RADIUS = 120;

    public static final float MIN_ORBIT_SECONDS = 7.0f;
    public static final float MAX_ORBIT_SECONDS = 14.0f;

    private OrbitPath() {}

    /** Blickpunkt im Projekt: horizontal mittig, auf 40 % der Höhe. */
    public static double[] center(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
        // Example: minY 64 and sizeY 10 put the look point at y 68.
        return new double[]{
                minX + sizeX / 2.0,
                minY + sizeY * 0.4,
                minZ + sizeZ / 2.0
        };
    }

    /** Abstand der Kreisbahn zum Zentrum: wächst mit der größeren Horizontalseite, begrenzt auf MIN_RADIUS bis MAX_RADIUS. */
    public static double radius(int sizeX, int sizeZ) {
        // Example: a 20 x 30 footprint gives half 15, so 15 * 1.6 + 6 = 30; a 1 x 1 footprint
        // gives 6.8 and is raised to 8; sides of 143 or more hit the cap of 120.
        double half = Math.max(sizeX, sizeZ) / 2.0;
        return Math.clamp(half * 1.6 + 6, MIN_RADIUS, MAX_RADIUS);
    }

    /** Kreisbahnhöhe über dem Zentrum: halbe Projekthöhe plus ein Anteil des Radius, damit
     *  die Kamera umso höher fliegt, je weiter der Kreis ausholt. */
    public static double height(int sizeY, double radius) {
        // Example: radius 30 and sizeY 10 give 5 + 10.5 = 15.5 blocks above the look centre.
        return sizeY * 0.5 + radius * 0.35;
    }

    /** Laufzeit des Kreisbogens in Sekunden: zwischen 7s und 14s. */
    public static float orbitSeconds(double radius) {
        // Example: radius 30 gives 6 + 2.4 = 8.4 s, radius 8 gives 6.64 and is raised to 7, and
        // radius 120 gives 15.6 and is cut to 14.
        return (float) Math.clamp(6d + radius * 0.08, MIN_ORBIT_SECONDS, MAX_ORBIT_SECONDS);
    }

    /**
     * Die ganze Bahn in Weltkoordinaten: ein Anfahrpunkt auf dem Kreis in Richtung des
     * Ausgangspunkts, danach SAMPLES gleichmäßig verteilte Punkte einmal rundherum. Jeder Punkt
     * blickt aufs Projektzentrum.
     *
     * @param box    Projektbox {minX, minY, minZ, sizeX, sizeY, sizeZ} in Weltkoordinaten
     * @param startX waagrechte X-Koordinate des Ausgangspunkts
     * @param startZ waagrechte Z-Koordinate des Ausgangspunkts
     */
    public static List<Point> orbit(int[] box, double startX, double startZ) {
        // Requires at least six entries in the order minX, minY, minZ, sizeX, sizeY, sizeZ; a
        // shorter array throws.
        double[] c = center(box[0], box[1], box[2], box[3], box[4], box[5]);
        double r = radius(box[3], box[5]);
        double y = c[1] + height(box[4], r);

        double dx = startX - c[0];
        double dz = startZ - c[2];
        // When the start lies within 0.001 blocks of the centre horizontally, there is no
        // direction to it, so the circle starts on the +x side instead.
        double angle0 = dx * dx + dz * dz < 1e-6 ? 0
                : Math.atan2(dz, dx);

        // Example: 8.4 s over 24 segments is 0.35 s per point.
        float step = orbitSeconds(r) / SAMPLES;
        List<Point> out = new ArrayList<>(SAMPLES + 1);
        out.add(at(c, r, y, angle0, APPROACH_SECONDS));
        for (int i = 1; i <= SAMPLES; i++) {
            // i = 24 reaches angle0 + 2π, the same spot as the approach point, so the circle
            // closes where it began.
            out.add(at(c, r, y, angle0 + 2 * Math.PI * i / SAMPLES, step));
        }
        return out;
    }


    private static Point at(double[] c, double r, double y, double angle, float seconds) {
        // x uses cos and z uses sin, so angles run from +x toward +z, matching atan2(dz, dx)
        // above.
        return new Point(c[0] + Math.cos(angle) * r, y, c[2] + Math.sin(angle) * r,
                c[0], c[1], c[2], seconds);
    }

}
