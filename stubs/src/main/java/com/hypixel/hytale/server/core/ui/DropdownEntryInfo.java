// Stand-in of the game server API: one entry of a dropdown (what the player sees, what the server gets).
package com.hypixel.hytale.server.core.ui;

public class DropdownEntryInfo {

    private final LocalizableString label;
    private final String value;

    public DropdownEntryInfo(LocalizableString label, String value) {
        this.label = label;
        this.value = value;
    }

    public LocalizableString getLabel() { return label; }

    public String getValue() { return value; }
}
