// Stand-in of the game server API: an entity's position and body rotation.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class TransformComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            EntityStore.REGISTRY.register(TransformComponent.class, null, null, null);

    private final Vector3d position;
    private final Rotation3f rotation;

    public TransformComponent(Vector3d position, Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() { return position; }

    public Rotation3f getRotation() { return rotation; }

    @Override
    public TransformComponent clone() { return new TransformComponent(position, new Rotation3f(rotation)); }

    @Override
    public String toString() {
        return String.format("at %.1f %.1f %.1f", position.x, position.y, position.z);
    }
}
