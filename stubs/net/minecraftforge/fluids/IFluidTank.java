// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids;

public interface IFluidTank {
    FluidStack getFluid();
    int getFluidAmount();
    int getCapacity();
    FluidTankInfo getInfo();
    int fill(FluidStack resource, boolean doFill);
    FluidStack drain(int maxDrain, boolean doDrain);
}
