// Stand-in of the game server API: read access to the components of entities.
package com.hypixel.hytale.component;

public interface ComponentAccessor<ECS> {

    <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type);
}
