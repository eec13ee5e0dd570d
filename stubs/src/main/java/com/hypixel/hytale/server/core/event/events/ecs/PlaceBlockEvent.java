// Stand-in of the game server API: a player places a block; systems may cancel it or change target and rotation before the world applies it.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import org.joml.Vector3i;

public class PlaceBlockEvent {

    private final ItemStack itemInHand;
    private Vector3i targetBlock;
    private RotationTuple rotation;
    private boolean cancelled;

    public PlaceBlockEvent(ItemStack itemInHand, Vector3i targetBlock, RotationTuple rotation) {
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
        this.rotation = rotation;
    }

    public Vector3i getTargetBlock() { return targetBlock; }

    public void setTargetBlock(Vector3i target) { this.targetBlock = target; }

    public ItemStack getItemInHand() { return itemInHand; }

    public RotationTuple getRotation() { return rotation; }

    public void setRotation(RotationTuple rotation) { this.rotation = rotation; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
