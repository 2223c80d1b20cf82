// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids.capability;

import javax.annotation.Nullable;
import net.minecraftforge.fluids.FluidStack;

public interface IFluidTankProperties {
    @Nullable FluidStack getContents();
    int getCapacity();
    boolean canFill();
    boolean canDrain();
    boolean canFillFluidType(FluidStack fluidStack);
    boolean canDrainFluidType(FluidStack fluidStack);
}
