// Stand-in of the game server API: records the commands that build or change a custom page, in order.
package com.hypixel.hytale.server.core.ui.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.Value;

import java.util.ArrayList;
import java.util.List;

/** The data of a Set is a JSON document whose key "0" holds the value. */
public class UICommandBuilder {

    private final List<CustomUICommand> commands = new ArrayList<>();

    public UICommandBuilder() {}

    public void append(String documentPath) {
        commands.add(new CustomUICommand(CustomUICommandType.Append, null, null, documentPath));
    }

    public void append(String selector, String documentPath) {
        commands.add(new CustomUICommand(CustomUICommandType.Append, selector, null, documentPath));
    }

    public void appendInline(String selector, String inlineMarkup) {
        commands.add(new CustomUICommand(CustomUICommandType.AppendInline, selector, null, inlineMarkup));
    }

    public void clear(String selector) {
        commands.add(new CustomUICommand(CustomUICommandType.Clear, selector, null, null));
    }

    public void remove(String selector) {
        commands.add(new CustomUICommand(CustomUICommandType.Remove, selector, null, null));
    }

    public void set(String selector, String value) {
        put(selector, value == null ? null : new JsonPrimitive(value));
    }

    public void set(String selector, boolean value) {
        put(selector, new JsonPrimitive(value));
    }

    public void set(String selector, int value) {
        put(selector, new JsonPrimitive(value));
    }

    public void set(String selector, double value) {
        put(selector, new JsonPrimitive(value));
    }

    public void set(String selector, Value<?> value) {
        JsonObject ref = new JsonObject();
        ref.addProperty("$Document", value.getDocument());
        ref.addProperty("@Value", value.getName());
        put(selector, ref);
    }

    public void set(String selector, List<DropdownEntryInfo> entries) {
        JsonArray arr = new JsonArray();
        for (DropdownEntryInfo e : entries) {
            JsonObject o = new JsonObject();
            o.addProperty("Label", e.getLabel().getText());
            o.addProperty("Value", e.getValue());
            arr.add(o);
        }
        put(selector, arr);
    }

    private void put(String selector, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add("0", value);
        commands.add(new CustomUICommand(CustomUICommandType.Set, selector, data.toString(), null));
    }

    public CustomUICommand[] getCommands() {
        return commands.toArray(CustomUICommand[]::new);
    }
}
