// Stand-in of the game server API: builds a camera flight of keyframes and sends it to a player (recorded as a packet).
package com.hypixel.hytale.server.core.modules.camera;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.EasingType;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

import standin.Recorded;

public class CameraSequenceBuilder {

    /** One keyframe: where the camera is, where it looks (a rotation or a point), how long it takes to get there. */
    public record Keyframe(Vector3d position, Rotation3f look, Vector3d lookAt, float seconds, EasingType easing) {}

    private int flags;
    private final List<Keyframe> keyframes = new ArrayList<>();

    public CameraSequenceBuilder() {}

    public CameraSequenceBuilder addFlag(byte flag) {
        flags |= flag;
        return this;
    }

    public CameraSequenceBuilder keyframe(Vector3d position, Rotation3f look, float seconds, EasingType easing) {
        keyframes.add(new Keyframe(new Vector3d(position), look, null, seconds, easing));
        return this;
    }

    public CameraSequenceBuilder keyframeLookingAt(Vector3d position, Vector3d target, float seconds, EasingType easing) {
        keyframes.add(new Keyframe(new Vector3d(position), null, new Vector3d(target), seconds, easing));
        return this;
    }

    public void sendTo(PlayerRef player) {
        float total = 0;
        for (Keyframe k : keyframes) total += k.seconds();
        player.getPacketHandler().write(new Recorded("camera", String.format("sequence of %d keyframes, %.1f s, flags %d",
                keyframes.size(), total, flags), List.copyOf(keyframes)));
    }
}
