// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.command;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;

public interface ICommandSender {
    String func_70005_c_();
    default ITextComponent func_145748_c_() { return new TextComponentString(func_70005_c_()); }
    default void func_145747_a(ITextComponent message) { }
    boolean func_70003_b(int permissionLevel, String command);
    default BlockPos func_180425_c() { return new BlockPos(0, 0, 0); }
    default Vec3d func_174791_d() { return new Vec3d(0, 0, 0); }
    World func_130014_f_();
    MinecraftServer func_184102_h();
}
