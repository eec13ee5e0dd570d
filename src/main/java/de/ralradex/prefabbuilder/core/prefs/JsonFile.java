/*
 * Reads and writes one pretty-printed JSON file through a plain Gson, for settings.json and
 * players.json. read hands back the caller's fallback when the file is missing, empty or
 * unreadable, so callers always get a value. write creates the folder, writes a temp file and
 * moves it over the target, as SiteStore.save does. Failures are logged as warnings and never
 * thrown to callers.
 */
package de.ralradex.prefabbuilder.core.prefs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Liest/schreibt eine JSON-Datei über Gson. Fehler werden nur geloggt:
 * {@link #read} liefert dann den Fallback, {@link #write} lässt die alte Datei stehen.
 */
public final class JsonFile {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JsonFile() {}

    /** Inhalt der Datei als {@code type}, oder {@code fallback} bei fehlender, leerer oder kaputter Datei. */
    public static <T> T read(Path file, Type type, T fallback) {
        // First start: nothing saved yet, so the defaults apply without a warning.
        if (!Files.isRegularFile(file)) return fallback;
        try {
            // fromJson returns null for an empty file, which also gives the fallback.
            T value = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
            return value != null ? value : fallback;
        } catch (IOException | JsonParseException e) {
            LOGGER.atWarning().log("%s unlesbar, Standardwerte werden benutzt (%s)",
                    file, e.getMessage());
            return fallback;
        }
    }

    /**
     * Schreibt {@code value} über eine Temp-Datei. synchronized, weil mehrere
     * IO-Threads dieselbe Datei (und dieselbe Temp-Datei) schreiben können.
     */
    public static synchronized void write(Path file, Object value) {
        try {
            Path dir = file.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            // The old file stays untouched until the new content is fully on disk.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(value), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.atWarning().withCause(e).log("%s konnte nicht gespeichert werden", file);
        }
    }
}
