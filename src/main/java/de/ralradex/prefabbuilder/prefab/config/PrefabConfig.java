/*
 * Holds the plugin's connection settings: the PrefabHub address and key for news and suggestions,
 * this server's id sent with every suggestion, and the CurseForge API key and address. They live
 * in their own file, mods/PrefabBuilder/connections.json, which every getter reads again, so an
 * edit of the file or a setter call applies at the next request. A blank address or key switches
 * the feature that needs it off. The file is written on first use with the defaults and a random
 * server id, which is then kept.
 */
package de.ralradex.prefabbuilder.prefab.config;

import de.ralradex.prefabbuilder.core.prefs.JsonFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Verbindungseinstellungen (PrefabHub und CurseForge), gespeichert in
 * {@code ./mods/PrefabBuilder/connections.json}.
 */
public final class PrefabConfig {

    private static final Path FILE = Path.of("./mods/PrefabBuilder/connections.json");

    private static final PrefabConfig INSTANCE = new PrefabConfig();

    /** Dateiinhalt; Gson füllt die Felder, fehlende behalten ihre Standardwerte. */
    private static final class Values {
        String prefabHubUrl = "";
        String prefabHubApiKey = "";
        String prefabHubServerId = "";
        String curseforgeApiKey = "";
        String curseforgeApiUrl = "https://api.curseforge.com";
    }

    private PrefabConfig() {}

    public static PrefabConfig getInstance() {
        return INSTANCE;
    }

    /** Basisadresse des PrefabHub ohne abschließenden Schrägstrich; leer = News und Vorschläge aus. */
    public String getPrefabHubUrl() {
        return text(load().prefabHubUrl);
    }

    public String getPrefabHubApiKey() {
        return text(load().prefabHubApiKey);
    }

    /** Feste id dieses Servers, beim ersten Aufruf zufällig erzeugt und gespeichert. */
    public String getPrefabHubServerId() {
        return text(load().prefabHubServerId);
    }

    /** Leer = der CurseForge-Browser zeigt nur das Schlüsselfeld. */
    public String getCurseforgeApiKey() {
        return text(load().curseforgeApiKey);
    }

    /** Adresse der CurseForge-API, ohne {@code /v1}. */
    public String getCurseforgeApiUrl() {
        return text(load().curseforgeApiUrl);
    }

    /** Speichert den Schlüssel sofort in der Datei. */
    public synchronized void setCurseforgeApiKey(String key) {
        Values v = load();
        v.curseforgeApiKey = key;
        JsonFile.write(FILE, v);
    }

    /**
     * Reads the file; a missing file, or one without a server id, is written back with a new id.
     * An unreadable file is left for the user to mend and gives the defaults without an id.
     */
    private synchronized Values load() {
        boolean exists = Files.isRegularFile(FILE);
        Values v = JsonFile.read(FILE, Values.class, null);
        if (v == null) {
            v = new Values();
            if (exists) return v;
        }
        if (text(v.prefabHubServerId).isBlank()) {
            v.prefabHubServerId = UUID.randomUUID().toString();
            JsonFile.write(FILE, v);
        }
        return v;
    }

    /** A {@code null} written into the file reads as blank. */
    private static String text(String s) {
        return s == null ? "" : s;
    }
}
