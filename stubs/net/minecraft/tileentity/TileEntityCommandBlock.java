// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.tileentity;

import net.minecraft.nbt.NBTTagCompound;

/**
 * Saves only Command, powered and auto; Minecraft also saves conditionMet, SuccessCount and the
 * last output.
 */
public class TileEntityCommandBlock extends TileEntity {
    private String command = "";
    private boolean powered, auto;

    @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        tag.func_74778_a("Command", command);
        tag.func_74757_a("powered", powered);
        tag.func_74757_a("auto", auto);
        return tag;
    }
    @Override public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        command = tag.func_74779_i("Command");
        powered = tag.func_74767_n("powered");
        auto = tag.func_74767_n("auto");
    }
    @Override public boolean func_183000_F() { return true; }
}
