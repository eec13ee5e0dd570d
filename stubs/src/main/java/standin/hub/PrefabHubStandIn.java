// Stand-in for the PrefabHub news and suggestions server: news from a local folder, suggestions kept in a file.
package standin.hub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * {@code GET /news/list} serves {@code news.json} of the data folder, newest first;
 * {@code GET /image?id=…} serves {@code images/<id>.png}; {@code POST /feedback} checks a
 * suggestion and keeps it, one JSON line each in the suggestions file, answering 201, or 400
 * (fields or text length), 409 (the same text from the same player again) or 429 (more than
 * {@value #PER_HOUR} from one player within an hour). Every request needs the {@code X-Api-Key}
 * given at start, else 403.
 */
public final class PrefabHubStandIn implements AutoCloseable {

    private static final Set<String> CATEGORIES = Set.of("idee", "fehler", "sonstiges");
    private static final int PER_HOUR = 5;
    private static final Gson GSON = new Gson();

    private final Path dataDir;
    private final Path suggestionsFile;
    private final String apiKey;
    private final List<JsonObject> kept = new ArrayList<>();
    private final HttpServer server;

    /** Starts on loopback (port 0 picks a free one) and reads the suggestions kept before. */
    public PrefabHubStandIn(Path dataDir, Path suggestionsFile, String apiKey, int port) throws IOException {
        this.dataDir = dataDir;
        this.suggestionsFile = suggestionsFile;
        this.apiKey = apiKey;
        if (Files.exists(suggestionsFile)) {
            for (String line : Files.readAllLines(suggestionsFile)) {
                if (!line.isBlank()) kept.add(GSON.fromJson(line, JsonObject.class));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PrefabHubStandIn s = new PrefabHubStandIn(Path.of(args.length > 0 ? args[0] : "stubs/prefabhub-data"),
                Path.of(args.length > 3 ? args[3] : "stubs/target/prefabhub-suggestions.jsonl"),
                args.length > 2 ? args[2] : "standin-key", Integer.parseInt(args.length > 1 ? args[1] : "8092"));
        System.out.println("PrefabHub stand-in: " + s.url() + " (X-Api-Key " + s.apiKey + ")");
    }

    /** The address to enter as the PrefabHub address. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int status;
        String type = "application/json";
        byte[] body = new byte[0];
        try {
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
                status = 403;
            } else if (route.equals("GET /news/list")) {
                status = 200;
                body = newsList().getBytes(StandardCharsets.UTF_8);
            } else if (route.equals("GET /image")) {
                Path image = image(ex.getRequestURI().getRawQuery());
                status = image != null ? 200 : 404;
                if (image != null) {
                    type = "image/png";
                    body = Files.readAllBytes(image);
                }
            } else if (route.equals("POST /feedback")) {
                status = feedback(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                status = 404;
            }
        } catch (RuntimeException | IOException e) {
            status = 500;
        }
        System.out.println("prefabhub " + route + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The items of news.json, newest {@code publishAt} first; the file is read on every call. */
    private String newsList() throws IOException {
        JsonObject file = GSON.fromJson(Files.readString(dataDir.resolve("news.json")), JsonObject.class);
        List<JsonElement> items = new ArrayList<>(file.getAsJsonArray("news").asList());
        items.sort(Comparator.comparing((JsonElement e) -> Instant.parse(e.getAsJsonObject().get("publishAt").getAsString())).reversed());
        JsonArray news = new JsonArray();
        items.forEach(news::add);
        JsonObject o = new JsonObject();
        o.add("news", news);
        return o.toString();
    }

    /** {@code images/<id>.png} for {@code id=…} in the query, or null; {@code v} only defeats caches. */
    private Path image(String rawQuery) {
        if (rawQuery == null) return null;
        for (String part : rawQuery.split("&")) {
            if (!part.startsWith("id=")) continue;
            String id = URLDecoder.decode(part.substring(3), StandardCharsets.UTF_8);
            Path p = dataDir.resolve("images").resolve(id + ".png");
            return id.matches("[A-Za-z0-9_-]+") && Files.isRegularFile(p) ? p : null;
        }
        return null;
    }

    /** Checks and keeps one suggestion; returns the status. */
    private synchronized int feedback(String body) throws IOException {
        JsonObject o;
        try {
            o = GSON.fromJson(body, JsonObject.class);
        } catch (RuntimeException e) {
            return 400;
        }
        if (o == null) return 400;
        String server = str(o, "serverId"), player = str(o, "playerId"), text = str(o, "text").strip();
        int length = text.codePointCount(0, text.length());
        if (server.isBlank() || !CATEGORIES.contains(str(o, "category")) || length < 10 || length > 1000) return 400;
        try {
            UUID.fromString(player);
        } catch (IllegalArgumentException e) {
            return 400;
        }
        Instant hourAgo = Instant.now().minus(Duration.ofHours(1));
        int recent = 0;
        for (JsonObject k : kept) {
            if (!server.equals(str(k, "serverId")) || !player.equals(str(k, "playerId"))) continue;
            if (text.equals(str(k, "text").strip())) return 409;
            if (Instant.parse(str(k, "receivedAt")).isAfter(hourAgo)) recent++;
        }
        if (recent >= PER_HOUR) return 429;
        o.addProperty("receivedAt", Instant.now().toString());
        kept.add(o);
        Files.createDirectories(suggestionsFile.toAbsolutePath().getParent());
        Files.writeString(suggestionsFile, o + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("prefabhub suggestion: " + o);
        return 201;
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() ? v.getAsString() : "";
    }
}
