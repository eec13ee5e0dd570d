/*
 * Turns plan files into registry entries from three sources: a file in the local import folder, an
 * http or https download, or the latest file of a CurseForge mod. Every path ends in importJson,
 * which sanitizes the name, lets PrefabRegistry parse and store the JSON, and builds an Outcome
 * with a message and detail lines. Schematic files are first read from or written into the import
 * folder and converted by McSchematicConverter, whose output JSON file is then imported. Failures
 * come back as failed Outcomes instead of exceptions, except from fetchCurseForgeJson, which
 * leaves its IOException to the caller.
 */
package de.ralradex.prefabbuilder.core.importer;

import com.hypixel.hytale.logger.HytaleLogger;

import de.ralradex.prefabbuilder.prefab.curseforge.CurseForgeFile;
import de.ralradex.prefabbuilder.prefab.curseforge.CurseForgeMod;
import de.ralradex.prefabbuilder.prefab.curseforge.CurseForgeSearchResult;
import de.ralradex.prefabbuilder.prefab.curseforge.CurseForgeService;
import de.ralradex.prefabbuilder.prefab.importer.McSchematicConverter;
import de.ralradex.prefabbuilder.prefab.model.PrefabDefinition;
import de.ralradex.prefabbuilder.prefab.registry.PrefabRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Importiert Prefab-Pläne aus dem Importordner, von einer Adresse oder von CurseForge.
 *
 * <p>Neben unserem eigenen JSON-Format werden auch Schematics über den
 * {@link McSchematicConverter} umgewandelt. */
public final class ImportService {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Ergebnis eines Imports: Erfolg, Meldung und Detailzeilen. */
    public record Outcome(boolean ok, String message, List<String> details) {
        /**
         * Success result; details carries extra lines such as conversion counts.
         */
        static Outcome ok(String message, List<String> details) {
            return new Outcome(true, message, details);
        }

        static Outcome fail(String message) {
            // Failures carry no detail lines.
            return new Outcome(false, message, List.of());
        }
    }

    /** Eine Datei, die im Importordner liegt. */
    public record ImportFile(String name, long size, boolean schematic) {}

    /**
     * Download cap of 50 MiB, enforced in download by reading one byte past it.
     */
    private static final long MAX_DOWNLOAD_BYTES = 50L * 1024 * 1024;

    private final PrefabRegistry registry;

    /**
     * Relative path, so the folder is resolved against the process working directory.
     */
    private final Path importDir = Path.of("import");
    /**
     * Shared client with a 10 s connect timeout; NORMAL follows redirects except from https to
     * http.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public ImportService(PrefabRegistry registry) {
        this.registry = registry;
    }

    public Path importDir() {
        // Absolute, normalized form of the folder; the other methods keep using the relative path.
        return importDir.toAbsolutePath().normalize();
    }

    /** Die importierbaren Dateien im Importordner, nach Namen sortiert. */
    public List<ImportFile> listImportFolder() {
        try {
            // Creates the folder on first use, so a missing folder lists as empty instead of
            // failing.
            Files.createDirectories(importDir);
            try (Stream<Path> files = Files.list(importDir)) {
                return files.filter(Files::isRegularFile)
                        .filter(p -> isImportable(p.getFileName().toString()))
                        .map(p -> new ImportFile(p.getFileName().toString(),
                                sizeOf(p), McSchematicConverter.isSchematicFile(p.getFileName().toString())))
                        .sorted(Comparator.comparing(ImportFile::name, String.CASE_INSENSITIVE_ORDER))
                        .toList();
            }
        } catch (IOException e) {
            // Any listing failure yields an empty list.
            return List.of();
        }
    }

    private static boolean isImportable(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // The extension check ignores case and also accepts schematic names.
        return n.endsWith(".prefab.json") || n.endsWith(".json") || McSchematicConverter.isSchematicFile(n);
    }

    private static long sizeOf(Path p) {
        try {
            return Files.size(p);
        } catch (IOException e) {
            // An unreadable size shows as 0 instead of dropping the file from the list.
            return 0;
        }
    }

