// Stand-in of the game server API: the common type of everything a component registry runs as a system.
package com.hypixel.hytale.component.system;

public interface ISystem<ECS> {
}
