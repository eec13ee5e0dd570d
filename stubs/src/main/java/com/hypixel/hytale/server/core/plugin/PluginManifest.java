// Stand-in of the game server API: a plugin's manifest.json (group, name, version, main class).
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;

public class PluginManifest {

    private final String group;
    private final String name;
    private final String version;
    private final String main;
    private final boolean includesAssetPack;

    public PluginManifest(String group, String name, String version, String main, boolean includesAssetPack) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.main = main;
        this.includesAssetPack = includesAssetPack;
    }

    public static PluginManifest fromJson(JsonObject o) {
        return new PluginManifest(str(o, "Group"), str(o, "Name"), str(o, "Version"), str(o, "Main"),
                o.has("IncludesAssetPack") && o.get("IncludesAssetPack").getAsBoolean());
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }
}
