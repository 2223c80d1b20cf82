// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids.capability.wrappers;

import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.UniversalBucket;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.IFluidTankProperties;

/** The fluid handler of a bucket stack: empty, water, lava or Forge's universal bucket of a fluid, 1000 mB, filled or
 *  emptied whole (the container becomes the other bucket). Item.initCapabilities of the bucket items returns one. */
public class FluidBucketWrapper implements IFluidHandlerItem, ICapabilityProvider {
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) { this.container = container; }

    @Override public ItemStack getContainer() { return container; }

    public FluidStack getFluid() {
        Item item = container.func_77973_b();
        // This stub has no milk bucket case; Forge's wrapper has one and gives a registered milk
        // fluid for it.
        if (item == Items.field_151131_as) return new FluidStack(FluidRegistry.WATER, 1000);
        if (item == Items.field_151129_at) return new FluidStack(FluidRegistry.LAVA, 1000);
        if (item instanceof UniversalBucket) return ((UniversalBucket) item).getFluid(container);
        return null;
    }

    protected void setFluid(FluidStack stack) {
        container = stack == null ? new ItemStack(Items.field_151133_ar) : FluidUtil.getFilledBucket(stack);
    }

    @Override public IFluidTankProperties[] getTankProperties() { return new IFluidTankProperties[] { new FluidTankProperties(getFluid(), 1000) }; }

    @Override public int fill(FluidStack resource, boolean doFill) {
        if (container.func_190916_E() != 1 || resource == null || resource.amount < 1000 || getFluid() != null
                || container.func_77973_b() != Items.field_151133_ar) return 0;
        if (FluidUtil.getFilledBucket(resource).func_190926_b()) return 0;
        if (doFill) setFluid(resource);
        return 1000;
    }

    @Override public FluidStack drain(FluidStack resource, boolean doDrain) {
        if (container.func_190916_E() != 1 || resource == null || resource.amount < 1000) return null;
        FluidStack contained = getFluid();
        if (contained == null || !contained.isFluidEqual(resource)) return null;
        if (doDrain) setFluid(null);
        return contained;
    }

    @Override public FluidStack drain(int maxDrain, boolean doDrain) {
        if (container.func_190916_E() != 1 || maxDrain < 1000) return null;
        FluidStack contained = getFluid();
        if (contained == null) return null;
        if (doDrain) setFluid(null);
        return contained;
    }

    @Override public boolean hasCapability(Capability<?> capability, EnumFacing facing) { return capability == CapabilityFluidHandler.FLUID_HANDLER_ITEM_CAPABILITY; }

    @Override public <T> T getCapability(Capability<T> capability, EnumFacing facing) {
        return capability == CapabilityFluidHandler.FLUID_HANDLER_ITEM_CAPABILITY ? CapabilityFluidHandler.FLUID_HANDLER_ITEM_CAPABILITY.cast(this) : null;
    }
}
