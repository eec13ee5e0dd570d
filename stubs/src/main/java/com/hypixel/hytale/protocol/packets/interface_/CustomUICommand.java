// Stand-in of the game server API: one recorded command of a custom page (append a document, set a value, clear, remove).
package com.hypixel.hytale.protocol.packets.interface_;

public class CustomUICommand {

    public CustomUICommandType type;
    /** The element addressed; null for an append to the page root. */
    public String selector;
    /** For Set: a JSON document whose key "0" holds the value. */
    public String data;
    /** For Append: the document path; for AppendInline: the markup. */
    public String text;

    public CustomUICommand(CustomUICommandType type, String selector, String data, String text) {
        this.type = type;
        this.selector = selector;
        this.data = data;
        this.text = text;
    }

    @Override
    public String toString() {
        return switch (type) {
            case Set -> "Set " + selector + " = " + data;
            case Append -> "Append " + (selector == null ? "" : selector + " ") + text;
            case AppendInline -> "AppendInline " + selector + " " + text;
            default -> type + " " + selector;
        };
    }
}
