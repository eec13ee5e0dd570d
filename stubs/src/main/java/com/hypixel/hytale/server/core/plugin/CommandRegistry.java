// Stand-in of the game server API: a plugin's commands by name and alias.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandRegistry {

    private final Map<String, AbstractPlayerCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractPlayerCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String a : command.getAliases()) commands.put(a.toLowerCase(Locale.ROOT), command);
    }

    /** The command a typed name or alias stands for, or null. */
    public AbstractPlayerCommand find(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }
}
