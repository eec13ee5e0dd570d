// Stand-in of the game server API: a value codec between Java values and JSON (decodes page events, encodes components).
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** Turns one value into JSON and back. */
public interface Codec<T> {

    Codec<String> STRING = of(JsonElement::getAsString, JsonPrimitive::new);
    Codec<Boolean> BOOLEAN = of(j -> j.getAsJsonPrimitive().isBoolean() ? j.getAsBoolean()
            : Boolean.parseBoolean(j.getAsString().trim()), JsonPrimitive::new);
    Codec<Double> DOUBLE = of(j -> j.getAsJsonPrimitive().isNumber() ? j.getAsDouble()
            : Double.parseDouble(j.getAsString().trim()), JsonPrimitive::new);
    Codec<Float> FLOAT = of(j -> j.getAsJsonPrimitive().isNumber() ? j.getAsFloat()
            : Float.parseFloat(j.getAsString().trim()), JsonPrimitive::new);

    T decode(JsonElement json);

    JsonElement encode(T value);

    private static <T> Codec<T> of(java.util.function.Function<JsonElement, T> dec,
                                   java.util.function.Function<T, JsonElement> enc) {
        return new Codec<>() {
            @Override public T decode(JsonElement json) { return dec.apply(json); }
            @Override public JsonElement encode(T value) { return enc.apply(value); }
        };
    }
}
