/*
 * Reads players.json once in the constructor into a concurrent map keyed by UUID. get hands out
 * the live PlayerPrefs objects, which callers change in place. save copies the map into a
 * string-keyed snapshot and writes it on the IO executor. Only the keys are copied; the
 * PlayerPrefs objects are shared, so changes made before the write runs still end up in it.
 */
package de.ralradex.prefabbuilder.core.prefs;

import com.google.gson.reflect.TypeToken;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Lädt/speichert {@code players.json}. Die In-Memory-Map ist die
 * Quelle der Wahrheit; {@link #save()} serialisiert async auf
 * dem IO-Executor von einem Snapshot aus. Ungültige UUID-Schlüssel/leere Einträge
 * aus dem JSON werden beim Laden übersprungen.
 */
public final class PrefsStore {

    private final Path file;

    private final Executor io;

    /**
     * ConcurrentHashMap lets get and save run on different threads. computeIfAbsent in get creates
     * at most one default entry per player.
     */
    private final Map<UUID, PlayerPrefs> prefs = new ConcurrentHashMap<>();

    public PrefsStore(Path dataDir, Executor io) {
        this.file = dataDir.resolve("players.json");
        this.io = io;

        // Ungültige UUID-Schlüssel und leere Einträge werden übersprungen.
        Map<String, PlayerPrefs> loaded = JsonFile.read(file,
                new TypeToken<Map<String, PlayerPrefs>>() {}.getType(),
                new HashMap<>());

        // Drops an entry whose value is null or whose key UUID.fromString rejects. Valid entries
        // keep their stored field values.
        loaded.forEach((k, v) -> {
            try {
                if (v != null) {
                    prefs.put(UUID.fromString(k), v);
                }
            } catch (IllegalArgumentException ignored) {
                // ungültige UUID → Eintrag überspringen
            }
        });
    }

    /** Einstellungen zur UUID; legt bei Bedarf einen Standard-Eintrag an. */
    public PlayerPrefs get(UUID player) {
        return prefs.computeIfAbsent(player, k -> new PlayerPrefs());
    }

    /** Async schreiben von einem Snapshot. */
    public void save() {
        // The keys go back to UUID strings, the same form the constructor parses on the next load.
        Map<String, PlayerPrefs> snapshot = new HashMap<>();
        prefs.forEach((k, v) -> snapshot.put(k.toString(), v));
        io.execute(() -> JsonFile.write(file, snapshot));
    }
}
