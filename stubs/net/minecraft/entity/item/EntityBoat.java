// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityBoat extends net.minecraft.entity.Entity {
    public EntityBoat(World world) { super(world); func_70105_a(1.375F, 0.5625F); }
    public EntityBoat(World world, double x, double y, double z) { this(world); func_70107_b(x, y, z); }
    @Override protected void func_70088_a() { }
    /**
     * Writes nothing here, while Minecraft's boat saves its wood Type.
     */
    @Override protected void func_70014_b(NBTTagCompound tag) { }
    @Override protected void func_70037_a(NBTTagCompound tag) { }
    @Override public boolean func_70067_L() { return !field_70128_L; }
    @Override public double func_70042_X() { return -0.1D; }
}
