/*
 * Client for the CurseForge REST API (v1): searches the game's class of prefab plans page by page,
 * looks up a file's download address and downloads the file. Key and address come from
 * PrefabConfig on every call, so a key saved in the browser applies to the next search. The game
 * and class ids are looked up once per API address (GET /v1/games, GET /v1/categories) and kept.
 * searchPrefabs never throws: every failure comes back as an error result with a German message,
 * because the browser would otherwise start the search again on every redraw.
 */
package de.ralradex.prefabbuilder.prefab.curseforge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.ralradex.prefabbuilder.prefab.config.PrefabConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Zugriff auf die CurseForge-API: Suche, Dateiinfos und Download von Plänen. */
public final class CurseForgeService {

    private static final CurseForgeService INSTANCE = new CurseForgeService();

    /** Karten je Seite, passend zu den 12 Vorschaubild-Plätzen. */
    private static final int PAGE_SIZE = 12;
    /** The API refuses index + pageSize above 10 000, so pages stop there. */
    private static final int MAX_RESULTS = 10_000;
    /** Same cap as ImportService's downloads. */
    private static final long MAX_DOWNLOAD_BYTES = 50L * 1024 * 1024;
    /** Slug of the game on CurseForge, and the word the slug of its plan class contains. */
    private static final String GAME_SLUG = "hytale";
    private static final String CLASS_WORD = "prefab";

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final Gson gson = new Gson();

    /** Game and class id found for one API address. */
    private record Ids(String base, int gameId, int classId) {}

    private volatile Ids ids;

    private CurseForgeService() {}

    public static CurseForgeService getInstance() {
        return INSTANCE;
    }

    /** Schlüssel und Adresse gesetzt. */
    public boolean isConfigured() {
        PrefabConfig c = PrefabConfig.getInstance();
        return !c.getCurseforgeApiKey().isBlank() && !c.getCurseforgeApiUrl().isBlank();
    }

    /**
     * Eine Seite Pläne, absteigend nach {@code sortField} (ModsSearchSortField der API).
     *
     * @param page nullbasiert, je 12 Pläne
     */
    public CurseForgeSearchResult searchPrefabs(String query, int sortField, int page) {
        if (!isConfigured()) return CurseForgeSearchResult.error("Kein CurseForge-API-Key hinterlegt.");
        try {
            Ids found = ids();
            JsonObject res = get("/v1/mods/search?gameId=" + found.gameId() + "&classId=" + found.classId()
                    + "&searchFilter=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                    + "&sortField=" + sortField + "&sortOrder=desc"
                    + "&index=" + page * PAGE_SIZE + "&pageSize=" + PAGE_SIZE);
            List<CurseForgeMod> mods = new ArrayList<>();
            for (JsonElement el : res.getAsJsonArray("data")) {
                mods.add(CurseForgeMod.from(el.getAsJsonObject()));
            }
            int total = (int) CurseForgeMod.num(res.getAsJsonObject("pagination"), "totalCount");
            // The page count stops where the API's limit would refuse the last page.
            int pages = (Math.min(total, MAX_RESULTS - MAX_RESULTS % PAGE_SIZE) + PAGE_SIZE - 1) / PAGE_SIZE;
            return CurseForgeSearchResult.ok(mods, total, pages);
        } catch (IOException e) {
            return CurseForgeSearchResult.error(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return CurseForgeSearchResult.error("Suche abgebrochen.");
        } catch (RuntimeException e) {
            // Missing or mistyped fields in the answer.
            return CurseForgeSearchResult.error("CurseForge hat unerwartet geantwortet.");
        }
    }

    /** Download-Adresse einer Datei, oder {@code null}, wenn CurseForge keine nennt oder die Abfrage scheitert. */
    public String getDownloadUrl(int modId, int fileId) {
        try {
            JsonElement data = get("/v1/mods/" + modId + "/files/" + fileId + "/download-url").get("data");
            return data != null && data.isJsonPrimitive() ? data.getAsString() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Dateiinfos, oder {@code null}, wenn die Abfrage scheitert. */
    public CurseForgeFile getFileInfo(int modId, int fileId) {
        try {
            return CurseForgeFile.from(get("/v1/mods/" + modId + "/files/" + fileId).getAsJsonObject("data"));
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Lädt eine Datei (Weiterleitungen zum CDN werden verfolgt) und gibt ihren Text zurück.
     * Der API-Key wird dabei nicht mitgeschickt.
     */
    public String downloadFile(String url) throws IOException {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("User-Agent", "PrefabBuilder")
                    .GET().build();
            HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = res.body()) {
                if (res.statusCode() != 200) throw new IOException("Download fehlgeschlagen (HTTP " + res.statusCode() + ").");
                // Ein Byte mehr als erlaubt lesen, um Übergröße zu erkennen.
                byte[] data = in.readNBytes((int) (MAX_DOWNLOAD_BYTES + 1));
                if (data.length > MAX_DOWNLOAD_BYTES) throw new IOException("Datei größer als 50 MB");
                return new String(data, StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Ungültige Download-Adresse.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Download abgebrochen.");
        }
    }

    /** Game and class id for the configured address, looked up on first use and after a change of address. */
    private Ids ids() throws IOException, InterruptedException {
        String base = PrefabConfig.getInstance().getCurseforgeApiUrl();
        Ids known = ids;
        if (known != null && known.base().equals(base)) return known;
        int gameId = 0;
        for (JsonElement g : get("/v1/games").getAsJsonArray("data")) {
            if (GAME_SLUG.equals(CurseForgeMod.str(g.getAsJsonObject(), "slug"))) {
                gameId = (int) CurseForgeMod.num(g.getAsJsonObject(), "id");
            }
        }
        if (gameId == 0) throw new IOException("Das Spiel ist auf CurseForge nicht zu finden.");
        int classId = 0;
        for (JsonElement c : get("/v1/categories?gameId=" + gameId + "&classesOnly=true").getAsJsonArray("data")) {
            String slug = CurseForgeMod.str(c.getAsJsonObject(), "slug");
            if (slug != null && slug.toLowerCase(Locale.ROOT).contains(CLASS_WORD)) {
                classId = (int) CurseForgeMod.num(c.getAsJsonObject(), "id");
            }
        }
        if (classId == 0) throw new IOException("Auf CurseForge gibt es keine Kategorie für Pläne.");
        ids = known = new Ids(base, gameId, classId);
        return known;
    }

    /** GET on the API with the key; only 200 counts, and every failure carries a German message. */
    private JsonObject get(String pathAndQuery) throws IOException, InterruptedException {
        PrefabConfig c = PrefabConfig.getInstance();
        HttpRequest req;
        try {
            req = HttpRequest.newBuilder(URI.create(c.getCurseforgeApiUrl() + pathAndQuery))
                    .timeout(Duration.ofSeconds(15))
                    .header("x-api-key", c.getCurseforgeApiKey())
                    .header("Accept", "application/json")
                    .header("User-Agent", "PrefabBuilder")
                    .GET().build();
        } catch (IllegalArgumentException e) {
            throw new IOException("Ungültige CurseForge-Adresse: " + c.getCurseforgeApiUrl());
        }
        HttpResponse<String> res;
        try {
            res = http.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IOException("CurseForge ist nicht erreichbar.", e);
        }
        int status = res.statusCode();
        if (status == 401 || status == 403) throw new IOException("CurseForge lehnt den API-Key ab.");
        if (status != 200) throw new IOException("CurseForge antwortet mit Fehler " + status + ".");
        return gson.fromJson(res.body(), JsonObject.class);
    }
}
