// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.command;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class CommandFill extends CommandBase {
    @Override public String func_71517_b() { return "fill"; }
    @Override public int func_82362_a() { return 2; }
    @Override public String func_71518_a(ICommandSender sender) { return "commands.fill.usage"; }
    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length < 7) throw new WrongUsageException("commands.fill.usage");
        BlockPos a = func_175757_a(sender, args, 0, false), b = func_175757_a(sender, args, 3, false);
        Block block = Block.func_149684_b(args[6]);
        if (block == null) throw new CommandException("commands.give.block.notFound", args[6]);
        int meta = args.length >= 8 ? func_175764_a(args[7], 0, 15) : 0;
        IBlockState state = block.func_176203_a(meta);
        // Arguments after the mode are ignored here, so replace takes no filter block and no data
        // tag is applied; Minecraft's fill uses both.
        String mode = args.length >= 9 ? args[8] : "replace";
        int x0 = Math.min(a.func_177958_n(), b.func_177958_n()), y0 = Math.min(a.func_177956_o(), b.func_177956_o()), z0 = Math.min(a.func_177952_p(), b.func_177952_p());
        int x1 = Math.max(a.func_177958_n(), b.func_177958_n()), y1 = Math.max(a.func_177956_o(), b.func_177956_o()), z1 = Math.max(a.func_177952_p(), b.func_177952_p());
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > 32768) throw new CommandException("commands.fill.tooManyBlocks", volume, 32768);
        if (y0 < 0 || y1 >= 256) throw new CommandException("commands.fill.outOfWorld");
        World world = sender.func_130014_f_();
        int changed = 0;
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            boolean edge = x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1;
            IBlockState target = state;
            if ("outline".equals(mode) && !edge) continue;
            if ("hollow".equals(mode) && !edge) target = net.minecraft.init.Blocks.field_150350_a.func_176223_P();
            if ("keep".equals(mode) && !world.func_175623_d(pos)) continue;
            if ("destroy".equals(mode)) world.func_175655_b(pos, true);
            if (world.func_180501_a(pos, target, 2)) changed++;
        }
        // No loaded-area check, neighbour update or success message here; Minecraft's fill does
        // all three.
        if (changed == 0) throw new CommandException("commands.fill.failed");
    }
}
