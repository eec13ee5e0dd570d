// Stand-in of the game server API: the windows a player has open; closing them fires their close events.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;

import standin.Recorded;

public class WindowManager {

    private final PlayerRef player;
    private final List<Window> open = new ArrayList<>();

    public WindowManager(PlayerRef player) {
        this.player = player;
    }

    public synchronized void open(Page page, Window... windows) {
        for (Window w : windows) {
            open.add(w);
            player.getPacketHandler().write(new Recorded("window", "opened on " + page + ": " + w, w));
        }
    }

    public synchronized List<Window> getWindows() {
        return List.copyOf(open);
    }

    /** Closes every open window; false if none was open. */
    public boolean closeAll() {
        List<Window> closing;
        synchronized (this) {
            closing = new ArrayList<>(open);
            open.clear();
        }
        for (Window w : closing) {
            player.getPacketHandler().write(new Recorded("window", "closed: " + w, w));
            w.onClose();
        }
        return !closing.isEmpty();
    }
}
