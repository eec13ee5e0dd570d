/*
 * Snap placing as the plugin joins it (standin.Host -> PacketAdapters -> AirClickWatcher ->
 * CoreServices.onInteraction -> SnapPlacer): a right click into the air with the wrong block only
 * hints at the right one; a pick on the hologram cell puts that block into the hand, and the next
 * right click snaps it into the cell and uses one item.
 */
package de.ralradex.prefabbuilder.core.site;

import static de.ralradex.prefabbuilder.core.site.SiteTestHost.ROW;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.freshPlan;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.placeSite;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class SnapPlacerTest {

    private static final String PLAN = "snaphut";

    @Test
    void airClickSnapsTheHeldBlockIntoTheCellLookedAtAndPickPutsTheRightBlockInHand() throws Exception {
        freshPlan(PLAN, ROW);
        Host host = new Host();
        try {
            PlayerRef sina = host.join("SnapSina");
            placeSite(host, sina, PLAN);
            host.close(sina);
            host.give(sina, "Soil_Dirt", 1);
            host.give(sina, "Rock_Stone", 3);
            // From the spawn the site spans x -1..1 at y 64, z 2; look at its middle cell.
            host.tp(sina, 0.5, 64, 0.5, 0, -28.8f);

            click(host, sina, InteractionType.Secondary);
            assertEquals("Empty", host.block(0, 64, 2));
            List<Message> chat = sina.getChat();
            assertEquals("Hier gehört Rock Stone hin.", chat.get(chat.size() - 1).getText());

            click(host, sina, InteractionType.Pick);
            assertEquals("Rock_Stone", inHand(host, sina));

            click(host, sina, InteractionType.Secondary);
            assertEquals("Rock_Stone", host.block(0, 64, 2));
            assertEquals(2, (int) host.world().callAndWait(() -> InventoryComponent.getCombined(
                    sina.getReference().getStore(), sina.getReference(), InventoryComponent.HOTBAR_FIRST)
                    .count("Rock_Stone")));
        } finally {
            host.quit();
        }
    }

    private static void click(Host host, PlayerRef p, InteractionType type) {
        host.click(p, type, null);
        host.sync();
    }

    private static String inHand(Host host, PlayerRef p) throws Exception {
        return host.world().callAndWait(() -> {
            Ref<EntityStore> ref = p.getReference();
            return ref.getStore().getComponent(ref, InventoryComponent.Hotbar.getComponentType())
                    .getItemInHand().getItemId();
        });
    }
}
