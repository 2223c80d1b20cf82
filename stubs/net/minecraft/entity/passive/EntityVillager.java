// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.world.World;

public class EntityVillager extends net.minecraft.entity.EntityLiving {
    public EntityVillager(World world) { super(world); func_70105_a(0.6F, 1.95F); }
}
