// Stand-in for the CurseForge REST API and its image CDN, serving plans from a local folder on loopback.
package standin.curseforge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, from {@code mods.json} in a data folder and the plan files next to it:
 * {@code GET /v1/games}, {@code /v1/categories}, {@code /v1/mods/search} (filter, sort, page),
 * {@code /v1/mods/{id}/files/{fileId}} and {@code …/download-url}, all with the {@code x-api-key}
 * given at start; the plan files under {@code /files/{fileId}/{name}}; and each mod's logo as a PNG
 * over https under {@code media.forgecdn.net}, whose certificate is made with keytool on first start.
 * The listing is read on every request, so edits apply at once.
 */
public final class CurseForgeStandIn implements AutoCloseable {

    private static final String HOST = "127.0.0.1";
    private static final String PASSWORD = "changeit";
    private static final Pattern FILE = Pattern.compile("/v1/mods/(\\d+)/files/(\\d+)(/download-url)?");
    private static final Pattern LOGO = Pattern.compile("/avatars/(?:thumbnails/)?(\\d+)/.*");
    private static final Gson GSON = new Gson();

    record Game(int id, String slug) {}
    record PlanClass(int id, int gameId, String name, String slug) {}
    record Mod(int id, int classId, String name, String slug, String author, String summary,
               long downloadCount, double popularity, boolean featured, String dateModified, int fileId, String file) {}
    record Listing(List<Game> games, List<PlanClass> classes, List<Mod> mods) {}

    private final Path dataDir;
    private final String apiKey;
    private final Path tlsDir;
    private final HttpServer api;
    private final HttpsServer cdn;

    /** Starts both servers on loopback; port 0 picks a free one. */
    public CurseForgeStandIn(Path dataDir, String apiKey, int apiPort, int cdnPort, Path tlsDir)
            throws IOException, GeneralSecurityException {
        this.dataDir = dataDir;
        this.apiKey = apiKey;
        this.tlsDir = tlsDir;
        api = HttpServer.create(new InetSocketAddress(HOST, apiPort), 0);
        api.createContext("/", ex -> answer(ex, this::api));
        cdn = HttpsServer.create(new InetSocketAddress(HOST, cdnPort), 0);
        cdn.setHttpsConfigurator(new HttpsConfigurator(tls()));
        cdn.createContext("/", ex -> answer(ex, this::cdn));
        api.start();
        cdn.start();
    }

    public static void main(String[] args) throws Exception {
        CurseForgeStandIn s = new CurseForgeStandIn(Path.of(arg(args, 0, "stubs/curseforge-data")),
                arg(args, 1, "standin-key"), Integer.parseInt(arg(args, 2, "8091")),
                Integer.parseInt(arg(args, 3, "8443")), Path.of(arg(args, 4, "stubs/target/cdn-tls")));
        System.out.println("CurseForge stand-in: API " + s.apiUrl() + " (x-api-key " + s.apiKey + "), images " + s.cdnUrl());
        System.out.println("JVM options for the server: " + s.jvmOptions());
    }

    /** The address to enter as the CurseForge API address. */
    public String apiUrl() {
        return "http://" + HOST + ":" + api.getAddress().getPort();
    }

    private String cdnUrl() {
        return "https://media.forgecdn.net:" + cdn.getAddress().getPort();
    }

    /** What the server's JVM needs to reach the image host: the host name and the certificate. */
    public String jvmOptions() {
        return "-Djdk.net.hosts.file=" + tlsDir.resolve("hosts").toAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + tlsDir.resolve("truststore.p12").toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD;
    }

    @Override
    public void close() {
        api.stop(0);
        cdn.stop(0);
    }

    // ---- API ----

