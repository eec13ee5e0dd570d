/*
 * Polls the news list over HTTP, downloads the images of items that declare one, and keeps both in
 * memory for UI code that reads them from other threads. refresh is the only writer: it fetches
 * the list, walks its items fetching images that are neither cached nor known to fail, prunes both
 * image sets to the current keys, and publishes the list last. A failed list fetch empties the
 * shown news and raises a failure streak that nextDelayMinutes turns into a longer polling
 * interval. warnOnce limits repeated failures to one log line until a list fetch succeeds.
 */
package de.ralradex.prefabbuilder.core.news;

import com.hypixel.hytale.logger.HytaleLogger;

import de.ralradex.prefabbuilder.prefab.config.PrefabConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holt den PrefabHub-News-Feed samt Bildern und cacht beides für die UI:
 * die Liste in {@link #cached()}, Bildbytes je {@code id@updatedAt} in
 * {@link #cachedImage(String)}.
 *
 * <p>Auth übers {@code X-Api-Key} der PrefabHub-Verbindung.
 */
public final class NewsService {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Obergrenze je News-Bild (Bytes). */
    private static final long MAX_IMAGE_BYTES = 4L * 1024 * 1024;

    /**
     * One client serves all requests: 8 s to connect, redirects followed except from HTTPS to
     * HTTP, and each request sets its own 15 s timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Set by warnOnce after its first message and cleared only by a successful list fetch.
     */
    private volatile boolean loggedFailure;

    /** Zuletzt erfolgreich geladene Liste – gelesen vom UI-Aufbau. */
    private volatile List<NewsFeed.Item> cachedList = List.of();
    /** imageKey → Bildbytes – gelesen vom UI-Aufbau ({@code cachedImage}) */
    private final Map<String, byte[]> cachedImages = new ConcurrentHashMap<>();
    /** imageKeys mit dauerhaftem Fehler (4xx, leer oder zu groß): werden
     *  nicht bei jeder Aktualisierung neu geholt. */
    private final Set<String> failedImages = ConcurrentHashMap.newKeySet();

    /** Fehlschläge in Folge – steuert das Backoff der Aufrufer. */
    private volatile int failureStreak;
    /**
     * Only one refresh runs at a time; a concurrent caller returns at once without waiting and
     * leaves the caches as they are.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();

    /** Nur mit PrefabHub-URL+Key aktiv. */
    public boolean configured() {
        PrefabConfig c = PrefabConfig.getInstance();
        // Reads the configuration on every call, so a cleared URL or key switches the service off
        // at the next refresh.
        return !c.getPrefabHubUrl().isBlank() && !c.getPrefabHubApiKey().isBlank();
    }

    /** Zuletzt erfolgreich geladener Feed (leer, wenn keiner vorliegt). */
    public List<NewsFeed.Item> cached() {
        return cachedList;
    }

    /** Gecachte Bytes eines Bildes (per imageKey) oder {@code null}
     *   (noch nicht geholt / fehlgeschlagen). */
    public byte[] cachedImage(String imageKey) {
        // A null key returns null before reaching the map, because ConcurrentHashMap rejects null
        // keys.
        return imageKey == null ? null : cachedImages.get(imageKey);
    }

    /** {@code true}, sobald der Cache etwas enthält. */
    public boolean hasNews() {
        return !cachedList.isEmpty();
    }

    /** Gewünschter Abstand bis zur nächsten Abfrage: normal 5&nbsp;min,
     *  bei Fehlschlägen 10&nbsp;min je Fehlschlag, höchstens 60&nbsp;min. */
    public long nextDelayMinutes() {
        // Example: one failure gives 10, three give 30, and six or more reach the cap of 60.
        return failureStreak == 0 ? 5 : Math.min(60, 10L * failureStreak);
    }

    /** Aktualisierung ohne Neuversuch gescheiterter Bilder. */
    public void refresh() {
        refresh(false);
    }

    /** Aktualisierung; bei manuellem Aufruf werden auch jene Bilder neu
     *   versucht, deren Abruf zuvor dauerhaft gescheitert war. */
    public void refresh(boolean manual) {
        // The clear runs before the configuration check, so a manual refresh always forgets
        // earlier permanent image failures.
        if (manual) failedImages.clear();
        if (!configured()) {
            // Without configuration every cache is emptied and failureStreak stays unchanged.
            cachedList = List.of();
            cachedImages.clear();
            failedImages.clear();
            return;
        }
        // nur eine Aktualisierung gleichzeitig.
        if (!refreshing.compareAndSet(false, true)) return;
        try {
            List<NewsFeed.Item> list = fetchList();
            if (list == null) {
                // A failed list fetch discards the shown feed and its images but keeps
                // failedImages, so known-bad images are still skipped once the feed comes back.
                failureStreak++;
                cachedList = List.of();  // Feed weg bedeutet Bild-Cache leeren
                cachedImages.clear();
                return;
            }
            // Success resets the interval to 5 minutes and re-arms warnOnce.
            failureStreak = 0;
            loggedFailure = false;

            Set<String> keys = new HashSet<>();
            for (NewsFeed.Item it : list) {
                if (!it.hasImage()) continue;
                String key = it.imageKey();
                keys.add(key);
                // Images are fetched one after another on the calling thread, so a slow image
                // delays publishing the list.
                if (cachedImages.containsKey(key)) continue;   // bereits gecacht
                if (failedImages.contains(key)) continue;      // bekannt unabholbar
                ImageResult r = fetchImage(it);
                if (r.data() != null) {
                    cachedImages.put(key, r.data());
                } else if (r.permanent()) {
                    // A recorded key is skipped by every later refresh until a manual refresh
                    // clears it or its item leaves the feed.
                    failedImages.add(key);
                }
                // vorübergehende Fehler: beim nächsten Aufruf erneut versuchen.
            }
            // Cache nicht nur wachsen lassen: verschwundene Nachrichten/Bilder
            cachedImages.keySet().retainAll(keys);
            // Pruning to the current keys also drops old bytes when an item's updatedAt changes,
            // because the key changes too and the new version is fetched under it.
            failedImages.retainAll(keys);

            // Liste zuletzt publishen, nachdem die Bilder geholt sind.
            cachedList = list;
        } finally {
            // Released in finally so that an exception during fetching or pruning cannot block
            // every later refresh.
            refreshing.set(false);
        }
    }

    // ── PrefabHub-News-Contract ──────────────────────────────────────

    /** {@code null} = nicht konfiguriert oder Abruf fehlgeschlagen. */
    private List<NewsFeed.Item> fetchList() {
        PrefabConfig c = PrefabConfig.getInstance();
        String base = c.getPrefabHubUrl();
        String key = c.getPrefabHubApiKey();
        // The configuration is read again here; a blank URL or key counts as a failed fetch.
        if (base.isBlank() || key.isBlank()) return null;
        try {
            // The base URL is joined as is, so a trailing slash on it would appear doubled in the
            // path.
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/news/list"))
                    .timeout(Duration.ofSeconds(15))
                    .header("X-Api-Key", key)
                    .header("User-Agent", "PrefabBuilder")
                    .GET().build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, including other 2xx codes, counts as a failed fetch.
            if (res.statusCode() != 200) {
                warnOnce("PrefabHub /news/list lieferte HTTP " + res.statusCode());
                return null;
            }
            List<NewsFeed.Item> list = NewsJson.parse(res.body());
            if (list == null) warnOnce("PrefabHub /news/list lieferte kein gültiges JSON");
            return list;
        } catch (Exception e) {             // InterruptedException / IOException / RuntimeException
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread still sees the interrupt.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            warnOnce("PrefabHub /news/list nicht erreichbar: " + e);
            return null;
        }
    }

    /**
     * News-Bild {@code /image?id=…&v=<updatedAtMs>} als Bytes.
     * {@code permanent} = ein erneuter Versuch ist zwecklos (4xx, leer oder
     * zu groß); Netzfehler und 5xx gelten als vorübergehend.
     */
    private ImageResult fetchImage(NewsFeed.Item it) {
        PrefabConfig c = PrefabConfig.getInstance();
        String base = c.getPrefabHubUrl();
        String key = c.getPrefabHubApiKey();
        // Reported as transient so the key is not recorded as permanently failed while the service
        // is unconfigured.
        if (base.isBlank() || key.isBlank()) return ImageResult.TRANSIENT;  // nicht permanent
        try {
            // Uses the same updatedAt-or-publishAt fallback as imageKey, so v equals the
            // millisecond part of the cache key.
            Instant v = it.updatedAt() != null ? it.updatedAt() : it.publishAt();
            // The id is URL-encoded so characters such as & or spaces cannot break the query
            // string.
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/image?id="
                            + URLEncoder.encode(it.id(), StandardCharsets.UTF_8)
                            + "&v=" + v.toEpochMilli()))
                    .timeout(Duration.ofSeconds(15))
                    .header("X-Api-Key", key)
                    .header("User-Agent", "PrefabBuilder")
                    .GET().build();
            HttpResponse<byte[]> res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            int status = res.statusCode();
            // Example: 404 is permanent, while 500, 503 and any other non-200 code such as 204 or
            // an unfollowed redirect are transient.
            if (status != 200) return status >= 400 && status < 500
                    ? ImageResult.PERMANENT : ImageResult.TRANSIENT;
            byte[] data = res.body();
            // Bodies larger than MAX_IMAGE_BYTES (4,194,304 bytes) or with no content are
            // permanent failures.
            if (data == null || data.length == 0 || data.length > MAX_IMAGE_BYTES) {
                return ImageResult.PERMANENT;
            }
            return new ImageResult(data, false);
        } catch (RuntimeException e) {
            // Runtime failures, for example a malformed URI built from the configured base, go
            // through warnOnce; IO errors and interrupts below return without logging.
            warnOnce("PrefabHub /image nicht erreichbar: " + e);
            return ImageResult.TRANSIENT;
        } catch (Exception e) {             // InterruptedException / IOException
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return ImageResult.TRANSIENT;
        }
    }

    /** Ergebnis eines Bildabrufs ({@code data} null &rarr; Fehlschlag); {@code permanent}
     *  sagt, ob ein erneuter Versuch zwecklos ist. */
    private record ImageResult(byte[] data, boolean permanent) {
        /**
         * Shared failure results; both carry null data, which refresh treats as "no image".
         */
        static final ImageResult TRANSIENT = new ImageResult(null, false);
        static final ImageResult PERMANENT = new ImageResult(null, true);
    }

    /** Nur den ersten Fehler loggen; nach erfolgreichem Abruf wieder scharf. */
    private void warnOnce(String message) {
        // Every message after the first is suppressed until a successful list fetch clears the
        // flag, so a failure that repeats on every poll is logged once.
        if (loggedFailure) return;
        loggedFailure = true;
        // Passed as an argument to a %s pattern so the message text is never interpreted as a
        // format string.
        LOGGER.atWarning().log("%s", message);
    }

}
