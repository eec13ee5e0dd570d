// Stand-in of the game server API: where an entity's eyes are and where it looks.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class TargetUtil {

    private TargetUtil() {}

    /** Eye position (feet plus the model's eye height) and look direction; null without a position. */
    public static Transform getLook(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        TransformComponent t = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (t == null) return null;
        HeadRotation head = accessor.getComponent(ref, HeadRotation.getComponentType());
        ModelComponent model = accessor.getComponent(ref, ModelComponent.getComponentType());
        float eye = model == null ? 0f : model.getModel().getEyeHeight(ref, accessor);
        Vector3d pos = new Vector3d(t.getPosition()).add(0, eye, 0);
        return new Transform(pos, head == null ? new Vector3d(0, 0, 1) : head.getRotation().direction());
    }
}
