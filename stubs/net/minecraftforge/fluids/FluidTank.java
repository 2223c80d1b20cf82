// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.fluids.capability.FluidTankPropertiesWrapper;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;

public class FluidTank implements IFluidTank, IFluidHandler {
    protected FluidStack fluid;
    protected int capacity;
    protected TileEntity tile;
    protected boolean canFill = true, canDrain = true;
    protected IFluidTankProperties[] tankProperties;

    public FluidTank(int capacity) { this(null, capacity); }
    public FluidTank(FluidStack fluid, int capacity) { this.fluid = fluid; this.capacity = capacity; }
    public FluidTank(Fluid fluid, int amount, int capacity) { this(new FluidStack(fluid, amount), capacity); }

    public FluidTank readFromNBT(NBTTagCompound nbt) {
        setFluid(nbt.func_74764_b("Empty") ? null : FluidStack.loadFluidStackFromNBT(nbt));
        return this;
    }
    public NBTTagCompound writeToNBT(NBTTagCompound nbt) {
        if (fluid != null) fluid.writeToNBT(nbt); else nbt.func_74778_a("Empty", "");
        return nbt;
    }

    @Override public FluidStack getFluid() { return fluid; }
    public void setFluid(FluidStack fluid) { this.fluid = fluid; }
    @Override public int getFluidAmount() { return fluid == null ? 0 : fluid.amount; }
    @Override public int getCapacity() { return capacity; }
    public void setCapacity(int capacity) { this.capacity = capacity; }
    /**
     * The tile is only stored. Fill and drain here never post the fluid filling and draining
     * events that Forge's tank fires when a tile is set.
     */
    public void setTileEntity(TileEntity tile) { this.tile = tile; }
    @Override public FluidTankInfo getInfo() { return new FluidTankInfo(this); }

    @Override public IFluidTankProperties[] getTankProperties() {
        if (tankProperties == null) tankProperties = new IFluidTankProperties[] { new FluidTankPropertiesWrapper(this) };
        return tankProperties;
    }

    public boolean canFill() { return canFill; }
    public boolean canDrain() { return canDrain; }
    public void setCanFill(boolean v) { canFill = v; }
    public void setCanDrain(boolean v) { canDrain = v; }
    public boolean canFillFluidType(FluidStack stack) { return canFill(); }
    public boolean canDrainFluidType(FluidStack stack) { return stack != null && canDrain(); }

    @Override public int fill(FluidStack resource, boolean doFill) {
        if (!canFillFluidType(resource)) return 0;
        return fillInternal(resource, doFill);
    }

    public int fillInternal(FluidStack resource, boolean doFill) {
        if (resource == null || resource.amount <= 0) return 0;
        if (fluid == null) {
            int filled = Math.min(capacity, resource.amount);
            if (doFill && filled > 0) { fluid = new FluidStack(resource, filled); onContentsChanged(); }
            return filled;
        }
        if (!fluid.isFluidEqual(resource)) return 0;
        int filled = Math.min(capacity - fluid.amount, resource.amount);
        if (doFill && filled > 0) { fluid.amount += filled; onContentsChanged(); }
        return Math.max(0, filled);
    }

    @Override public FluidStack drain(FluidStack resource, boolean doDrain) {
        if (resource == null || !canDrainFluidType(getFluid())) return null;
        return drainInternal(resource, doDrain);
    }

    @Override public FluidStack drain(int maxDrain, boolean doDrain) {
        if (!canDrainFluidType(fluid)) return null;
        return drainInternal(maxDrain, doDrain);
    }

    public FluidStack drainInternal(FluidStack resource, boolean doDrain) {
        if (resource == null || !resource.isFluidEqual(getFluid())) return null;
        return drainInternal(resource.amount, doDrain);
    }

    public FluidStack drainInternal(int maxDrain, boolean doDrain) {
        if (fluid == null || maxDrain <= 0) return null;
        int drained = Math.min(maxDrain, fluid.amount);
        FluidStack stack = new FluidStack(fluid, drained);
        if (doDrain) {
            fluid.amount -= drained;
            if (fluid.amount <= 0) fluid = null;
            onContentsChanged();
        }
        return stack;
    }

    protected void onContentsChanged() {}
}
