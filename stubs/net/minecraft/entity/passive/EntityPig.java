// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.world.World;

public class EntityPig extends net.minecraft.entity.EntityLiving {
    public EntityPig(World world) { super(world); func_70105_a(0.9F, 0.9F); }
    @Override public double func_70042_X() { return field_70131_O - 0.2; }
}
