// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper;

/** Forge's filled bucket (forge:bucketfilled) of each fluid given a bucket: the stack's tag holds its 1000 mB. */
public class UniversalBucket extends Item {
    /**
     * Using this stub's bucket places no fluid in the world, unlike Forge's UniversalBucket.
     */
    public FluidStack getFluid(ItemStack container) { return FluidStack.loadFluidStackFromNBT(container.func_77978_p()); }

    @Override public ICapabilityProvider initCapabilities(ItemStack stack, NBTTagCompound nbt) { return new FluidBucketWrapper(stack); }
}
