/*
 * The deposit window through the plugin's start, opened from the sites view: while it is open the
 * plan's materials move from it into the site's deposit, only as many as the plan still needs;
 * on close the rest (and anything the plan does not use) goes back to the inventory, and the
 * deposit is saved with the site.
 */
package de.ralradex.prefabbuilder.core.site;

import static de.ralradex.prefabbuilder.core.site.SiteTestHost.SITES;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.WALL;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.act;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.await;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.freshPlan;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.placeSite;
import static de.ralradex.prefabbuilder.core.site.SiteTestHost.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Host;

class DepositWindowTest {

    @Test
    void windowFeedsTheDepositUpToTheNeedAndGivesBackTheRest() throws Exception {
        freshPlan("deposit_hut", WALL);
        Host host = new Host();
        try {
            PlayerRef p = host.join("Depositor");
            placeSite(host, p, "deposit_hut");
            host.give(p, "Rock_Stone", 5);
            host.give(p, "Soil_Dirt", 3);

            act(host, p, "sitedeposit", Map.of(), () -> host.pages(p).getPage() == Page.Bench);
            assertEquals(5, host.put(p, "Rock_Stone", 5));
            assertEquals(3, host.put(p, "Soil_Dirt", 3));
            // Taken in while the window is open: the two stones the plan needs.
            await(() -> window(p).getItemContainer().count("Rock_Stone") == 3);
            assertEquals(3, window(p).getItemContainer().count("Soil_Dirt"));
            assertTrue(host.close(p));

            assertEquals(3, count(host, p, "Rock_Stone"));
            assertEquals(3, count(host, p, "Soil_Dirt"));
            Path file = SITES.resolve(p.getUuid() + ".json");
            await(() -> read(file).replaceAll("\\s", "").contains("\"deposit\":{\"items\":{\"Rock_Stone\":2}}"));
        } finally {
            host.quit();
        }
    }

    private static ContainerWindow window(PlayerRef p) {
        Ref<EntityStore> ref = p.getReference();
        return (ContainerWindow) ref.getStore().getComponent(ref, Player.getComponentType())
                .getWindowManager().getWindows().get(0);
    }

    private static int count(Host host, PlayerRef p, String item) {
        Ref<EntityStore> ref = p.getReference();
        return host.world().callAndWait(() -> InventoryComponent
                .getCombined(ref.getStore(), ref, InventoryComponent.HOTBAR_FIRST).count(item));
    }
}
