/*
 * Totals item quantities per item id across a player's combined inventory containers, and
 * tolerates an inventory that cannot be read.
 */
package de.ralradex.prefabbuilder.core.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

public final class Inventories {

    private Inventories() {
    }

    /**
     * Walks every slot of the combined container, skipping empty slots and stacks without an id,
     * and sums quantities per id, so stacks of 16 and 8 of one item give 24. Returns an empty map
     * when no container exists, and a partial map if a runtime exception stops the walk.
     */
    public static Map<String, Integer> count(ComponentAccessor<EntityStore> store, Ref<EntityStore> player) {
        Map<String, Integer> result = new HashMap<>();
        try {

            CombinedItemContainer all = InventoryComponent.getCombined(store, player, InventoryComponent.HOTBAR_FIRST);
            if (all == null) {
                return result;
            }
            for (short i = 0; i < all.getCapacity(); i++) {
                ItemStack stack = all.getItemStack(i);
                if (stack != null && !stack.isEmpty() && stack.getItemId() != null) {
                    result.merge(stack.getItemId(), stack.getQuantity(), Integer::sum);
                }
            }
        } catch (RuntimeException ignored) {
            // inventory not accessible; return what was counted so far
        }
        return result;
    }
}