    /** Importiert eine Datei aus dem Importordner. */
    public Outcome importFile(String fileName) {
        // Example: "../secret.json" resolves to import/../secret.json, normalizes to secret.json,
        // does not start with import and is rejected.
        Path file = importDir.resolve(fileName).normalize();
        // Nichts außerhalb des Importordners lesen — {@code ../} darf nicht hinausführen.
        if (!file.startsWith(importDir.normalize()) || !Files.isRegularFile(file))
            return Outcome.fail("Datei nicht gefunden: " + fileName);
        try {
            // Schematics go through the converter; anything else is read as UTF-8 JSON and named
            // after the file without its extension.
            if (McSchematicConverter.isSchematicFile(fileName)) {
                return convertAndImport(file.toFile());
            }
            String json = Files.readString(file, StandardCharsets.UTF_8);
            return importJson(baseName(fileName), json, List.of());
        } catch (IOException e) {
            return Outcome.fail("Datei nicht lesbar: " + e.getMessage());
        }
    }

    private Outcome convertAndImport(File schematic) throws IOException {
        // The converter writes its JSON into the import folder, and that output file is read back
        // and imported under its own base name.
        McSchematicConverter.Result r = McSchematicConverter.convert(schematic, importDir.toFile());
        List<String> details = new ArrayList<>();
        details.add(r.converted() + " Blöcke umgewandelt");
        if (r.skippedUnmapped() > 0) {
            details.add(r.skippedUnmapped() + " Blöcke ohne Hytale-Entsprechung übersprungen:");
            // Lists at most the six most frequent unmapped block names, highest count first.
            r.unmappedCounts().entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .limit(6)
                    .forEach(e -> details.add("  " + e.getKey() + " ×" + e.getValue()));
        }
        File out = r.outputFile();
        String json = Files.readString(out.toPath(), StandardCharsets.UTF_8);
        return importJson(baseName(out.getName()), json, details);
    }

