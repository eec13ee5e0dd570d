// Stand-in of the game server API: the model an entity is drawn with.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ModelComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, ModelComponent> TYPE =
            EntityStore.REGISTRY.register(ModelComponent.class, null, null, null);

    private final Model model;

    public ModelComponent(Model model) {
        this.model = model;
    }

    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }

    public Model getModel() { return model; }

    @Override
    public ModelComponent clone() { return this; }
}
