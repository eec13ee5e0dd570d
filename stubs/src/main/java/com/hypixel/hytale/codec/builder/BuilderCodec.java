// Stand-in of the game server API: a codec that builds an object field by field from a keyed JSON object and back.
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> implements Codec<T> {

    private final Class<T> type;
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Class<T> type, Supplier<T> factory, List<Field<T, ?>> fields) {
        this.type = type;
        this.factory = factory;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(type, factory);
    }

    public Class<T> getType() { return type; }

    /** A fresh object with no field decoded. */
    public T newInstance() { return factory.get(); }

    /** Fills a new object from the keys of the object; absent and null keys leave the field as constructed. */
    @Override
    public T decode(JsonElement json) {
        T obj = factory.get();
        JsonObject o = json.getAsJsonObject();
        for (Field<T, ?> f : fields) {
            JsonElement v = o.get(f.key.getKey());
            if (v != null && !v.isJsonNull()) f.set(obj, v);
        }
        return obj;
    }

    public T decode(String json) {
        return decode(JsonParser.parseString(json));
    }

    @Override
    public JsonElement encode(T value) {
        JsonObject o = new JsonObject();
        for (Field<T, ?> f : fields) {
            JsonElement v = f.get(value);
            if (v != null) o.add(f.key.getKey(), v);
        }
        return o;
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
        void set(T obj, JsonElement json) {
            setter.accept(obj, key.getCodec().decode(json));
        }

        JsonElement get(T obj) {
            F v = getter.apply(obj);
            return v == null ? null : key.getCodec().encode(v);
        }
    }

    public static class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Class<T> type, Supplier<T> factory) {
            this.type = type;
            this.factory = factory;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(key, setter, getter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, factory, fields);
        }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> owner;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> owner, Field<T, F> field) {
            this.owner = owner;
            this.field = field;
        }

        public Builder<T> add() {
            owner.fields.add(field);
            return owner;
        }
    }
}
