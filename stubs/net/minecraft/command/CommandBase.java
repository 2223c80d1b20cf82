// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public abstract class CommandBase implements ICommand {
    public int func_82362_a() { return 4; }
    @Override public List<String> func_71514_a() { return Collections.emptyList(); }
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return sender.func_70003_b(func_82362_a(), func_71517_b()); }
    @Override public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos target) { return Collections.emptyList(); }
    @Override public boolean func_82358_a(String[] args, int index) { return false; }
    @Override public int compareTo(ICommand other) { return func_71517_b().compareTo(other.func_71517_b()); }

    public static int func_175755_a(String s) throws NumberInvalidException {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new NumberInvalidException("commands.generic.num.invalid", s); }
    }
    public static int func_180528_a(String s, int min) throws NumberInvalidException { return func_175764_a(s, min, Integer.MAX_VALUE); }
    public static int func_175764_a(String s, int min, int max) throws NumberInvalidException {
        int v = func_175755_a(s);
        if (v < min) throw new NumberInvalidException("commands.generic.num.tooSmall", v, min);
        if (v > max) throw new NumberInvalidException("commands.generic.num.tooBig", v, max);
        return v;
    }
    public static double func_175765_c(String s) throws NumberInvalidException {
        try { double d = Double.parseDouble(s); if (!Double.isFinite(d)) throw new NumberFormatException(); return d; }
        catch (NumberFormatException e) { throw new NumberInvalidException("commands.generic.num.invalid", s); }
    }
    public static boolean func_180527_d(String s) throws CommandException {
        if ("true".equals(s) || "1".equals(s)) return true;
        if ("false".equals(s) || "0".equals(s)) return false;
        throw new CommandException("commands.generic.boolean.invalid", s);
    }
    /**
     * No range check here, unlike Minecraft, which refuses results beyond ±30,000,000 and a
     * relative value on a NaN base.
     */
    public static double func_175761_b(double base, String s, boolean centerBlock) throws NumberInvalidException {
        boolean relative = s.startsWith("~");
        if (relative && s.length() == 1) return base;
        double v = func_175765_c(relative ? s.substring(1) : s);
        if (centerBlock && !relative && !s.contains(".")) v += 0.5;
        return relative ? base + v : v;
    }
    public static BlockPos func_175757_a(ICommandSender sender, String[] args, int start, boolean centerBlock) throws NumberInvalidException {
        BlockPos at = sender.func_180425_c();
        // Any y is taken here; Minecraft refuses y outside 0 to 256.
        return new BlockPos((int) Math.floor(func_175761_b(at.func_177958_n(), args[start], centerBlock)), (int) Math.floor(func_175761_b(at.func_177956_o(), args[start + 1], false)),
                (int) Math.floor(func_175761_b(at.func_177952_p(), args[start + 2], centerBlock)));
    }
    public static EntityPlayerMP func_71521_c(ICommandSender sender) throws CommandException {
        // Throws a plain CommandException here; Minecraft throws its subclass
        // PlayerNotFoundException with the same key.
        if (sender instanceof EntityPlayerMP) return (EntityPlayerMP) sender;
        throw new CommandException("commands.generic.player.unspecified");
    }
    public static String func_180529_a(String[] args, int start) {
        return String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }
    public static List<String> func_71530_a(String[] args, String... options) { return func_175762_a(args, Arrays.asList(options)); }
    /**
     * Only the full text is matched here; Minecraft, when nothing matches, also tries each
     * ResourceLocation option's path.
     */
    public static List<String> func_175762_a(String[] args, Collection<?> options) {
        String last = args[args.length - 1];
        List<String> out = new ArrayList<>();
        for (Object o : options) { String s = String.valueOf(o); if (s.regionMatches(true, 0, last, 0, last.length())) out.add(s); }
        return out;
    }
}
