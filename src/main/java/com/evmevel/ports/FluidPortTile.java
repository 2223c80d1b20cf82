/*
 * Keeps a single fluid stack of up to CAPACITY units and offers it to neighbours through six
 * per-side Face handlers. Each transferTick first pulls from input sides: it simulates a drain,
 * checks that the fluid matches, drains for real, and hands back anything that does not fit. It
 * then pushes to output sides: it records each side's simulated fill into capacities, calls
 * allocate with the stored amount, and fills each side by at most its grant. The fluid field is
 * the shared state, changed only through add and remove, and it is saved under PortFluid with a
 * round-trip check on load.
 */
package com.evmevel.ports;

import com.evmevel.vehicle.VehicleResources;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;

public final class FluidPortTile extends ResourcePortTile {
    public static final int CAPACITY = 64000;
    /**
     * Null means empty. remove resets the field to null when it reaches zero and readContents
     * rejects amounts of zero or less, so a stored stack always has a positive amount.
     */
    private FluidStack fluid;
    /**
     * One handler per facing index 0..5. They are built once in the constructor, so getCapability
     * hands out the same object for a given side every time.
     */
    private final IFluidHandler[] faces = new IFluidHandler[6];

    public FluidPortTile() { for (int i = 0; i < 6; i++) faces[i] = new Face(i); }
    public FluidStack stored() { return fluid == null ? null : fluid.copy(); }
    /**
     * Stores as much as fits and returns that count. For example, with 60000 stored and 10000
     * offered, the count is 4000. Returns 0 for a mismatched fluid or when VehicleResources.live
     * rejects this tile. The caller's stack is not changed.
     */
    public int returnCarriedFluid(FluidStack resource) {
        if (!accepts(resource) || !VehicleResources.live(this)) return 0;
        int count = Math.min(resource.amount, CAPACITY - amount());
        if (count > 0) { add(resource, count); func_70296_d(); }
        return count;
    }
    private int amount() { return fluid == null ? 0 : fluid.amount; }
    @Override protected int storedUnits() { return amount(); }
    /**
     * Probes the neighbour with a simulated fill of up to maximum units and clamps the reply into
     * 0..maximum, so a negative or oversized answer cannot leak through.
     */
    @Override protected int simulateOutputCapacity(int side, int maximum) {
        if (fluid == null || maximum <= 0) return 0;
        Object raw = neighbor(side);
        return raw instanceof IFluidHandler
            ? Math.min(maximum, Math.max(0, ((IFluidHandler)raw).fill(portion(fluid, maximum), false))) : 0;
    }
    /**
     * Rejects null and non-positive stacks. When the port is empty any fluid is accepted;
     * otherwise the fluid must satisfy isFluidEqual with the stored one.
     */
    private boolean accepts(FluidStack stack) {
        return stack != null && stack.amount > 0 && (fluid == null || fluid.isFluidEqual(stack));
    }
    private void add(FluidStack stack, int amount) {
        // The first add copies the stack so the port never aliases the caller's object. The amount
        // is set explicitly because the source stack may carry more than what is being stored.
        if (fluid == null) { fluid = stack.copy(); fluid.amount = amount; }
        else fluid.amount += amount;
    }
    /**
     * Callers pass at most the stored amount, so the result never goes below zero.
     */
    private void remove(int amount) { fluid.amount -= amount; if (fluid.amount == 0) fluid = null; }
    private static FluidStack portion(FluidStack fluid, int amount) { FluidStack part = fluid.copy(); part.amount = amount; return part; }
    /**
     * Inside a VehicleWorld the neighbour is resolved through VehicleResources.endpoint; otherwise
     * the tile's own fluid capability is used.
     */
    @Override protected Object findHandler(TileEntity tile, EnumFacing side) {
        return field_145850_b instanceof VehicleWorld
            ? VehicleResources.endpoint(tile, side, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY)
            : tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, side);
    }
    /**
     * A handler counts as compatible if any non-null tank can fill (when receiving) or drain (when
     * sending). A null properties array means not compatible.
     */
    @Override protected boolean compatible(Object handler, boolean receiving) {
        if (!(handler instanceof IFluidHandler)) return false;
        IFluidTankProperties[] properties = ((IFluidHandler)handler).getTankProperties();
        if (properties == null) return false;
        for (IFluidTankProperties tank : properties)
            if (tank != null && (receiving ? tank.canFill() : tank.canDrain())) return true;
        return false;
    }
    @Override protected void transferTick() {
        // The loop stops as soon as the port is full. While empty it drains any fluid by amount;
        // once it holds something it drains by a stack of the stored fluid, so the source is asked
        // only for a match. For example, with 50000 stored and a source offering 20000, room is
        // 14000 and request is 14000.
        if (settings().pullInputs && amount() < CAPACITY) for (int i = 0; i < 6 && amount() < CAPACITY; i++)
            if (input(i)) {
                Object raw = neighbor(i);
                if (!(raw instanceof IFluidHandler)) continue;
                IFluidHandler source = (IFluidHandler)raw;
                int room = CAPACITY - amount();
                FluidStack offer = fluid == null ? source.drain(room, false) : source.drain(portion(fluid, room), false);
                if (!accepts(offer)) continue;
                int request = Math.min(room, offer.amount);
                // The real drain asks for exactly the fluid and amount seen in the simulation.
                FluidStack actual = source.drain(portion(offer, request), true);
                if (actual == null || actual.amount <= 0) continue;
                // Hand back anything the source delivered that does not fit or does not match
                if (accepts(actual) && actual.amount <= room) { add(actual, actual.amount); transferred(i, actual.amount, false); }
                else source.fill(actual, true);
            }
        // Nothing to push when the port is empty or availableOutput reports no budget.
        if (fluid == null || availableOutput() == 0L) return;
        int offer = boundedOutput(fluid.amount);
        for (int i = 0; i < 6; i++) {
            // Each entry is reset so that sides which are not outputs, or have no fluid handler,
            // report zero to allocate.
            capacities[i] = 0L;
            if (!output(i)) continue;
            Object raw = neighbor(i);
            if (raw instanceof IFluidHandler)
                capacities[i] = Math.min(offer, Math.max(0, ((IFluidHandler)raw).fill(portion(fluid, offer), false)));
        }
        // allocate works from the capacities just recorded. Each grants entry is then read as that
        // side's share.
        allocate(fluid.amount);
        for (int i = 0; i < 6; i++) if (grants[i] > 0L && fluid != null) {
            Object raw = neighbor(i); if (!(raw instanceof IFluidHandler)) continue;
            // The amount is re-bounded against what is left, because earlier sides have already
            // removed fluid. The fluid != null test above covers a side that emptied the port.
            int count = (int)Math.min(grants[i], boundedOutput(fluid.amount)); if (count <= 0) continue;
            // Clamped to count in case a neighbour reports accepting more than it was offered.
            int accepted = Math.min(count, Math.max(0, ((IFluidHandler)raw).fill(portion(fluid, count), true)));
            if (accepted > 0) { remove(accepted); transferred(i, accepted, true); }
        }
    }
    @Override protected void writeContents(NBTTagCompound tag) {
        if (fluid != null) tag.func_74782_a("PortFluid", fluid.writeToNBT(new NBTTagCompound()));
    }
    @Override protected void readContents(NBTTagCompound tag) {
        // Tags holding another port type's keys are refused. The fluid is cleared first, so a tag
        // without PortFluid loads as empty.
        if (tag.func_74764_b("PortEnergy") || tag.func_74764_b("Items")) throw new IllegalArgumentException("Mixed fluid port resource owners");
        fluid = null;
        if (!tag.func_74764_b("PortFluid")) return;
        if (!tag.func_150297_b("PortFluid", 10)) throw new IllegalArgumentException("Invalid saved fluid port contents");
        NBTTagCompound raw = tag.func_74775_l("PortFluid");
        // The saved amount must be in 1..CAPACITY.
        FluidStack decoded = FluidStack.loadFluidStackFromNBT(raw);
        // Reject contents that do not survive a write/read round trip unchanged
        if (decoded == null || decoded.amount <= 0 || decoded.amount > CAPACITY
            || !decoded.writeToNBT(new NBTTagCompound()).equals(raw))
            throw new IllegalArgumentException("Unknown saved fluid port contents");
        fluid = decoded;
    }
    @Override public boolean hasCapability(Capability<?> capability, EnumFacing facing) {
        // A null facing yields false, so getCapability never indexes faces with null. A disabled
        // face or an inert port also hides the handler.
        return capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY
            ? !inert() && facing != null && settings().face(facing.func_176745_a()) != ResourcePortSettings.Face.DISABLED
            : super.hasCapability(capability, facing);
    }
    @SuppressWarnings("unchecked") @Override public <T> T getCapability(Capability<T> capability, EnumFacing facing) {
        if (capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY)
            return hasCapability(capability, facing)
                ? (T)CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY.cast(faces[facing.func_176745_a()]) : null;
        return super.getCapability(capability, facing);
    }

    /**
     * Fill requires input(side) and drain requires output(side), and both require transferAllowed.
     * The single tank property reports the shared stored fluid.
     */
    private final class Face implements IFluidHandler {
        final int side;
        private final IFluidTankProperties[] properties;
        Face(int side) {
            this.side = side;
            properties = new IFluidTankProperties[]{ new IFluidTankProperties() {
                @Override public FluidStack getContents() { return stored(); }
                @Override public int getCapacity() { return CAPACITY; }
                @Override public boolean canFill() { return input(side); }
                @Override public boolean canDrain() { return output(side); }
                @Override public boolean canFillFluidType(FluidStack resource) { return input(side) && accepts(resource); }
                @Override public boolean canDrainFluidType(FluidStack resource) {
                    return output(side) && fluid != null && resource != null && fluid.isFluidEqual(resource);
                }
            } };
        }
        /**
         * Each call returns a new array holding the same property object.
         */
        @Override public IFluidTankProperties[] getTankProperties() { return properties.clone(); }
        @Override public int fill(FluidStack resource, boolean doFill) {
            if (!input(side) || !transferAllowed() || !accepts(resource)) return 0;
            // Example: with 63000 stored and 5000 offered, 1000 is accepted.
            int count = Math.min(resource.amount, CAPACITY - amount());
            if (doFill && count > 0) { add(resource, count); transferred(side, count, false); }
            return count;
        }
        @Override public FluidStack drain(FluidStack resource, boolean doDrain) {
            // Only a stack of the stored fluid can be drained; the amount is then handled by the
            // count-based drain.
            if (resource == null || fluid == null || !resource.isFluidEqual(fluid)) return null;
            return drain(resource.amount, doDrain);
        }
        @Override public FluidStack drain(int maxDrain, boolean doDrain) {
            if (maxDrain <= 0 || !output(side) || !transferAllowed() || fluid == null) return null;
            // boundedOutput caps the drain per side. When nothing may leave, the method returns
            // null rather than an empty stack.
            int count = Math.min(fluid.amount, boundedOutput(side, maxDrain));
            if (count == 0) return null;
            FluidStack result = portion(fluid, count);
            if (doDrain) { remove(count); transferred(side, count, true); }
            return result;
        }
    }
}
