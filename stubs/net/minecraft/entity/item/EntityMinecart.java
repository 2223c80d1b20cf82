// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public abstract class EntityMinecart extends net.minecraft.entity.Entity {
    public EntityMinecart(World world) { super(world); func_70105_a(0.98F, 0.7F); }
    public EntityMinecart(World world, double x, double y, double z) { this(world); func_70107_b(x, y, z); field_70169_q = x; field_70167_r = y; field_70166_s = z; }
    @Override protected void func_70088_a() { }
    /**
     * Writes nothing here, while Minecraft's cart saves any custom display block.
     */
    @Override protected void func_70014_b(NBTTagCompound tag) { }
    @Override protected void func_70037_a(NBTTagCompound tag) { }
    @Override public boolean func_70067_L() { return !field_70128_L; }
    @Override public double func_70042_X() { return 0.0D; }
}
