// Stand-in of the game server API: the entity effects active on an entity.
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EffectControllerComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE =
            EntityStore.REGISTRY.register(EffectControllerComponent.class, null, EffectControllerComponent::new, null);

    private final List<EntityEffect> effects = new CopyOnWriteArrayList<>();

    public EffectControllerComponent() {}

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() {
        return TYPE;
    }

    public boolean addEffect(Ref<EntityStore> ref, EntityEffect effect, ComponentAccessor<EntityStore> accessor) {
        return effect != null && effects.add(effect);
    }

    public List<EntityEffect> getEffects() { return effects; }

    @Override
    public EffectControllerComponent clone() {
        EffectControllerComponent c = new EffectControllerComponent();
        c.effects.addAll(effects);
        return c;
    }

    @Override
    public String toString() { return "effects " + effects; }
}
