// Stand-in of the game server API: the base class of a plugin loaded from a jar.
package com.hypixel.hytale.server.core.plugin;

public abstract class JavaPlugin extends PluginBase {

    protected JavaPlugin(JavaPluginInit init) {
        super(init.getManifest());
    }
}
