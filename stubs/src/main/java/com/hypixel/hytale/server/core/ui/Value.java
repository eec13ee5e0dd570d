// Stand-in of the game server API: a UI value given by reference to a named definition (@name) in a UI document.
package com.hypixel.hytale.server.core.ui;

public class Value<T> {

    private final String document;
    private final String name;

    private Value(String document, String name) {
        this.document = document;
        this.name = name;
    }

    public static <T> Value<T> ref(String document, String name) {
        return new Value<>(document, name);
    }

    public String getDocument() { return document; }

    public String getName() { return name; }
}
