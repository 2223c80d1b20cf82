// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.command;

import net.minecraft.nbt.NBTTagCompound;

public class CommandResultStats {
    private NBTTagCompound stats;

    /** Reads the "CommandStats" compound of a saved tag. */
    public void func_179668_a(NBTTagCompound tag) {
        // A tag without the compound clears the stats here; Minecraft keeps the earlier ones.
        stats = tag.func_150297_b("CommandStats", 10) ? tag.func_74775_l("CommandStats").func_74737_b() : null;
    }

    /** Writes the stats back under "CommandStats" when there are any. */
    public void func_179670_b(NBTTagCompound tag) {
        if (stats != null && !stats.func_82582_d()) tag.func_74782_a("CommandStats", stats.func_74737_b());
    }
}
