// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.tileentity;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.ILockableContainer;
import net.minecraft.world.LockCode;

/**
 * Stores the lock code in NBT; unlike Forge's class, it offers no item-handler capability wrapping
 * the inventory.
 */
public abstract class TileEntityLockable extends TileEntity implements ILockableContainer {
    private LockCode code = LockCode.field_180162_a;

    @Override public void func_145839_a(net.minecraft.nbt.NBTTagCompound tag) { super.func_145839_a(tag); code = LockCode.func_180158_b(tag); }
    @Override public net.minecraft.nbt.NBTTagCompound func_189515_b(net.minecraft.nbt.NBTTagCompound tag) {
        super.func_189515_b(tag);
        if (code != null) code.func_180157_a(tag);
        return tag;
    }
    @Override public boolean func_174893_q_() { return code != null && !code.func_180160_a(); }
    @Override public LockCode func_174891_i() { return code; }
    @Override public void func_174892_a(LockCode code) { this.code = code; }
    @Override public ITextComponent func_145748_c_() {
        return func_145818_k_() ? new TextComponentString(func_70005_c_()) : new TextComponentTranslation(func_70005_c_());
    }
}
