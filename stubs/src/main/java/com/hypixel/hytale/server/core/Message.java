// Stand-in of the game server API: a chat message with an optional colour.
package com.hypixel.hytale.server.core;

public class Message {

    private final String text;
    private String color;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public Message color(String hexColor) {
        this.color = hexColor;
        return this;
    }

    public String getText() { return text; }

    public String getColor() { return color; }

    @Override
    public String toString() {
        return color == null ? text : "[" + color + "] " + text;
    }
}
