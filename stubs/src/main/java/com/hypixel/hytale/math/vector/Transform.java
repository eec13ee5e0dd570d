// Stand-in of the game server API: a position with a look direction.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

public class Transform {

    private final Vector3d position;
    private final Vector3d direction;

    public Transform(Vector3d position, Vector3d direction) {
        this.position = position;
        this.direction = direction;
    }

    public Vector3d getPosition() { return position; }

    public Vector3d getDirection() { return direction; }
}
