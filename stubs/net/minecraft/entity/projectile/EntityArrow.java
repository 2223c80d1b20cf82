// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.projectile;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public abstract class EntityArrow extends net.minecraft.entity.Entity {
    public net.minecraft.entity.Entity field_70250_c;
    public EntityArrow(World world) { super(world); func_70105_a(0.5F, 0.5F); }
    @Override protected void func_70088_a() { }
    /**
     * This saves nothing, while the game's arrow saves its damage and pickup state.
     */
    @Override protected void func_70014_b(NBTTagCompound tag) { }
    @Override protected void func_70037_a(NBTTagCompound tag) { }
}
