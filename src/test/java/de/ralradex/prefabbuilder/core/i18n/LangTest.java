/*
 * English pages: the text of a Set command is replaced by its entry in /lang/en.json, texts
 * without an entry and values that are no text stay, and German players get the page unchanged.
 */
package de.ralradex.prefabbuilder.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LangTest {

    private static List<String> values(boolean english) {
        UICommandBuilder cmd = new UICommandBuilder();
        cmd.append("Pages/X.ui");
        cmd.set("#A.Text", "Keine Treffer");
        cmd.set("#B.Text", "Gibt es nicht im Wörterbuch");
        cmd.set("#C.Visible", true);
        Lang.translate(cmd, english);
        return Arrays.stream(cmd.getCommands()).filter(c -> c.data != null)
                .map(c -> JsonParser.parseString(c.data).getAsJsonObject().get("0").getAsString()).toList();
    }

    @Test
    void translatesSetTextsWithAnEntry() {
        Lang.init();
        assertEquals(List.of("No matches", "Gibt es nicht im Wörterbuch", "true"), values(true));
        assertEquals(List.of("Keine Treffer", "Gibt es nicht im Wörterbuch", "true"), values(false));
        assertEquals("No matches", Lang.tr("Keine Treffer", true));
    }
}
