// Stand-in of the game server: a packet or call that has no counterpart here (page shown, window, entity shown, sound, animation, camera, drop), kept in the player's packet list.
package standin;

import com.hypixel.hytale.protocol.Packet;

/** {@code kind} names what it is, {@code text} says it in one line, {@code data} holds the objects involved. */
public record Recorded(String kind, String text, Object data) implements Packet {

    public Recorded(String kind, String text) {
        this(kind, text, null);
    }

    @Override
    public String toString() {
        return kind + ": " + text;
    }
}
