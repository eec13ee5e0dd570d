/*
 * Derives a site's overall phase from its placing, locked and completion state. Placing wins only
 * while the site is unlocked; otherwise completion decides between DONE and BUILD. Each constant
 * carries a German display label.
 */
package de.ralradex.prefabbuilder.core.site;

/** Abgeleitete Gesamtphase eines Standorts. */
public enum SitePhase {
    /** Position wird noch festgelegt. */ POSITION("Position"),
    /** Bauen, noch nicht fertig. */ BUILD("Bauen"),
    /** Alles korrekt gebaut. */ DONE("Fertig");

    private final String label;

    SitePhase(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** Ableitung aus den einzelnen Zuständen. */
    public static SitePhase of(boolean placing, boolean locked, boolean complete) {
        // Example: placing=true, locked=true, complete=false gives BUILD.
        if (placing && !locked) return POSITION;
        return complete ? DONE : BUILD;
    }

    /** Ableitung aus der Baustelle; ohne Fortschritt gilt sie als nicht fertig. */
    public static SitePhase of(BuildSite s) {
        SiteProgress p = s.progress();
        // Without loaded progress, a site is never DONE.
        return of(s.placing, s.locked, p != null && p.isComplete());
    }
}
