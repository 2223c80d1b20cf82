// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids;

public final class FluidTankInfo {
    public final FluidStack fluid;
    public final int capacity;
    public FluidTankInfo(FluidStack fluid, int capacity) { this.fluid = fluid; this.capacity = capacity; }
    public FluidTankInfo(IFluidTank tank) { this(tank.getFluid(), tank.getCapacity()); }
}
