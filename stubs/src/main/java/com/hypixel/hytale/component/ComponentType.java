// Stand-in of the game server API: a registered component type; it is also the query "entities that carry it".
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

public class ComponentType<ECS, T extends Component<ECS>> implements Query<ECS> {

    private final int index;
    private final Class<T> type;
    private final String id;
    private final Supplier<T> factory;
    private final Codec<T> codec;

    ComponentType(int index, Class<T> type, String id, Supplier<T> factory, Codec<T> codec) {
        this.index = index;
        this.type = type;
        this.id = id;
        this.factory = factory;
        this.codec = codec;
    }

    public int getIndex() { return index; }

    public Class<T> getTypeClass() { return type; }

    /** The id it is saved under, or null for a type that is not persisted. */
    public String getId() { return id; }

    public Codec<T> getCodec() { return codec; }

    /** A new component of this type from its factory. */
    public T create() {
        if (factory == null) throw new IllegalStateException("No factory for component " + type.getSimpleName());
        return factory.get();
    }

    @Override
    public boolean test(Archetype<ECS> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }
}
