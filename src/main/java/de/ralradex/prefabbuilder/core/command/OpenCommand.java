/*
 * A player command, /prefabbuilder or /pb, that opens the main panel. execute only forwards to
 * open, which can also be called directly. open checks the use right, finds the Player component
 * and picks the view stored as the player's last one. It then opens a new MainPage built from the
 * services given to the constructor.
 */
package de.ralradex.prefabbuilder.core.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.CoreServices;
import de.ralradex.prefabbuilder.core.importer.ImportService;
import de.ralradex.prefabbuilder.core.perm.Perms;
import de.ralradex.prefabbuilder.core.ui.MainPage;
import de.ralradex.prefabbuilder.core.ui.RemoteImages;
import de.ralradex.prefabbuilder.prefab.registry.PrefabRegistry;

import javax.annotation.Nonnull;

/** {@code /prefabbuilder} (oder {@code /pb}) öffnet das PrefabBuilder-Panel. */
public final class OpenCommand extends AbstractPlayerCommand {

    private final CoreServices core;
    private final PrefabRegistry registry;
    private final ImportService importer;
    private final RemoteImages images;

    public OpenCommand(CoreServices core, PrefabRegistry registry, RemoteImages images) {
        super("prefabbuilder", "Öffnet den PrefabBuilder");
        addAliases("pb");
        // Keine Befehls-Permission: geprüft wird in open()
        requireNoPermission();
        this.core = core;
        this.registry = registry;
        // One ImportService is created per command and shared by every panel this command opens.
        this.importer = new ImportService(registry);
        this.images = images;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                           @Nonnull World world) {
        open(player, ref, store);
    }

    /** Öffnet das Panel mit der zuletzt benutzten Ansicht, sofern der Spieler das Recht dazu hat. */
    public void open(@Nonnull PlayerRef player, @Nonnull Ref<EntityStore> ref,
                     @Nonnull Store<EntityStore> store) {
        // Without the use right the player gets a red message and nothing is opened.
        if (!Perms.has(player.getUuid(), Perms.Node.USE)) {
            player.sendMessage(Message.raw("Dir fehlt das Recht prefabbuilder.use, um den PrefabBuilder zu öffnen.")
                    .color("#e07a6a"));
            return;
        }
        Player p = store.getComponent(ref, Player.getComponentType());
        // An entity without a Player component has no page manager, so the call ends without any
        // message.
        if (p == null) return;
        MainPage.View start;
        try {
            // The last view is stored by enum name; an unknown or missing name, or any other
            // runtime failure while reading prefs, falls back to LIBRARY.
            start = MainPage.View.valueOf(core.prefs().get(player.getUuid()).lastView);
        } catch (RuntimeException e) {
            start = MainPage.View.LIBRARY;
        }
        p.getPageManager().openCustomPage(ref, store,
                new MainPage(player, core, registry, importer, images, start));
    }

}
