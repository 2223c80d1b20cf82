// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.command;

import java.util.List;
import java.util.Map;
import net.minecraft.util.math.BlockPos;

public interface ICommandManager {
    int func_71556_a(ICommandSender sender, String command);
    List<String> func_180524_a(ICommandSender sender, String input, BlockPos target);
    Map<String, ICommand> func_71555_a();
}
