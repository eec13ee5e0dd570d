// Stand-in of the game server API: marker component of entities that are never saved.
package com.hypixel.hytale.component;

public final class NonSerialized<ECS> implements Component<ECS> {

    @Override
    public NonSerialized<ECS> clone() { return this; }
}
