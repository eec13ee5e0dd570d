// Stand-in of the game server API: which entities a system is about.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

public interface Query<ECS> {

    boolean test(Archetype<ECS> archetype);
}