    /** Lädt einen Plan von einer http- oder https-Adresse und importiert ihn. Schematics werden
     *  dafür zuerst im Importordner abgelegt. */
    public Outcome importUrl(String url, String wantedName) {
        URI uri;
        try {
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            return Outcome.fail("Ungültige Adresse.");
        }
        // A missing scheme becomes an empty string and is rejected like any other scheme.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http"))
            return Outcome.fail("Nur http- und https-Adressen.");

        String path = uri.getPath() == null ? "" : uri.getPath();
        // Takes the last path segment: /files/house.schem gives house.schem, and a path ending in
        // / gives an empty name.
        String fileName = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
        try {
            byte[] data = download(uri);
            if (McSchematicConverter.isSchematicFile(fileName)) {
                // Erst in den Ordner, dann umwandeln — der Konverter arbeitet mit Dateien.
                Files.createDirectories(importDir);
                // sanitize replaces characters such as / and . with underscores, so the target is
                // a plain name inside the folder; Files.write overwrites a file of the same name.
                Path target = importDir.resolve(sanitize(baseName(fileName)) + extension(fileName));
                Files.write(target, data);
                return convertAndImport(target.toFile());
            }
            // wantedName applies only to JSON downloads; schematics are named after the converter
            // output.
            String name = (wantedName != null && !wantedName.isBlank()) ? wantedName : baseName(fileName);
            return importJson(name, new String(data, StandardCharsets.UTF_8), List.of());
        } catch (IOException e) {
            return Outcome.fail("Download fehlgeschlagen: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the abort.
            Thread.currentThread().interrupt();
            return Outcome.fail("Download abgebrochen.");
        }
    }

    private byte[] download(URI uri) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "PrefabBuilder")
                .GET()
                .build();
        HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        // Any status other than 200 fails, and the unread body stream is closed first.
        if (res.statusCode() != 200) {
            res.body().close();
            throw new IOException("HTTP " + res.statusCode());
        }
        // Ein Byte mehr als erlaubt lesen, um Übergröße zu erkennen.
        try (InputStream in = res.body()) {
            // Reads at most 52,428,801 bytes; getting more than the cap means the file is too
            // large. The int cast is exact for this value.
            byte[] data = in.readNBytes((int) (MAX_DOWNLOAD_BYTES + 1));
            if (data.length > MAX_DOWNLOAD_BYTES) throw new IOException("Datei größer als 50 MB");
            return data;
        }
    }

    // ---- CurseForge ----

    public boolean curseForgeConfigured() {
        return CurseForgeService.getInstance().isConfigured();
    }

    public CurseForgeSearchResult searchCurseForge(String query, int sortField, int page) {
        // A null query is searched as an empty string.
        return CurseForgeService.getInstance().searchPrefabs(query == null ? "" : query, sortField, page);
    }


    /** Lädt den JSON-Inhalt der neuesten Datei eines CurseForge-Mods, ohne ihn zu installieren.
     *  <p>Wirft {@link IOException}, wenn keine Datei, keine Adresse oder kein Inhalt zu
     *  bekommen ist. */
    public String fetchCurseForgeJson(CurseForgeMod mod) throws IOException {
        int fileId = mod.getLatestFileId();
        // A file id of 0 is taken as no downloadable file.
        if (fileId == 0) throw new IOException("Kein herunterladbarer Plan gefunden.");


        CurseForgeService cf = CurseForgeService.getInstance();
        String url = cf.getDownloadUrl(mod.getModId(), fileId);
        // Fallback order: the service's download URL, then the URL from the file info, then one
        // built from mod and file id when file info exists; with no file info the download is
        // refused.
        if ((url == null || url.isEmpty())) {
            // Keine Download-Adresse: aus den Dateiinfos nehmen oder die Standardadresse bilden.
            final CurseForgeFile info = cf.getFileInfo(mod.getModId(), fileId);
            if (info != null && info.getDownloadUrl() != null) {
                url = info.getDownloadUrl();
            } else if (info != null) {
                url = "https://www.curseforge.com/api/v1/mods/" + mod.getModId()
                        + "/files/" + fileId + "/download";
            }
        }
        if (url == null || url.isEmpty())
            throw new IOException("Download für diesen Plan nicht verfügbar.");

        final String json = cf.downloadFile(url);
        // A null or empty body also counts as failure.
        if (json == null || json.isEmpty()) throw new IOException("Download fehlgeschlagen.");
        return json;
    }

    /** Installiert bereits geladenen JSON-Inhalt eines CurseForge-Mods unter dessen Slug. */
    public Outcome installCurseForgeJson(CurseForgeMod mod, String json) {
        // Saves under the mod slug and adds the author as a detail line.
        return importJson(mod.getSlug(), json, List.of("von " + mod.getAuthorName()));
    }

    /** Lädt einen CurseForge-Mod und installiert ihn. */
    public Outcome installFromCurseForge(CurseForgeMod mod) {
        try {
            // Fetch errors turn into a failed Outcome carrying the exception message.
            return installCurseForgeJson(mod, fetchCurseForgeJson(mod));
        } catch (IOException e) {
            return Outcome.fail(e.getMessage());
        }
    }

    // ---- Kern ----

    private Outcome importJson(String name, String json, List<String> details) {
        // Ist der Name schon belegt, wird der vorhandene Plan aktualisiert.
        String clean = sanitize(name);
        // A name that sanitizes to nothing gets a timestamped fallback, import_ followed by the
        // current millis.
        if (clean.isEmpty()) clean = "import_" + System.currentTimeMillis();

        // Checked before importing so the message can tell an update from a new import.
        boolean existed = registry.hasPrefab(clean);
        PrefabDefinition p = registry.importFromJson(clean, json);
        // A null result from the registry means the JSON was not accepted as a plan or could not
        // be saved.
        if (p == null) return Outcome.fail("Die Datei ist kein gültiger Prefab-Plan.");

        LOGGER.atInfo().log("Plan importiert: %s (%d Blöcke)", p.getName(), p.getTotalBlocks());
        List<String> all = new ArrayList<>(details);
        all.add(p.getTotalBlocks() + " Blöcke · " + p.getUniqueBlockTypes() + " Blocksorten");
        return Outcome.ok((existed ? "Aktualisiert: " : "Importiert: ") + p.getDisplayName(), all);
    }

    static String baseName(String fileName) {
        String n = fileName;
        // Order matters: .prefab.json is tried before .json, so house.prefab.json becomes house,
        // not house.prefab; matching ignores case, but the returned name keeps the original case.
        for (String ext : new String[]{".prefab.json", ".json", ".schematic", ".schem"}) {
            if (n.toLowerCase(Locale.ROOT).endsWith(ext)) return n.substring(0, n.length() - ext.length());
        }
        return n;
    }

    private static String extension(String fileName) {
        // Any name not ending in .schematic is given .schem.
        return fileName.toLowerCase(Locale.ROOT).endsWith(".schematic") ? ".schematic" : ".schem";
    }

    static String sanitize(String name) {
        // Runs of other characters become one underscore and leading or trailing underscores are
        // cut, so "My House!.v2" becomes My_House_v2; null gives an empty string.
        return name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
    }
}
