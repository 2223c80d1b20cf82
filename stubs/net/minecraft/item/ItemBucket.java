// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item;

// The empty, water and lava buckets: Forge gives each stack its fluid handler.
public class ItemBucket extends Item {
    /**
     * Forge wraps only exact ItemBucket instances, not subclasses.
     */
    @Override public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack, net.minecraft.nbt.NBTTagCompound nbt) {
        return new net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper(stack);
    }
}
