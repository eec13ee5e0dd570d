/*
 * Reading the news list: a body that is no JSON object gives null, a missing list gives none, and
 * each entry stands alone: one without id or a readable publishAt drops only itself; a missing
 * updatedAt takes publishAt, buttons need a label and an address, only a boolean true shows an
 * image, and texts keep only their string values.
 */
package de.ralradex.prefabbuilder.core.news;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NewsJsonTest {

    @Test
    void badBodiesGiveNullOrNoNews() {
        assertNull(NewsJson.parse("{\"news\": ["));
        assertNull(NewsJson.parse("[]"));
        assertNull(NewsJson.parse(""));
        assertEquals(List.of(), NewsJson.parse("{\"news\": {}}"));
    }

    @Test
    void eachEntryStandsAlone() {
        List<NewsFeed.Item> items = NewsJson.parse("""
                {"news": [
                  {"id": "a", "publishAt": "2025-01-02T03:04:05Z", "hasImage": "true",
                   "title": {"de": "Hallo", "en": 5},
                   "buttons": [{"label": {"de": "Los"}, "url": "https://example.org"},
                               {"label": {"de": "Leer"}, "url": " "}, {"url": "https://example.org"}, 3]},
                  {"publishAt": "2025-01-02T03:04:05Z"},
                  {"id": "b", "publishAt": "gestern"},
                  {"id": 7, "publishAt": "2025-01-02T03:04:05Z"},
                  "x",
                  {"id": "c", "publishAt": "2025-02-01T00:00:00Z", "updatedAt": "2025-03-01T00:00:00Z",
                   "hasImage": true, "buttons": 1}]}""");
        assertEquals(List.of("a", "c"), items.stream().map(NewsFeed.Item::id).toList());
        NewsFeed.Item a = items.get(0);
        assertEquals(a.publishAt(), a.updatedAt());
        assertFalse(a.hasImage());
        assertEquals(Map.of("de", "Hallo"), a.title());
        assertEquals(List.of(new NewsFeed.Btn(Map.of("de", "Los"), "https://example.org")), a.buttons());
        NewsFeed.Item c = items.get(1);
        assertEquals(Instant.parse("2025-03-01T00:00:00Z"), c.updatedAt());
        assertTrue(c.hasImage());
        assertEquals(List.of(), c.buttons());
    }
}
