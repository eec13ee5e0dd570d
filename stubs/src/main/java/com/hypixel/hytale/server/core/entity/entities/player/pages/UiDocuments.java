// Stand-in of the game server API: the client's check of a custom page against the UI documents of the asset pack (Common/UI/Custom/ on the class path).
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UiDocuments {

    static final String ROOT = "Common/UI/Custom/";
    private static final Pattern ID = Pattern.compile("#([A-Za-z0-9_]+)");

    private final ClassLoader loader;
    private final Map<String, Optional<String>> texts = new HashMap<>();

    UiDocuments(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Walks the commands in order, adding the ids each appended document declares to {@code ids}, and
     * returns the first fault (missing document, undeclared id, bad style reference), or null.
     */
    String check(Set<String> ids, List<CustomUICommand> commands, List<CustomUIEventBinding> bindings) {
        for (CustomUICommand c : commands) {
            if (c.selector != null) {
                String bad = undeclared(ids, c.selector);
                if (bad != null) return bad + " (" + c + ")";
            }
            if (c.type == CustomUICommandType.Append) {
                Optional<String> text = text(c.text);
                if (text.isEmpty()) return "document not found: " + ROOT + c.text;
                ids.addAll(idsIn(text.get()));
            } else if (c.type == CustomUICommandType.AppendInline) {
                ids.addAll(idsIn(c.text));
            } else if (c.type == CustomUICommandType.Set && c.data != null) {
                String bad = badReference(c.data);
                if (bad != null) return bad + " (" + c.selector + ")";
            }
        }
        for (CustomUIEventBinding b : bindings) {
            String bad = undeclared(ids, b.selector);
            if (bad != null) return bad + " (event binding " + b.type + ")";
        }
        return null;
    }

    private static String undeclared(Set<String> ids, String selector) {
        Matcher m = ID.matcher(selector);
        boolean any = false;
        while (m.find()) {
            any = true;
            if (!ids.contains(m.group(1))) return "unknown element #" + m.group(1) + " in selector '" + selector + "'";
        }
        return any ? null : "selector without element id: '" + selector + "'";
    }

    /** A Value.ref must name an existing document that declares @name. */
    private String badReference(String data) {
        JsonElement v;
        try {
            v = JsonParser.parseString(data).getAsJsonObject().get("0");
        } catch (RuntimeException e) {
            return "unreadable value " + data;
        }
        if (v == null || !v.isJsonObject() || !v.getAsJsonObject().has("$Document")) return null;
        JsonObject ref = v.getAsJsonObject();
        String doc = ref.get("$Document").getAsString();
        String name = ref.get("@Value").getAsString();
        Optional<String> text = text(doc);
        if (text.isEmpty()) return "referenced document not found: " + ROOT + doc;
        if (!Pattern.compile("@" + Pattern.quote(name) + "(?![A-Za-z0-9_])").matcher(text.get()).find()) {
            return "document " + doc + " declares no @" + name;
        }
        return null;
    }

    static Set<String> idsIn(String text) {
        Set<String> out = new java.util.HashSet<>();
        Matcher m = ID.matcher(text);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    private Optional<String> text(String path) {
        return texts.computeIfAbsent(path, p -> {
            try (InputStream in = loader.getResourceAsStream(ROOT + p)) {
                return in == null ? Optional.empty() : Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return Optional.empty();
            }
        });
    }
}
