// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.command;

import java.util.Collections;
import java.util.List;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public class CommandTP extends CommandBase {
    @Override public String func_71517_b() { return "tp"; }
    @Override public int func_82362_a() { return 2; }
    @Override public List<String> func_71514_a() { return Collections.singletonList("teleport"); }
    @Override public String func_71518_a(ICommandSender sender) { return "commands.tp.usage"; }
    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length < 1) throw new WrongUsageException("commands.tp.usage");
        int i = 0;
        Entity target;
        if (args.length != 2 && args.length != 4 && args.length != 6) target = func_71521_c(sender);
        else { target = player(server, args[0]); i = 1; }
        if (args.length != 1 && args.length != 2) {
            if (args.length < i + 3) throw new WrongUsageException("commands.tp.usage");
            double x = func_175761_b(target.field_70165_t, args[i], true), y = func_175761_b(target.field_70163_u, args[i + 1], false),
                    z = func_175761_b(target.field_70161_v, args[i + 2], true);
            float yaw = target.field_70177_z, pitch = target.field_70125_A;
            if (args.length > i + 3) { yaw = (float) func_175761_b(yaw, args[i + 3], false); pitch = (float) func_175761_b(pitch, args[i + 4], false); }
            target.func_184210_p();
            target.func_70012_b(x, y, z, yaw, pitch);
            if (target instanceof EntityPlayerMP && ((EntityPlayerMP) target).field_71135_a != null)
                ((EntityPlayerMP) target).field_71135_a.func_147364_a(x, y, z, yaw, pitch);
        } else {
            // No dimension check or success message here; Minecraft refuses a destination in
            // another dimension and reports the teleport.
            Entity destination = player(server, args[args.length - 1]);
            target.func_184210_p();
            target.func_70012_b(destination.field_70165_t, destination.field_70163_u, destination.field_70161_v, destination.field_70177_z, destination.field_70125_A);
            if (target instanceof EntityPlayerMP && ((EntityPlayerMP) target).field_71135_a != null)
                ((EntityPlayerMP) target).field_71135_a.func_147364_a(destination.field_70165_t, destination.field_70163_u, destination.field_70161_v, destination.field_70177_z, destination.field_70125_A);
        }
    }
    private static EntityPlayerMP player(MinecraftServer server, String name) throws CommandException {
        // Only an online player's exact name works here; Minecraft's tp also takes selectors and
        // UUIDs and moves any entity.
        EntityPlayerMP p = server.func_184103_al().func_152612_a(name);
        if (p == null) throw new CommandException("commands.generic.player.notFound", name);
        return p;
    }
}
