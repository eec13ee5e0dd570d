/*
 * News from the PrefabHub stand-in serving stubs/prefabhub-data: a refresh lists the items newest
 * first with their texts and fetches the image of the item that declares one; a key the hub
 * refuses empties the shown news.
 */
package de.ralradex.prefabbuilder.core.news;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.hub.PrefabHubStandIn;

class NewsServiceTest {

    /**
     * Each connect call rewrites this relative file, and the finally block deletes it, so the hub
     * address and key written here do not remain after the test.
     */
    static final Path CONFIG = Path.of("mods/PrefabBuilder/connections.json");
    static final Path DATA = Path.of("../../stubs/prefabhub-data");

    @Test
    void newsWithImageThenRefusedKey(@TempDir Path tmp) throws Exception {
        try (PrefabHubStandIn hub = new PrefabHubStandIn(DATA, tmp.resolve("suggestions.jsonl"), "hub-key", 0)) {
            connect(hub.url(), "hub-key");
            NewsService news = new NewsService();
            // refresh reads the hub address and key from the file connect has just written.
            news.refresh();
            assertEquals(List.of("build-contest", "maintenance", "welcome"),
                    news.cached().stream().map(NewsFeed.Item::id).toList());
            NewsFeed.Item item = news.cached().get(0);
            assertEquals("Building contest in December", NewsFeed.text(item.title(), "en"));
            assertEquals("https://example.com/contest", item.buttons().get(0).url());
            // The cached bytes must match the served file exactly, so the image is checked byte
            // for byte.
            assertArrayEquals(Files.readAllBytes(DATA.resolve("images/build-contest.png")), news.cachedImage(item.imageKey()));

            connect(hub.url(), "old-key");
            news.refresh();
            assertFalse(news.hasNews());
        } finally {
            Files.deleteIfExists(CONFIG);
        }
    }

    /**
     * The whole file is replaced, so only the hub address and key are present in it.
     */
    static void connect(String url, String key) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "{\"prefabHubUrl\": \"" + url + "\", \"prefabHubApiKey\": \"" + key + "\"}");
    }
}
