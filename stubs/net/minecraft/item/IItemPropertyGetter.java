// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item;

public interface IItemPropertyGetter {
    float func_185085_a(ItemStack stack, net.minecraft.world.World world, net.minecraft.entity.EntityLivingBase entity);
}
