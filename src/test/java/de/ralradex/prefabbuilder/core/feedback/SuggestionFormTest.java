/*
 * The suggestion form's rules: the text is trimmed (also of no-break spaces and a BOM) and counted
 * in code points against 10 and 1000, the player name is cut to 32 code points, and only 201
 * counts as delivered.
 */
package de.ralradex.prefabbuilder.core.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class SuggestionFormTest {

    private static final String TOO_SHORT = "Bitte schreib mindestens 10 Zeichen.";

    @Test
    void checkCountsTrimmedCodePoints() {
        assertEquals(TOO_SHORT, SuggestionForm.check(null));
        // The string holds only space, no-break space, BOM, tab and newline, so it trims to
        // nothing.
        assertEquals(TOO_SHORT, SuggestionForm.check(" \u00a0\ufeff\t\n "));
        // After trimming, nine digits remain, one short of the minimum.
        assertEquals(TOO_SHORT, SuggestionForm.check("\ufeff\u00a0123456789\u00a0 "));
        // Nine digits plus one emoji are eleven chars but ten code points, which is exactly the
        // minimum.
        assertNull(SuggestionForm.check("123456789\uD83D\uDE00"));
        // 1000 letters remain after the spaces are trimmed, so the upper bound is inclusive.
        assertNull(SuggestionForm.check(" " + "a".repeat(1000) + " "));
        assertEquals("Höchstens 1000 Zeichen.", SuggestionForm.check("a".repeat(1001)));
        // 1000 emoji are 2000 chars but 1000 code points, so they pass.
        assertNull(SuggestionForm.check("\uD83D\uDE00".repeat(1000)));
    }

    @Test
    void bodyCutsTheNameAndTrimsTheText() {
        JsonObject o = JsonParser.parseString(SuggestionForm.toJson("srv", UUID.randomUUID(),
                "\uD83D\uDE00".repeat(40), "idee", "\u00a0Mehr Türen bitte \n", "1.0", "de")).getAsJsonObject();
        // Forty emoji are cut to 32 code points; cutting 32 chars would have kept only 16 emoji.
        assertEquals("\uD83D\uDE00".repeat(32), o.get("playerName").getAsString());
        assertEquals("Mehr Türen bitte", o.get("text").getAsString());
        assertEquals("idee", o.get("category").getAsString());
    }

    @Test
    void onlyCreatedCountsAsDelivered() {
        // 200 is a success status but not 201, so it does not count as delivered.
        assertFalse(SuggestionForm.success(200));
        assertEquals("PrefabHub ist gerade nicht erreichbar – bitte später nochmal.", SuggestionForm.message(-1));
    }
}
