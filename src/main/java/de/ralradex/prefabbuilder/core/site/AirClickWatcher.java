/*
 * Watches inbound player packets for interaction-chain updates and forwards Secondary and Pick
 * clicks to a Handler. install registers the watcher with PacketAdapters and keeps the returned
 * filter. uninstall deregisters that filter and clears it, so calling uninstall before install, or
 * twice, does nothing.
 */
package de.ralradex.prefabbuilder.core.site;

import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.adapter.PlayerPacketWatcher;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Lauscht auf eingehende Interaktions-Chains der Spieler und meldet
 * {@link InteractionType#Secondary}- und {@link InteractionType#Pick}-Klicks
 * an den {@link Handler}. Nur {@code initial}-Parts zählen (ein Klick pro Chain).
 */
public final class AirClickWatcher implements PlayerPacketWatcher {

    /** Empfänger der Klicks. */
    @FunctionalInterface
    public interface Handler {
        /** Klick-Chain. {@code blockPos} null = ohne Blockposition (Luftklick). */
        void chain(PlayerRef player, InteractionType type, String handItem, BlockPosition blockPos);
    }

    private final Handler handler;

    /**
     * The filter returned by registerInbound. uninstall needs it to deregister; it is null before
     * install and after uninstall.
     */
    private PacketFilter registration;

    public AirClickWatcher(Handler handler) {
        this.handler = handler;
    }

    public void install() {
        this.registration = PacketAdapters.registerInbound(this);
    }

    public void uninstall() {
        if (registration != null) {
            PacketAdapters.deregisterInbound(registration);
        }
        registration = null;
    }

    // --- PlayerPacketWatcher -------------------------------------------------

    @Override
    public void accept(PlayerRef player, Packet packet) {
        // Any other packet type, or a chains packet without an updates array, is ignored.
        if (!(packet instanceof SyncInteractionChains chains) || chains.updates == null) {
            return;
        }

        for (SyncInteractionChain c : chains.updates) {
            // Only the initial part of a chain counts, so later updates of the same chain do not
            // call the handler again. Null entries are skipped.
            if (c == null || !c.initial) {
                continue;
            }

            // Nur Secondary- und Pick-Klicks weiterreichen.
            if (c.interactionType == InteractionType.Secondary
                    || c.interactionType == InteractionType.Pick) {
                // The block position is null when the chain carries no data, which the handler
                // reads as an air click.
                handler.chain(player, c.interactionType, c.itemInHandId,
                        c.data == null ? null : c.data.blockPosition);
            }
        }
    }
}
