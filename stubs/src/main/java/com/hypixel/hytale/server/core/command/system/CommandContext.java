// Stand-in of the game server API: who ran a command and with which input line.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class CommandContext {

    private final PlayerRef sender;
    private final String input;

    public CommandContext(PlayerRef sender, String input) {
        this.sender = sender;
        this.input = input;
    }
}
