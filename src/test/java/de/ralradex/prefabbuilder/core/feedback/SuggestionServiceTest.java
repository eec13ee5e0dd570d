/*
 * A suggestion as the feedback page sends it, to the PrefabHub stand-in: the first one arrives,
 * the same text from the same player again is refused with the page's message for it.
 */
package de.ralradex.prefabbuilder.core.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralradex.prefabbuilder.prefab.config.PrefabConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.hub.PrefabHubStandIn;

class SuggestionServiceTest {

    /**
     * The connections file uses a fixed relative path outside the temporary folder. The finally
     * block removes it again.
     */
    static final Path CONFIG = Path.of("mods/PrefabBuilder/connections.json");

    @Test
    void acceptedThenSameRefused(@TempDir Path tmp) throws Exception {
        Path kept = tmp.resolve("suggestions.jsonl");
        // Suggestions the hub accepts are appended to kept inside the temporary folder, where the
        // test can read them back.
        try (PrefabHubStandIn hub = new PrefabHubStandIn(Path.of("../../stubs/prefabhub-data"), kept, "hub-key", 0)) {
            Files.createDirectories(CONFIG.getParent());
            // The URL and key point the service at this hub, and the key matches the one the hub
            // was built with.
            Files.writeString(CONFIG, "{\"prefabHubUrl\": \"" + hub.url() + "\", \"prefabHubApiKey\": \"hub-key\"}");
            String json = SuggestionForm.toJson(PrefabConfig.getInstance().getPrefabHubServerId(), UUID.randomUUID(),
                    "Alex", "idee", "  Bitte mehr Brücken in der Bibliothek. ", "1.0.0", "de");
            SuggestionService service = new SuggestionService();

            int first = service.send(json);
            assertTrue(SuggestionForm.success(first));
            assertEquals("Danke! Dein Vorschlag ist angekommen.", SuggestionForm.message(first));
            // The stored text is the trimmed form, without the leading and trailing spaces of the
            // input.
            assertTrue(Files.readString(kept).contains("\"text\":\"Bitte mehr Brücken in der Bibliothek.\""));
            // Sending the identical JSON a second time returns the status that maps to the
            // duplicate message.
            assertEquals("Diesen Vorschlag hast du schon geschickt.", SuggestionForm.message(service.send(json)));
        } finally {
            Files.deleteIfExists(CONFIG);
        }
    }
}
