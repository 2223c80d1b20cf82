// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids.capability;

import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTank;

public class FluidTankPropertiesWrapper implements IFluidTankProperties {
    protected final FluidTank tank;
    public FluidTankPropertiesWrapper(FluidTank tank) { this.tank = tank; }

    @Override public FluidStack getContents() { FluidStack f = tank.getFluid(); return f == null ? null : f.copy(); }
    @Override public int getCapacity() { return tank.getCapacity(); }
    @Override public boolean canFill() { return tank.canFill(); }
    @Override public boolean canDrain() { return tank.canDrain(); }
    @Override public boolean canFillFluidType(FluidStack fluidStack) { return tank.canFillFluidType(fluidStack); }
    @Override public boolean canDrainFluidType(FluidStack fluidStack) { return tank.canDrainFluidType(fluidStack); }
}
