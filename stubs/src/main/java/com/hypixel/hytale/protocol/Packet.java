// Stand-in of the game server API: anything sent to or received from a client.
package com.hypixel.hytale.protocol;

public interface Packet {
}
