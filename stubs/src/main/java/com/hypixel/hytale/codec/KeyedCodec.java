// Stand-in of the game server API: a codec bound to the key of one field in a JSON object.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {

    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() { return key; }

    public Codec<T> getCodec() { return codec; }
}
