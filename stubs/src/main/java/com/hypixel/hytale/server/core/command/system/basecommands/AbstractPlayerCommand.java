// Stand-in of the game server API: a command run by a player, executed on the player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPlayerCommand {

    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private boolean needsPermission = true;

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public void addAliases(String... aliases) {
        this.aliases.addAll(List.of(aliases));
    }

    public void requireNoPermission() {
        needsPermission = false;
    }

    /** The node a player needs unless the command requires none. */
    public String getPermission() {
        return needsPermission ? "command." + name : null;
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef player, World world);

    /** Runs the command for a player on that player's world thread and waits for it. */
    public void run(PlayerRef player, String input) {
        String node = getPermission();
        if (node != null && !PermissionsModule.get().hasPermission(player.getUuid(), node)) {
            player.sendMessage(Message.raw("You do not have permission to use /" + name + ".").color("#ff5555"));
            return;
        }
        World world = Universe.get().getWorld(player.getWorldUuid());
        world.runAndWait(() -> {
            Ref<EntityStore> ref = player.getReference();
            execute(new CommandContext(player, input), ref.getStore(), ref, player, world);
        });
    }
}
