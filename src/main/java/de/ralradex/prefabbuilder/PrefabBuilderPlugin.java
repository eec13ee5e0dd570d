/*
 * Sets up the prefab builder when the host loads the plugin: loading the manifest version,
 * registering permission and player-settings hooks, loading prefab plans, and building one
 * CoreServices on a PluginScheduler over the host task registry. The host drives it in three
 * phases. setup wires components, commands, hotkeys and event listeners. start loads permissions
 * and starts the core's recurring work. shutdown tears down the air-click watcher and the core.
 * The version string is static and volatile, so code elsewhere can read it through version()
 * without a plugin instance.
 */
package de.ralradex.prefabbuilder;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import de.ralradex.prefabbuilder.core.CoreServices;
import de.ralradex.prefabbuilder.core.PluginScheduler;
import de.ralradex.prefabbuilder.core.command.OpenCommand;
import de.ralradex.prefabbuilder.core.i18n.Lang;
import de.ralradex.prefabbuilder.core.input.Hotkeys;
import de.ralradex.prefabbuilder.core.perm.Perms;
import de.ralradex.prefabbuilder.core.site.AirClickWatcher;
import de.ralradex.prefabbuilder.core.ui.RemoteImages;
import de.ralradex.prefabbuilder.prefab.registry.PrefabRegistry;
import de.ralradex.prefabbuilder.prefab.settings.PlayerSettings;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Entry point: wires prefabs, core services, commands and input, and hands one
 * scheduler to the core services for all plugin background work.
 */
public class PrefabBuilderPlugin extends JavaPlugin {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /** Datenverzeichnis des Plugins. */
    static final Path DATA_DIR = Path.of("mods", "PrefabBuilder");

    /** Version aus dem Manifest, sonst "dev". */
    private static volatile String version = "dev";

    /**
     * Returns the value the constructor stored, or "dev" if the manifest gave nothing usable.
     */
    public static String version() {
        return version;
    }

    private PrefabRegistry prefabRegistry;
    private CoreServices core;
    private AirClickWatcher airClicks;

    public PrefabBuilderPlugin(@Nonnull JavaPluginInit init) {
        super(init);
        try {
            // A null or blank manifest version, or any RuntimeException while reading it, leaves
            // the "dev" default.
            String v = getManifest().getVersion() == null ? null : getManifest().getVersion().toString();
            if (v != null && !v.isBlank()) {
                version = v;
            }
        } catch (RuntimeException ignored) {
            // Manifest nicht lesbar: Version bleibt "dev".
        }
    }

    @Override
    protected void setup() {
        Lang.init();
        // Every player connect hands that player's UUID to Perms.autoAssign.
        getEventRegistry().registerGlobal(
                PlayerConnectEvent.class,
                e -> Perms.autoAssign(e.getPlayerRef().getUuid()));

        // Spielereinstellungen als Entity-Komponente registrieren.
        try {
            // A failed registration is only logged, so the rest of setup still runs.
            PlayerSettings.setComponentType(getEntityStoreRegistry().registerComponent(
                    PlayerSettings.class, "PlayerSettings", PlayerSettings.CODEC));
        } catch (RuntimeException e) {
            LOGGER.atWarning().log("PlayerSettings-Komponente nicht registriert: %s", e.getMessage());
        }

        // Prefabs aus den Hytale-Spielständen laden.
        prefabRegistry = new PrefabRegistry();
        // The registry is filled before CoreServices receives prefabRegistry::getPrefab as its
        // lookup, so lookups have plans to find.
        prefabRegistry.loadPrefabsFromHytaleSaves();
        LOGGER.atInfo().log("PrefabBuilder: %d Pläne geladen", prefabRegistry.getPrefabCount());

        // This one scheduler carries all core background work, and CoreServices.stop shuts it
        // down.
        core = new CoreServices(DATA_DIR, prefabRegistry::getPrefab, new PluginScheduler(getTaskRegistry()));
        core.register(getEntityStoreRegistry());

        var images = new RemoteImages();
        var openCommand = new OpenCommand(core, prefabRegistry, images);
        getCommandRegistry().registerCommand(openCommand);
        // Hotkeys receive the same OpenCommand instance that is registered as the command.
        new Hotkeys(core, openCommand).register(this);

        // Mittelklick auf das Hologramm und Rechtsklick ins Leere gehen an
        // die Kerndienste.
        airClicks = new AirClickWatcher(core::onInteraction);
        // Paired with uninstall in shutdown.
        airClicks.install();

        // Drops the per-player RemoteImages state when that player disconnects.
        getEventRegistry().registerGlobal(
                PlayerDisconnectEvent.class, e -> images.forget(e.getPlayerRef().getUuid()));
    }

    @Override
    protected void start() {
        // Permissions are loaded here rather than in setup, and core.start then begins the
        // recurring work that setup only constructed.
        Perms.init(DATA_DIR);
        core.start();
        LOGGER.atInfo().log("PrefabBuilder %s bereit – /prefabbuilder bzw. /pb", getManifest().getVersion());
    }

    @Override
    protected void shutdown() {
        // The null checks cover a shutdown that comes after setup failed before these fields were
        // assigned.
        if (airClicks != null) {
            airClicks.uninstall();
        }
        if (core != null) {
            core.stop();
        }
    }
}
