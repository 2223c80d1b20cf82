// Stand-in for Forge 1.12.2's client command handler (no registry serves it): the client's own commands, tried on a chat line before it goes to the server.
package net.minecraftforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;

/** Commands are registered with func_71560_a, as on any command handler. */
public class ClientCommandHandler extends CommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();

    /**
     * Runs a chat line that names a client command: 1 if it ran, -1 if it failed (the sender is told why), 0 if no client
     * command has that name, so the line goes on to the server.
     */
    @Override
    public int func_71556_a(ICommandSender sender, String message) {
        String line = message.trim();
        String name = (line.startsWith("/") ? line.substring(1) : line).split(" ")[0];
        // Any registered name matches here with or without the leading slash. Forge's handler
        // returns 0 for a line without the slash unless the command is an IClientCommand that
        // allows that.
        if (!func_71555_a().containsKey(name)) return 0;
        return super.func_71556_a(sender, line) == 1 ? 1 : -1;
    }

    @Override
    protected MinecraftServer func_184879_a() {
        return Minecraft.func_71410_x().func_71401_C();
    }
}