    private Reply api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Listing l = GSON.fromJson(Files.readString(dataDir.resolve("mods.json")), Listing.class);
        if (path.startsWith("/files/")) return planFile(l, path);
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("x-api-key"))) return Reply.json(403, error("Invalid API key"));
        // All games come back in one page; the index and pageSize parameters that the public
        // endpoint accepts are ignored here.
        if (path.equals("/v1/games")) {
            JsonArray data = new JsonArray();
            l.games().forEach(g -> data.add(GSON.toJsonTree(g)));
            return Reply.json(200, page(data, 0, data.size(), data.size()));
        }
        // Only the classes of the requested game come back, each marked isClass. The public
        // CurseForge endpoint also lists ordinary categories and takes classId and classesOnly,
        // which this stub ignores.
        if (path.equals("/v1/categories")) {
            int game = num(q, "gameId", -1);
            JsonArray data = new JsonArray();
            for (PlanClass c : l.classes()) {
                if (c.gameId() != game) continue;
                JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
                o.addProperty("isClass", true);
                data.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("data", data);
            return Reply.json(200, o);
        }
        if (path.equals("/v1/mods/search")) return search(l, q);
        Matcher m = FILE.matcher(path);
        if (!m.matches()) return Reply.json(404, error("Not found"));
        Mod mod = l.mods().stream().filter(x -> x.id() == Integer.parseInt(m.group(1))
                && x.file() != null && x.fileId() == Integer.parseInt(m.group(2))).findFirst().orElse(null);
        if (mod == null) return Reply.json(404, error("File not found"));
        JsonObject o = new JsonObject();
        if (m.group(3) != null) o.addProperty("data", downloadUrl(mod));
        else o.add("data", fileJson(l, mod));
        return Reply.json(200, o);
    }

    /** Filters by game, class and the words of the name or author, sorts by the sort field, cuts one page. */
    private Reply search(Listing l, Map<String, String> q) {
        // Only gameId, classId, index, pageSize, searchFilter, sortField and sortOrder are read.
        // The public search's other filters, such as slug, categoryId or gameVersion, are ignored
        // in this stub.
        int game = num(q, "gameId", -1), cls = num(q, "classId", 0);
        int index = num(q, "index", 0), size = num(q, "pageSize", 50);
        if (game < 0 || index < 0 || size < 1 || size > 50 || index + size > 10_000) {
            return Reply.json(400, error("Bad search parameters"));
        }
        String filter = q.getOrDefault("searchFilter", "").toLowerCase(Locale.ROOT);
        // Sort fields 1 to 6 follow the public meaning: featured, popularity, last updated, name,
        // author, downloads. Any other value, including the later public sort fields, falls back
        // to ordering by mod id.
        Comparator<Mod> order = switch (num(q, "sortField", 0)) {
            case 1 -> Comparator.comparing(Mod::featured).thenComparingDouble(Mod::popularity);
            case 2 -> Comparator.comparingDouble(Mod::popularity);
            case 3 -> Comparator.comparing(x -> Instant.parse(x.dateModified()));
            case 4 -> Comparator.comparing(Mod::name, String.CASE_INSENSITIVE_ORDER);
            case 5 -> Comparator.comparing(Mod::author, String.CASE_INSENSITIVE_ORDER);
            case 6 -> Comparator.comparingLong(Mod::downloadCount);
            default -> Comparator.comparingInt(Mod::id);
        };
        if ("desc".equals(q.get("sortOrder"))) order = order.reversed();
        List<Mod> hits = l.mods().stream()
                .filter(x -> gameOf(l, x) == game && (cls == 0 || x.classId() == cls))
                .filter(x -> (x.name() + " " + x.author()).toLowerCase(Locale.ROOT).contains(filter))
                .sorted(order).toList();
        JsonArray data = new JsonArray();
        hits.subList(Math.min(index, hits.size()), Math.min(index + size, hits.size()))
                .forEach(x -> data.add(modJson(l, x)));
        return Reply.json(200, page(data, index, size, hits.size()));
    }

    /**
     * Carries only part of the public mod object, with no links, categories, screenshots or
     * latestFilesIndexes.
     */
    private JsonObject modJson(Listing l, Mod m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id());
        o.addProperty("gameId", gameOf(l, m));
        o.addProperty("classId", m.classId());
        o.addProperty("name", m.name());
        o.addProperty("slug", m.slug());
        o.addProperty("summary", m.summary());
        o.addProperty("downloadCount", m.downloadCount());
        o.addProperty("isFeatured", m.featured());
        o.addProperty("dateModified", m.dateModified());
        JsonObject author = new JsonObject();
        author.addProperty("id", Math.abs(m.author().hashCode()));
        author.addProperty("name", m.author());
        JsonArray authors = new JsonArray();
        authors.add(author);
        o.add("authors", authors);
        JsonObject logo = new JsonObject();
        logo.addProperty("modId", m.id());
        logo.addProperty("title", "logo.png");
        logo.addProperty("thumbnailUrl", cdnUrl() + "/avatars/thumbnails/" + m.id() + "/256/256/logo.png");
        logo.addProperty("url", cdnUrl() + "/avatars/" + m.id() + "/logo.png");
        o.add("logo", logo);
        JsonArray files = new JsonArray();
        if (m.file() != null) files.add(fileJson(l, m));
        o.addProperty("mainFileId", m.file() != null ? m.fileId() : 0);
        o.add("latestFiles", files);
        return o;
    }

    private JsonObject fileJson(Listing l, Mod m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.fileId());
        o.addProperty("gameId", gameOf(l, m));
        o.addProperty("modId", m.id());
        o.addProperty("displayName", m.name());
        o.addProperty("fileName", m.file());
        o.addProperty("fileDate", m.dateModified());
        o.addProperty("fileLength", dataDir.resolve(m.file()).toFile().length());
        o.addProperty("downloadUrl", downloadUrl(m));
        return o;
    }

    private String downloadUrl(Mod m) {
        // Download links point back at this API host under /files, whereas the public service
        // points them at its own file CDN.
        return apiUrl() + "/files/" + m.fileId() + "/" + m.file();
    }

    private Reply planFile(Listing l, String path) throws IOException {
        for (Mod m : l.mods()) {
            if (m.file() != null && path.equals("/files/" + m.fileId() + "/" + m.file())) {
                return new Reply(200, "application/json", Files.readAllBytes(dataDir.resolve(m.file())));
            }
        }
        return Reply.json(404, error("File not found"));
    }

    private static int gameOf(Listing l, Mod m) {
        return l.classes().stream().filter(c -> c.id() == m.classId()).mapToInt(PlanClass::gameId).findFirst().orElse(-1);
    }

    // ---- CDN ----

    /** Each mod's logo: a house in a colour of its own, drawn on request. */
    private Reply cdn(HttpExchange ex) throws IOException {
        Matcher m = LOGO.matcher(ex.getRequestURI().getPath());
        Listing l = GSON.fromJson(Files.readString(dataDir.resolve("mods.json")), Listing.class);
        Mod mod = m.matches() ? l.mods().stream().filter(x -> x.id() == Integer.parseInt(m.group(1))).findFirst().orElse(null) : null;
        if (mod == null) return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        // Every logo is a generated 256 by 256 picture of a house, whatever size the thumbnail
        // path asks for, rather than an uploaded image.
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((mod.slug().hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        g.setColor(c);
        g.fillRect(0, 0, 256, 256);
        g.setColor(c.darker().darker());
        g.fillPolygon(new int[]{40, 128, 216}, new int[]{124, 44, 124}, 3);
        g.fillRect(68, 124, 120, 92);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /**
     * Key pair for the image hosts, made with the JDK's keytool on first start, and a trust store
     * holding its certificate, plus the hosts file that points the image hosts at loopback.
     */
    private SSLContext tls() throws IOException, GeneralSecurityException {
        Path keys = tlsDir.resolve("cdn-keys.p12"), trust = tlsDir.resolve("truststore.p12");
        if (!Files.exists(keys)) {
            Files.createDirectories(tlsDir);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "cdn", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=media.forgecdn.net", "-ext", "SAN=dns:media.forgecdn.net,dns:edge.forgecdn.net",
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASSWORD)
                    .inheritIO().start();
            try {
                if (p.waitFor() != 0) throw new IOException("keytool failed");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("keytool interrupted");
            }
        }
        KeyStore ks = KeyStore.getInstance(keys.toFile(), PASSWORD.toCharArray());
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("cdn", ks.getCertificate("cdn"));
        try (OutputStream out = Files.newOutputStream(trust)) {
            ts.store(out, PASSWORD.toCharArray());
        }
        Files.writeString(tlsDir.resolve("hosts"), HOST + " media.forgecdn.net edge.forgecdn.net localhost\n");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- plumbing ----

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JsonObject o) {
            return new Reply(status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        Reply handle(HttpExchange ex) throws IOException;
    }

    private static void answer(HttpExchange ex, Handler h) throws IOException {
        Reply r;
        try {
            // Every request other than GET gets 405, though the public API also has POST
            // endpoints, such as fetching several mods by id.
            r = ex.getRequestMethod().equals("GET") ? h.handle(ex) : Reply.json(405, error("GET only"));
        } catch (RuntimeException | IOException e) {
            r = Reply.json(500, error(e.toString()));
        }
        System.out.println("curseforge " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    private static JsonObject page(JsonArray data, int index, int size, int total) {
        JsonObject p = new JsonObject();
        p.addProperty("index", index);
        p.addProperty("pageSize", size);
        p.addProperty("resultCount", data.size());
        p.addProperty("totalCount", total);
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.add("pagination", p);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int num(Map<String, String> q, String key, int fallback) {
        try {
            return q.containsKey(key) ? Integer.parseInt(q.get(key)) : fallback;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String arg(String[] args, int i, String fallback) {
        return args.length > i ? args[i] : fallback;
    }
}
