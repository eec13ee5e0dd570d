/*
 * Opens a 54-slot container window as a Bench page, through which a player feeds a site's deposit.
 * The plan's need is computed once at open. Every two seconds a scheduled task hops to the world
 * thread and moves items the plan still needs from the window into the site's MaterialStock.
 * Closing sets a shared flag, cancels the task, and then, on the world thread, absorbs one last
 * time, returns leftovers to the player's inventory (or drops them) and runs onChanged. The closed
 * flag and the one-element task array are the only state shared between the close handler and the
 * periodic task.
 */
package de.ralradex.prefabbuilder.core.site;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.world.WorldThread;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Offenes Vorratsfenster. Was im Fenster an Plan-Material liegt, wandert
 * periodisch in den Vorrat, soweit der Plan es noch braucht; beim Schließen
 * wird ein letztes Mal eingelagert und der Rest geht zurück ins Inventar.
 */
public final class DepositWindow {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Slots des Vorratsfensters. */
    private static final short SLOTS = 54;

    /** Abschöpf-Takt. */
    private static final long ABSORB_SECONDS = 2;

    private DepositWindow() {}

    /**
     * Öffnet das Fenster. {@code onChanged} läuft, wenn Material in den
     * Vorrat gewandert ist, und beim Schließen.
     */
    public static void open(Player player, Ref<EntityStore> ref,
                            Store<EntityStore> store, BuildSite site,
                            ScheduledExecutorService executor,
                            Runnable onChanged) {
        MaterialStock dep = site.deposit();
        World world = store.getExternalData().getWorld();

        // A fresh container. Items put in it live only here until absorb moves them to the deposit
        // or returnLeftovers hands them back.
        SimpleItemContainer box = new SimpleItemContainer(SLOTS);

        // Planbedarf einmalig beim Öffnen ermitteln
        Map<String, Integer> planNeed = new LinkedHashMap<>();

        // With the whole plan and an empty inventory map, each line counts every block that is not
        // yet correct. Items with zero need are left out, so absorb treats them like foreign
        // items.
        for (SiteMaterials.Line l : SiteMaterials.remaining(site, false, Map.of())) {
            if (l.remaining() > 0) {
                planNeed.put(l.itemId(), l.remaining());
            }
        }

        ContainerWindow window = new ContainerWindow(box);
        // Set by the close handler and read on the scheduler and world threads, so it must be
        // atomic.
        AtomicBoolean closed = new AtomicBoolean(false);
        // A one-element array so the close lambda, created before scheduling, can reach the future
        // assigned later. If close fires before that assignment, task[0] is still null and the
        // closed flag alone stops the ticks.
        ScheduledFuture<?>[] task = new ScheduledFuture[1];

        window.registerCloseEvent(ev -> {
            closed.set(true);

            if (task[0] != null) {
                // cancel(false) lets a tick that is already running finish. Its world-thread step
                // then sees closed and moves nothing.
                task[0].cancel(false);
            }

            // Absorb runs before the return so needed items reach the deposit and only the rest
            // goes back to the player.
            WorldThread.run(world, "Vorrat schließen", () -> {
                absorb(box, dep, planNeed);
                returnLeftovers(box, store, ref);
                onChanged.run();
            });
        });

        player.getPageManager().setPageWithWindows(
                ref, store, Page.Bench, true, new Window[] { window });

        // The initial delay and the period are both ABSORB_SECONDS, so the first absorb happens
        // two seconds after opening.
        task[0] = executor.scheduleAtFixedRate(
                WorldThread.guarded("Vorrat einlagern",
                        () -> {
                            // This cheap check on the executor thread avoids queueing world tasks
                            // after the window has closed.
                            if (closed.get()) {
                                return;
                            }

                            WorldThread.run(world, "Vorrat einlagern", () -> {
                                // The flag is checked again on the world thread because the window
                                // may have closed since the task was queued. onChanged runs only
                                // when at least one item moved.
                                if (!closed.get()
                                        && absorb(box, dep, planNeed) > 0) {
                                    onChanged.run();
                                }
                            });
                        }),
                ABSORB_SECONDS, ABSORB_SECONDS, TimeUnit.SECONDS);
    }

    /** Nimmt Plan-Items bis zum Restbedarf in den Vorrat auf; der Rest bleibt im Fenster. */
    private static int absorb(SimpleItemContainer box, MaterialStock dep,
                              Map<String, Integer> planNeed) {
        int moved = 0;

        for (short s = 0; s < box.getCapacity(); s++) {
            ItemStack st = box.getItemStack(s);

            if (st == null || st.isEmpty()) {
                continue;
            }

            Integer need = planNeed.get(st.getItemId());

            if (need == null) {
                continue;  // kein Plan-Item → bleibt für die Rückgabe
            }

            // planNeed is fixed at open, so the current deposit is subtracted here. Example: need
            // 64 and 50 already deposited give 14; a stack of 20 then gives take=14 and leaves 6
            // in the slot. max(0, …) covers a deposit that already exceeds the need.
            int stillNeeded = Math.max(0, need - dep.get(st.getItemId()));

            if (stillNeeded <= 0) {
                continue;  // Bedarf gedeckt → bleibt für die Rückgabe
            }

            int take = Math.min(st.getQuantity(), stillNeeded);

            dep.add(st.getItemId(), take);
            moved += take;

            int rest = st.getQuantity() - take;
            // The slot is replaced by the reduced stack, or emptied once the whole stack was
            // taken.
            box.setItemStackForSlot(s, rest <= 0 ? ItemStack.EMPTY : st.withQuantity(rest));
        }

        // Total units moved over all slots; the periodic task runs onChanged only when this is
        // greater than 0.
        return moved;
    }

    /** Gibt alles Verbliebene ins Inventar zurück oder lässt es fallen. */
    private static void returnLeftovers(SimpleItemContainer box,
                                        Store<EntityStore> store, Ref<EntityStore> ref) {
        try {
            // The player's combined inventory container, which receives the leftovers.
            CombinedItemContainer inv = InventoryComponent.getCombined(
                    store, ref, InventoryComponent.HOTBAR_FIRST);

            for (short s = 0; s < box.getCapacity(); s++) {
                ItemStack st = box.getItemStack(s);

                if (st != null && !st.isEmpty()) {
                    SimpleItemContainer.addOrDropItemStack(store, ref, inv, st);
                    // The slot is cleared after each hand-back, so a later pass cannot return the
                    // same stack twice.
                    box.setItemStackForSlot(s, ItemStack.EMPTY);
                }
            }
        } catch (RuntimeException e) {
            // On failure, the error is logged at fine level, and slots not handed back yet keep
            // their items in the box.
            LOGGER.atFine().log("Vorrat-Rückgabe fehlgeschlagen: %s", e.getMessage());
        }
    }
}
