// Stand-in of the game server API: an entity model (here only its eye height).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Model {

    private final String id;
    private final float eyeHeight;

    public Model(String id, float eyeHeight) {
        this.id = id;
        this.eyeHeight = eyeHeight;
    }

    public String getId() { return id; }

    public float getEyeHeight(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        return eyeHeight;
    }
}
