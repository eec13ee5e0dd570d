// Stand-in of the game server API: the handle of a registered packet watcher.
package com.hypixel.hytale.server.core.io.adapter;

public interface PacketFilter {
}
