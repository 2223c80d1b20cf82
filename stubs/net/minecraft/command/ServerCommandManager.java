// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.command;

import net.minecraft.server.MinecraftServer;

public class ServerCommandManager extends CommandHandler {
    private final MinecraftServer server;
    public ServerCommandManager(MinecraftServer server) {
        this.server = server;
        // Only tp and fill are registered here; Minecraft's manager registers every vanilla server
        // command.
        func_71560_a(new CommandTP());
        func_71560_a(new CommandFill());
    }
    @Override protected MinecraftServer func_184879_a() { return server; }
}
