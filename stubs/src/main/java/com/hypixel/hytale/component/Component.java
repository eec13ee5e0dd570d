// Stand-in of the game server API: an ECS component held by an entity of a store.
package com.hypixel.hytale.component;

public interface Component<ECS> extends Cloneable {

    Component<ECS> clone();
}
