/*
 * Holds one player's saved settings as public mutable fields with their defaults. PrefsStore
 * creates one per unknown player and writes all of them to players.json through Gson. Because the
 * fields are plain booleans, strings and a long, no type adapter is needed.
 */
package de.ralradex.prefabbuilder.core.prefs;

/**
 * Persistente Spieler-Einstellungen. Felder sind bewusst simple Typen, damit
 * Gson sie ohne Adapter (de-)serialisiert.
 */
public final class PlayerPrefs {

    /** Material-Marker anzeigen (an = Standard). */
    public boolean markers = true;


    /** Umrisslinie anzeigen (an = Standard). */
    public boolean outline = true;


    /** Beim Öffnen direkt in den Lagen-Modus springen (sonst: ganzer Bauplan). */
    public boolean startInLayerMode = false;

    /** Einrasten beim Platzieren (an = Standard). */
    public boolean snapPlace = true;

    /** Abschluss-Flug nach Fertigstellung (an = Standard). */
    public boolean completionFlight = true;

    /** Letzte GUI-Seite. */
    public String lastView = "LIBRARY";

    /** Gespeicherte Sprache des Spielers. */
    public String language = "en";

    /** Zuletzt gesehene Neuigkeit: ID des Eintrags … */
    public String lastSeenNewsId = "";

    /** … und deren Zeitpunkt. */
    public long lastSeenNewsAt = 0;

    /** Zuletzt ausgewählter Standort (BuildSite.id). */
    public String selectedSiteId = "";

    /** Auto-Material: Quellen. */
    public boolean autoSrcDeposit = true;
    /**
     * Inventory and chests are the other two material sources next to the deposit. All three
     * default to on, unlike autoFree.
     */
    public boolean autoSrcInv = true;
    public boolean autoSrcChests = true;

    /** Quelle "frei": fehlende Blöcke ohne Material. */
    public boolean autoFree = false;
}
