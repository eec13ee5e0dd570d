/*
 * Persists build sites as one pretty-printed JSON array per owner, in a "sites" folder under the
 * given data directory. loadAll scans that folder and hands each .json file to load. load parses
 * the file, drops incomplete entries, normalises rotation and layer mode, and renames unreadable
 * files aside. save writes through a temp file that is then moved over the owner's file, and
 * deletes the file when the list is empty. Failures are logged as warnings and never thrown to
 * callers.
 */
package de.ralradex.prefabbuilder.core.site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Persistiert Baustellen pro Besitzer in je eine JSON-Datei unter
 * {@code <data>/sites/<owner-uuid>.json}. Beschädigte Dateien werden beim
 * Laden beiseitegelegt.
 */
public final class SiteStore {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * UUIDs are written as plain strings and read back with UUID.fromString, so a malformed id
     * throws IllegalArgumentException, which load treats like any other unreadable file.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(UUID.class, new TypeAdapter<UUID>() {
                @Override
                public void write(JsonWriter out, UUID v) throws IOException {
                    if (v == null) out.nullValue(); else out.value(v.toString());
                }

                @Override
                public UUID read(JsonReader in) throws IOException {
                    return UUID.fromString(in.nextString());
                }
            })
            .setPrettyPrinting()
            .create();

    private final Path dir;

    public SiteStore(Path dataDir) {
        // Only the path is derived here; the folder itself is created lazily by save.
        this.dir = dataDir.resolve("sites");
    }

    /** Alle Baustellen aller Besitzer. */
    public List<BuildSite> loadAll() {
        List<BuildSite> result = new ArrayList<>();
        // A missing folder simply means nothing has been saved yet, so the result is empty and no
        // warning is logged.
        if (!Files.isDirectory(dir)) return result;
        try (Stream<Path> files = Files.list(dir)) {
            // Only names ending in .json are read, so leftover .json.tmp files and renamed
            // .json.corrupt-<millis> files are skipped.
            for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                // load handles its own failures, so one broken file does not stop the remaining
                // owners from loading.
                result.addAll(load(file));
            }
        } catch (IOException e) {
            LOGGER.atWarning().withCause(e).log("Baustellen-Ordner nicht lesbar: %s", dir);
        }
        return result;
    }

    private List<BuildSite> load(Path file) {
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // fromJson returns null for an empty file; that case is handled below as a file with
            // no sites.
            List<BuildSite> sites = GSON.fromJson(json, new TypeToken<List<BuildSite>>() {}.getType());
            List<BuildSite> valid = new ArrayList<>();
            if (sites != null) {
                for (BuildSite s : sites) {
                    // Entries missing any required field are dropped one by one rather than
                    // marking the whole file as corrupt.
                    if (s == null || s.id == null || s.owner == null || s.prefabName == null || s.world == null) continue;
                    // floorMod folds any stored rotation into 0..3; for example, -1 becomes 3 and
                    // 5 becomes 1.
                    s.rotation = Math.floorMod(s.rotation, 4);
                    // A missing layer mode defaults to ALL.
                    if (s.layerMode == null) s.layerMode = BuildSite.LayerMode.ALL;
                    valid.add(s);
                }
            }
            return valid;
        } catch (IOException | JsonParseException | IllegalArgumentException e) {
            // Unlesbare Datei beiseitelegen statt sie zu löschen.
            Path corrupt = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
            LOGGER.atWarning().log("Baustellen-Datei %s unlesbar, verschoben nach %s (%s)",
                    file, corrupt, e.getMessage());
            // The new name is the old one plus a millisecond timestamp, so repeated failures never
            // collide. If the move fails, the file stays in place and is reported again on the
            // next load.
            try {
                Files.move(file, corrupt);
            } catch (IOException ignored) {
                // Verschieben ist nur ein Versuch
            }
            // A broken file contributes no sites, and the other files still load.
            return List.of();
        }
    }

    /** Persistiert die Baustellen eines Besitzers. Leere Liste löscht die Datei. */
    public void save(UUID owner, List<BuildSite> sites) {
        // The file name is the UUID's string form, which gives the per-owner layout that loadAll
        // reads back.
        Path file = dir.resolve(owner + ".json");
        try {
            // An empty list removes the file, which loadAll then treats the same as an owner with
            // no sites.
            if (sites.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(dir);
            // Writing to a temp file first leaves the previous .json untouched if serialisation or
            // writing fails partway through.
            Path tmp = dir.resolve(owner + ".json.tmp");
            Files.writeString(tmp, GSON.toJson(sites), StandardCharsets.UTF_8);
            try {
                // The atomic replace is tried first. If the file system rejects it, the plain
                // replace below still overwrites the target, but without the atomic step.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.atWarning().withCause(e).log("Baustellen von %s konnten nicht gespeichert werden", owner);
        }
    }
}
