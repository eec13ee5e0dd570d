// Stand-in of the game server API: plays a sound at a position (recorded in the packet lists of the players in that world).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import standin.Recorded;

public final class SoundUtil {

    private SoundUtil() {}

    public static void playSoundEvent3d(int soundEventIndex, SoundCategory category, double x, double y, double z,
                                        ComponentAccessor<EntityStore> accessor) {
        if (!(accessor instanceof Store<EntityStore> store)) return;
        World world = store.getExternalData().getWorld();
        for (PlayerRef p : Universe.get().getPlayers()) {
            if (world.getUuid().equals(p.getWorldUuid())) {
                p.getPacketHandler().write(new Recorded("sound",
                        String.format("%d (%s) at %.1f %.1f %.1f", soundEventIndex, category, x, y, z)));
            }
        }
    }
}
