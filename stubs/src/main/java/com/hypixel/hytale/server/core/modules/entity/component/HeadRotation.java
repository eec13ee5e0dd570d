// Stand-in of the game server API: where an entity's head looks.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class HeadRotation implements Component<EntityStore> {

    private static final ComponentType<EntityStore, HeadRotation> TYPE =
            EntityStore.REGISTRY.register(HeadRotation.class, null, HeadRotation::new, null);

    private final Rotation3f rotation;

    public HeadRotation() {
        this(new Rotation3f());
    }

    public HeadRotation(Rotation3f rotation) {
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    public Rotation3f getRotation() { return rotation; }

    /** The horizontal axis the head faces most (a unit step along x or z). */
    public Vector3i getHorizontalAxisDirection() {
        Vector3d d = rotation.direction();
        if (Math.abs(d.x) > Math.abs(d.z)) return new Vector3i((int) Math.signum(d.x), 0, 0);
        return new Vector3i(0, 0, d.z < 0 ? -1 : 1);
    }

    @Override
    public HeadRotation clone() { return new HeadRotation(new Rotation3f(rotation)); }
}
