// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.command;

import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public interface ICommand extends Comparable<ICommand> {
    String func_71517_b();
    String func_71518_a(ICommandSender sender);
    List<String> func_71514_a();
    void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException;
    boolean func_184882_a(MinecraftServer server, ICommandSender sender);
    List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos target);
    boolean func_82358_a(String[] args, int index);
}
