/*
 * Posts a prepared JSON suggestion to the PrefabHub feedback endpoint. It reads the address and
 * key from PrefabConfig on every call and returns the raw status code for SuggestionForm to
 * interpret. Every failure is turned into -1, and only the first one is logged.
 */
package de.ralradex.prefabbuilder.core.feedback;

import com.hypixel.hytale.logger.HytaleLogger;

import de.ralradex.prefabbuilder.prefab.config.PrefabConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Schickt Vorschläge an {@code POST {prefabhub}/feedback}.
 */
public final class SuggestionService {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * One client per service instance; connecting may take up to 8 s, and the whole request is
     * limited to 15 s below.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /** Nur die erste Störung wird geloggt. */
    private volatile boolean loggedFailure;

    /**
     * Sendet den fertigen JSON-Body.
     *
     * @return der HTTP-Status (201/400/…), oder {@code -1} wenn nichts gesendet wurde oder keine Antwort kam.
     */
    public int send(String json) {
        PrefabConfig c = PrefabConfig.getInstance();
        String base = c.getPrefabHubUrl();
        String key = c.getPrefabHubApiKey();
        // Blank settings return -1 without a request, and message then shows the unreachable text.
        if (base.isBlank() || key.isBlank()) {
            // Ohne Adresse oder Schlüssel wird nichts gesendet
            return -1;
        }

        try {
            // A malformed base address makes URI.create throw, and the general catch below turns
            // that into -1.
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/feedback"))
                    .timeout(Duration.ofSeconds(15))
                    .header("X-Api-Key", key)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "PrefabBuilder")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            // The response body is discarded; only the status code is used.
            return http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the blocking send cleared, so that callers further
            // up can still see it.
            Thread.currentThread().interrupt();
            warnOnce(e);
            return -1;
        } catch (Exception e) {
            warnOnce(e);
            return -1;
        }
    }

    private void warnOnce(Exception e) {
        // The flag is never reset, so after the first failure no later failure of this instance is
        // logged.
        if (loggedFailure) return;
        loggedFailure = true;
        LOGGER.atWarning().log("PrefabHub /feedback nicht erreichbar: %s", e.toString());
    }
}
