/*
 * The five hotkeys as the plugin registers them, pressed through standin.Host: without a selected
 * site and without the right they refuse in chat; on a site placed through the screen they open the
 * panel, step the layer, hide and show the hologram and start and stop auto-build, each with its
 * chat line.
 */
package de.ralradex.prefabbuilder.core.input;

import static de.ralradex.prefabbuilder.core.site.SiteTestHost.freshPlan;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.placeSite;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.ralradex.prefabbuilder.core.ui.MainPage;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class HotkeysTest {

    private static final String PLAN = "hotkeyhut";

    @Test
    void hotkeysRefuseOrActOnTheSelectedSiteWithTheirChatLines() throws Exception {
        freshPlan(PLAN, """
                {"blocks":[{"x":0,"y":0,"z":0,"name":"Rock_Stone"},{"x":1,"y":0,"z":0,"name":"Rock_Stone"},
                 {"x":0,"y":1,"z":0,"name":"Wood_Oak_Planks"}]}""");
        Host host = new Host();
        try {
            PlayerRef hugo = host.join("HotkeyHugo");
            host.perm("HotkeyHugo", "-prefabbuilder.site.edit");
            host.key(hugo, Hotkeys.LAYER_NEXT);
            assertEquals(List.of("[PrefabBuilder] You don't have permission for that."), chat(hugo));

            PlayerRef hanna = host.join("HotkeyHanna");
            host.key(hanna, Hotkeys.HOLOGRAM);
            assertEquals(List.of("[PrefabBuilder] Select a build site in PrefabBuilder first."), chat(hanna));

            placeSite(host, hanna, PLAN);
            host.close(hanna);
            assertTrue(host.key(hanna, Hotkeys.OPEN));
            assertInstanceOf(MainPage.class, host.pages(hanna).getCustomPage());
            host.close(hanna);
            for (String key : List.of(Hotkeys.LAYER_NEXT, Hotkeys.LAYER_NEXT, Hotkeys.LAYER_PREV,
                    Hotkeys.HOLOGRAM, Hotkeys.HOLOGRAM, Hotkeys.AUTOBUILD, Hotkeys.AUTOBUILD)) {
                host.key(hanna, key);
            }
            assertEquals(List.of("Layer 1/2", "Layer 2/2", "Layer 1/2", "Hologram hidden.", "Hologram shown.",
                    "Auto-build started.", "Auto-build stopped."),
                    chat(hanna).stream().skip(1).map(t -> t.substring("[PrefabBuilder] ".length())).toList());
        } finally {
            host.quit();
        }
    }

    /** The plugin's own chat lines (auto-build may add others of its own). */
    private static List<String> chat(PlayerRef p) {
        return p.getChat().stream().map(Message::getText).filter(t -> t.startsWith("[PrefabBuilder] ")).toList();
    }
}
