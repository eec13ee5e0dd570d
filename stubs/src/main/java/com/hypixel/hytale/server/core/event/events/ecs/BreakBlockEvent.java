// Stand-in of the game server API: a player breaks a block; systems may cancel it before the world applies it.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import org.joml.Vector3i;

public class BreakBlockEvent {

    private final ItemStack itemInHand;
    private final Vector3i targetBlock;
    private final BlockType blockType;
    private boolean cancelled;

    public BreakBlockEvent(ItemStack itemInHand, Vector3i targetBlock, BlockType blockType) {
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    public Vector3i getTargetBlock() { return targetBlock; }

    public ItemStack getItemInHand() { return itemInHand; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
