// Stand-in of the game server API: plays an animation on an entity (recorded in the player's packet list).
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import standin.Recorded;

public final class AnimationUtils {

    private AnimationUtils() {}

    public static void playAnimation(Ref<EntityStore> ref, AnimationSlot slot, String animationSet, String animation,
                                     boolean sendToSelf, ComponentAccessor<EntityStore> accessor) {
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (player != null && sendToSelf) {
            player.getPacketHandler().write(new Recorded("animation", slot + " " + animationSet + "/" + animation));
        }
    }
}
