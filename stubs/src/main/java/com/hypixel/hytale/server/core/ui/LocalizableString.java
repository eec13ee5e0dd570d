// Stand-in of the game server API: a text shown to a player, given as is.
package com.hypixel.hytale.server.core.ui;

public class LocalizableString {

    private final String text;

    private LocalizableString(String text) {
        this.text = text;
    }

    public static LocalizableString fromString(String text) {
        return new LocalizableString(text);
    }

    public String getText() { return text; }

    @Override
    public String toString() { return text; }
}
