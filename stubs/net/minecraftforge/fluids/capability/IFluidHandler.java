// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids.capability;

import javax.annotation.Nullable;
import net.minecraftforge.fluids.FluidStack;

public interface IFluidHandler {
    IFluidTankProperties[] getTankProperties();
    int fill(FluidStack resource, boolean doFill);
    @Nullable FluidStack drain(FluidStack resource, boolean doDrain);
    @Nullable FluidStack drain(int maxDrain, boolean doDrain);
}
