/*
 * Relays Forge energy, fluid and item capability calls across a gear arm, so a block on one end of
 * an installed arm can reach the block on the other end. A forward transfer (reversed false) is
 * handed out by input() on the mounting face given by mountDirection().func_176734_d(), and it
 * relays to the block at the arm's contact cell, mapped through the arm's pose or the payload it
 * carries. A reversed (tip) transfer is handed out by tipInput() to a tile next to that contact
 * cell, and it relays back to the block behind the mounting. Every handler call runs through
 * send(), which repeats the installation, lock, loading and vehicle-section checks each time and
 * returns a caller-chosen fallback when any check fails. Handlers are cached per transfer and per
 * exposed side, and the endpoint mapping is cached until the arm's pose or payload object changes.
 */
package com.evmevel.gear;

import com.evmevel.copier.CopyTransactions;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.ports.ResourcePortConnections;
import com.evmevel.vehicle.VehicleResources;
import com.evmevel.vehicle.VehicleWorld;

import java.util.function.Function;

import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Forward instances come from the constructor below; reversed instances are built only through
 * tip().
 */
final class ArmResourceTransfer {
    /**
     * The mounting tile this transfer serves; for a tip transfer it is the base mounting whose
     * column the tip belongs to, which tipFor() compares against.
     */
    private final GearTileEntity input;
    private final boolean reversed;
    /**
     * The side the cached handlers were built for. Each handler captures its side, so a request
     * for another side drops all three cached handlers and rebuilds them.
     */
    private EnumFacing exposedSide;
    private IEnergyStorage energy;
    private IFluidHandler fluid;
    private IItemHandler items;
    /**
     * mappedPose and mappedPayload form the identity key for map()'s cache; they are compared with
     * ==, not equals.
     */
    private GearMotion.Pose mappedPose;
    private ArmPayload mappedPayload;
    /**
     * Set only when the arm carries no payload, while payloadEndpoint is set only when it does. If
     * both are null there is no usable mapping, and the forward send returns its fallback.
     */
    private ArmPayload.Endpoint emptyEndpoint;
    private ArmGridMapping payloadEndpoint;

    ArmResourceTransfer(GearTileEntity input) { this(input, false); }

    private ArmResourceTransfer(GearTileEntity input, boolean reversed) {
        this.input = input;
        this.reversed = reversed;
    }

    /**
     * Exclusive-or of reversed with the mounting's resourceOut flag. With resourceOut true, the
     * forward side has out() true and only drains or extracts, while the tip has out() false and
     * only fills or receives.
     */
    private boolean out() { return this.reversed != this.input.resourceOut(); }

    /**
     * Resolves a capability for a tile touching the arm's tip. It walks the controller arm's
     * columns to find the base mounting whose forward endpoint contact is the block on `side` of
     * this tile, then returns that base's tip handler. It returns null when the arm carries a
     * payload, when its endpoint is unavailable, or when the transfer type does not match.
     */
    static <T> T tipInput(GearTileEntity tile, EnumFacing side, Capability<T> capability) {
        ArmResource type = forCapability(capability);
        if (type == ArmResource.DISABLED || side == null || tile.func_145837_r() || !installed(tile)) return null;
        World world = tile.func_145831_w();
        GearTileEntity arm = tile.loadedController();
        if (arm == null || arm.func_145837_r() || arm.resourceTransfer() != type || arm.payload() != null || !arm.resourceEndpointAvailable()) return null;
        BlockPos contact = tile.func_174877_v().func_177972_a(side);
        // Columns are offsets from the arm's position. A base is used only if installedArm()
        // resolves it back to this same arm with this type, so bases of other arms or of other
        // types are skipped.
        for (BlockPos column : arm.columns()) {
            TileEntity base = world.func_175625_s(arm.func_174877_v().func_177971_a(column));
            if (!(base instanceof GearTileEntity) || installedArm((GearTileEntity)base, type) != arm) continue;
            ArmResourceTransfer forward = ((GearTileEntity)base).resourceConnection();
            // endpointContact() may return null, and equals(null) is false, so a base with no
            // mapped endpoint is skipped.
            if (!contact.equals(forward.endpointContact(arm))) continue;
            ArmResourceTransfer tip = tile.tipConnection((GearTileEntity)base);
            // Same cache reset as in input(): handlers built for another side are discarded.
            if (tip.exposedSide != side) {
                tip.exposedSide = side;
                tip.energy = null;
                tip.fluid = null;
                tip.items = null;
            }
            return tip.handler(type, side, capability);
        }
        return null;
    }

    static ArmResourceTransfer tip(GearTileEntity base) { return new ArmResourceTransfer(base, true); }

    boolean tipFor(GearTileEntity base) { return this.reversed && this.input == base; }

    /**
     * The raw contact is the mounting moved mountDirection by columnHeight steps; for example, a
     * mounting at y=10 facing UP with a column height of 4 gives y=14. A fixed mount uses it as
     * is. Otherwise it is placed through the empty-arm endpoint, which map() leaves null while a
     * payload is carried, so the result is then null.
     */
    private BlockPos endpointContact(GearTileEntity arm) {
        BlockPos contact = this.input.func_174877_v().func_177967_a(arm.mountDirection(), arm.assembly().columnHeight());
        if (arm.isFixedMount()) return contact;
        map(arm);
        return this.emptyEndpoint == null ? null : this.emptyEndpoint.placed(contact);
    }

    /**
     * Lazily creates and caches one handler per resource type on this transfer; a DISABLED type
     * yields null.
     */
    private <T> T handler(ArmResource type, EnumFacing side, Capability<T> capability) {
        switch (type) {
            case POWER:
                if (this.energy == null) this.energy = new Power(side);
                return CapabilityEnergy.ENERGY.cast(this.energy);
            case FLUID:
                if (this.fluid == null) this.fluid = new Fluid(side);
                return CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY.cast(this.fluid);
            case ITEM:
                if (this.items == null) this.items = new Items(side);
                return CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(this.items);
            case DISABLED:
            default:
                return null;
        }
    }

    /**
     * Matches capabilities by identity against the three Forge capabilities. A null or any other
     * capability maps to DISABLED, which every caller treats as no capability.
     */
    static ArmResource forCapability(Capability<?> capability) {
        if (capability == null) return ArmResource.DISABLED;
        else if (capability == CapabilityEnergy.ENERGY) return ArmResource.POWER;
        else if (capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY) return ArmResource.FLUID;
        else if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) return ArmResource.ITEM;
        else return ArmResource.DISABLED;
    }

    /**
     * Forward entry point. It answers only on the single face mountDirection().func_176734_d() of
     * the mounting, and only while installedArm() finds a controller arm of the requested type.
     */
    static <T> T input(GearTileEntity tile, EnumFacing side, Capability<T> capability) {
        ArmResource type = forCapability(capability);
        if (type == ArmResource.DISABLED || side == null || side != tile.mountDirection().func_176734_d()) return null;
        GearTileEntity arm = installedArm(tile, type);
        if (arm == null) return null;
        ArmResourceTransfer transfer = tile.resourceConnection();
        if (transfer.exposedSide != side) {
            transfer.exposedSide = side;
            transfer.energy = null;
            transfer.fluid = null;
            transfer.items = null;
        }
        switch (type) {
            case POWER:
                if (transfer.energy == null) transfer.energy = transfer.new Power(side);
                return CapabilityEnergy.ENERGY.cast(transfer.energy);
            case FLUID:
                if (transfer.fluid == null) transfer.fluid = transfer.new Fluid(side);
                return CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY.cast(transfer.fluid);
            case ITEM:
                if (transfer.items == null) transfer.items = transfer.new Items(side);
                return CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(transfer.items);
            case DISABLED:
            default:
                return null;
        }
    }

    /**
     * Returns the controller only if it passes the func_145837_r check, has the same transfer
     * type, can transfer resources, is live when in a vehicle world, shares the mounting's mount
     * direction, and lists this mounting among its columns. For example, an arm at (0,64,0) with a
     * mounting at (2,64,0) needs the column offset (2,0,0).
     */
    private static GearTileEntity installedArm(GearTileEntity input, ArmResource type) {
        if (!installed(input)) return null;
        World world = input.func_145831_w();
        BlockPos mounting = input.func_174877_v();
        GearTileEntity arm = input.loadedController();
        return arm != null && !arm.func_145837_r() && arm.resourceTransfer() == type && arm.canTransferResources()
                && (!(world instanceof VehicleWorld) || VehicleResources.live(arm))
                && arm.mountDirection() == input.mountDirection()
                && arm.columns().contains(mounting.func_177973_b(arm.func_174877_v())) ? arm : null;
    }

    /**
     * In vehicle worlds this defers to VehicleResources.live. Otherwise the tile must be in a
     * WorldServer, be on the server thread, sit in a loaded area, and be the exact instance the
     * world holds at its position, so a replaced tile fails.
     */
    private static boolean installed(GearTileEntity tile) {
        World world = tile.func_145831_w();
        return world instanceof VehicleWorld ? VehicleResources.live(tile)
                : world instanceof WorldServer && !tile.func_145837_r() && VehicleResources.serverThread(world)
                        && GearAssembly.loaded(world, tile.func_174877_v()) && world.func_175625_s(tile.func_174877_v()) == tile;
    }

    /**
     * Recomputes the endpoint mapping only when the pose or payload object differs from the last
     * call. A carried payload yields a grid mapping; an empty arm yields a placed endpoint,
     * computed from the arm's current progress.
     */
    private void map(GearTileEntity arm) {
        GearMotion.Pose pose = arm.pose(arm.progress());
        ArmPayload payload = arm.payload();
        if (this.mappedPose == pose && this.mappedPayload == payload) return;
        this.emptyEndpoint = payload == null ? ArmPayload.endpoint(arm, arm.progress()) : null;
        this.payloadEndpoint = payload == null ? null : payload.gridMapping(arm, arm.progress());
        this.mappedPose = pose;
        this.mappedPayload = payload;
    }

    /**
     * Convenience for reads: the mutating flag is passed as false.
     */
    private <T, R> R send(ArmResource type, EnumFacing side, Capability<T> capability, R unavailable, Function<T, R> action) {
        return send(type, side, capability, unavailable, false, action);
    }

    private <T, R> R send(
            ArmResource type, EnumFacing side, Capability<T> capability,
            R unavailable, boolean mutating, Function<T, R> action) {
        // A reversed transfer reaches back from the arm tip to the block behind the mounting.
        if (this.reversed) return ArmResource.forward(this.input, unavailable, () -> {
            // installedArm() is rechecked on every call because a cached handler can outlive the
            // arm installation it was created under.
            GearTileEntity arm = installedArm(this.input, type);
            if (arm == null || arm.payload() != null || !arm.resourceEndpointAvailable()) return unavailable;
            World world = this.input.func_145831_w();
            BlockPos mounting = this.input.func_174877_v();
            // The mounting is checked separately only when it differs from the arm root, so the
            // same position is not checked twice.
            if (ArmTransactions.lockedForResourceTransfer(world, arm.func_174877_v())
                    || (!arm.func_174877_v().equals(mounting) && ArmTransactions.lockedForResourceTransfer(world, mounting))) return unavailable;
            BlockPos source = mounting.func_177972_a(this.input.mountDirection().func_176734_d());
            // In a vehicle world the source must lie in the same section as the mounting.
            if (world instanceof VehicleWorld
                    && !VehicleResources.sameSection((VehicleWorld)world, mounting, source)) return unavailable;
            if (!GearAssembly.loaded(world, source)
                    || ArmTransactions.lockedForResourceTransfer(world, source)
                    || CopyTransactions.locked(world, source)) return unavailable;
            TileEntity target = world.func_175625_s(source);
            // The tile must sit exactly at source and in this world; otherwise the fallback is
            // returned.
            if (target == null || target.func_145837_r() || target.func_145831_w() != world || !source.equals(target.func_174877_v())) return unavailable;
            EnumFacing face = this.input.mountDirection();
            // The mounting position is passed as the source for the item-port fallback in
            // endpoint().
            T destination = endpoint(target, face, capability, mounting);
            return destination == null ? unavailable : action.apply(destination);
        });
        return ArmResource.forward(this.input, unavailable, () -> {
            // The side is rechecked because the handler may be called directly rather than through
            // input().
            if (side != this.input.mountDirection().func_176734_d()) return unavailable;
            GearTileEntity arm = installedArm(this.input, type);
            if (arm == null || !arm.resourceEndpointAvailable()) return unavailable;
            World world = this.input.func_145831_w();
            BlockPos mounting = this.input.func_174877_v();
            BlockPos root = arm.func_174877_v();
            if (ArmTransactions.lockedForResourceTransfer(world, root)
                    || (!root.equals(mounting) && ArmTransactions.lockedForResourceTransfer(world, mounting))) return unavailable;
            BlockPos contact = mounting.func_177967_a(arm.mountDirection(), arm.assembly().columnHeight());
            EnumFacing face = side;
            ArmPayload carried = arm.payload();
            // A payload that is carried but not materialized takes the transfer itself. local is
            // the contact relative to the root minus the payload offset; for example, root
            // (0,64,0), contact (0,68,0) and offset (0,2,0) give (0,2,0). Only the vehicle path
            // receives the mutating flag.
            if (carried != null && !carried.materialized()) {
                BlockPos local = contact.func_177973_b(root).func_177973_b(carried.offset);
                return world instanceof VehicleWorld
                        ? carried.transferVehicleResource(arm, local, side, capability, unavailable, mutating, action)
                        : carried.transferCapturedTank(arm, local, side, capability, unavailable, action);
            }
            // The mapping cache is read from the arm's own transfer object rather than this
            // mounting's.
            if (!arm.isFixedMount()) {
            ArmResourceTransfer mapping = arm.resourceConnection();
            mapping.map(arm);
            if (mapping.payloadEndpoint != null) {
                ArmGridMapping endpoint = mapping.payloadEndpoint;
                // A materialized payload maps the contact's payload-local cell and the requested
                // side into world space.
                contact = endpoint.cell(contact.func_177973_b(root).func_177973_b(arm.payload().offset));
                face = endpoint.facing(side);
            } else if (mapping.emptyEndpoint != null) {
                ArmPayload.Endpoint endpoint = mapping.emptyEndpoint;
                // With no payload, the empty endpoint moves the contact and remaps the side.
                contact = endpoint.placed(contact);
                face = endpoint.mappedFacing(side);
            } else return unavailable;
            }
            // These checks run on the final, mapped contact, not on the raw column tip.
            if (world instanceof VehicleWorld
                    && !VehicleResources.sameSection((VehicleWorld)world, mounting, contact)) return unavailable;
            if (!GearAssembly.loaded(world, contact)
                    || ArmTransactions.lockedForResourceTransfer(world, contact)
                    || CopyTransactions.locked(world, contact)) return unavailable;
            TileEntity target = world.func_175625_s(contact);
            if (target == null || target.func_145837_r() || target.func_145831_w() != world || !contact.equals(target.func_174877_v())) return unavailable;
            // The neighbour of the contact on face is passed as the source for the item-port
            // fallback.
            T destination = endpoint(target, face, capability, contact.func_177972_a(face));
            return destination == null ? unavailable : action.apply(destination);
        });
    }

    /**
     * Vehicle worlds delegate to VehicleResources.armEndpoint. Elsewhere it queries the tile's
     * capability on face, and only for items, when that is null, falls back to
     * ResourcePortConnections.itemHandler.
     */
    private static <T> T endpoint(TileEntity tile, EnumFacing face, Capability<T> capability, BlockPos source) {
        if (tile.func_145831_w() instanceof VehicleWorld) return VehicleResources.armEndpoint(tile, face, capability);
        T destination = tile.getCapability(capability, face);
        return destination == null && capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY
                ? (T) ResourcePortConnections.itemHandler(tile, face, source) : destination;
    }

    private final class Power implements IEnergyStorage {
        private final EnumFacing side;

        Power(EnumFacing side) { this.side = side; }

        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Receiving is refused when out() is true, and a non-positive amount returns 0 without
            // touching the target.
            if (out() || amount <= 0) return 0;
            int accepted = send(ArmResource.POWER, this.side, CapabilityEnergy.ENERGY, 0, !simulate,
                    target -> Math.min(amount, Math.max(0, target.receiveEnergy(amount, simulate))));
            // Only committed, nonzero transfers are reported to the mounting.
            if (!simulate && accepted > 0) input.resourceTransferred(ArmResource.POWER);
            return accepted;
        }

        @Override public boolean canReceive() { return !out(); }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            if (!out() || amount <= 0) return 0;
            int extracted = send(ArmResource.POWER, this.side, CapabilityEnergy.ENERGY, 0, !simulate,
                    target -> Math.min(amount, Math.max(0, target.extractEnergy(amount, simulate))));
            if (!simulate && extracted > 0) input.resourceTransferred(ArmResource.POWER);
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            // Reads return 0 when the target is unreachable.
            return send(ArmResource.POWER, this.side, CapabilityEnergy.ENERGY, 0, IEnergyStorage::getEnergyStored);
        }

        @Override
        public int getMaxEnergyStored() {
            return send(ArmResource.POWER, this.side, CapabilityEnergy.ENERGY, 0, IEnergyStorage::getMaxEnergyStored);
        }

        @Override public boolean canExtract() { return out(); }
    }

    private final class Fluid implements IFluidHandler {
        private final EnumFacing side;
        /**
         * Shared empty array used as the fallback result; the getTankProperties() override checks
         * its length.
         */
        private final IFluidTankProperties[] unavailable = new IFluidTankProperties[0];

        Fluid(EnumFacing side) { this.side = side; }

        @Override
        public int fill(FluidStack resource, boolean commit) {
            // The target receives a copy, so it cannot change the caller's stack, and the reply is
            // clamped like in Power.
            if (out() || resource == null || resource.amount <= 0) return 0;
            int amount = resource.amount;
            int accepted = send(ArmResource.FLUID, this.side, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, 0,
                    commit, target -> Math.min(amount, Math.max(0, target.fill(resource.copy(), commit))));
            if (commit && accepted > 0) input.resourceTransferred(ArmResource.FLUID);
            return accepted;
        }

        @Override
        public IFluidTankProperties[] getTankProperties() {
            IFluidTankProperties[] result = properties();
            // A tip with no reachable tanks still reports one placeholder tank with no contents
            // and zero capacity instead of an empty array.
            return reversed && result.length == 0
                    ? new IFluidTankProperties[] {
                            new FluidTankProperties((net.minecraftforge.fluids.FluidStack)null, 0, out(), !out()) }
                    : result;
        }

        private IFluidTankProperties[] properties() {
            return send(ArmResource.FLUID, this.side, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, this.unavailable, target -> {
                IFluidTankProperties[] properties = target.getTankProperties();
                if (properties == null || properties.length == 0) return this.unavailable;
                IFluidTankProperties[] result = new IFluidTankProperties[properties.length];
                // Each InputTank holds only an index and re-reads the target on every property
                // call. Only the tank count is taken at this moment.
                for (int index = 0; index < result.length; ++index) result[index] = new InputTank(index);
                return result;
            });
        }

        @Override
        public FluidStack drain(FluidStack resource, boolean commit) {
            if (!out() || resource == null || resource.amount <= 0) return null;
            FluidStack result = send(ArmResource.FLUID, this.side, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY,
                    null, commit, target -> target.drain(resource.copy(), commit));
            if (commit && result != null && result.amount > 0) input.resourceTransferred(ArmResource.FLUID);
            // A copy is returned so the caller does not share the target's stack.
            return result == null ? null : result.copy();
        }

        @Override
        public FluidStack drain(int amount, boolean commit) {
            if (!out() || amount <= 0) return null;
            FluidStack result = send(ArmResource.FLUID, this.side, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY,
                    null, commit, target -> target.drain(amount, commit));
            if (commit && result != null && result.amount > 0) input.resourceTransferred(ArmResource.FLUID);
            return result == null ? null : result.copy();
        }

        private final class InputTank implements IFluidTankProperties {
            private final int index;

            InputTank(int index) { this.index = index; }

            private <R> R property(R unavailable, Function<IFluidTankProperties, R> read) {
                return send(ArmResource.FLUID, side, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, unavailable, target -> {
                    IFluidTankProperties[] properties = target.getTankProperties();
                    // If the target now has fewer tanks, or a null entry at this index, the
                    // property falls back to the given default.
                    return properties == null || this.index >= properties.length || properties[this.index] == null
                            ? unavailable : read.apply(properties[this.index]);
                });
            }

            @Override
            public FluidStack getContents() {
                return property(null, properties -> {
                    FluidStack fluid = properties.getContents();
                    return fluid == null ? null : fluid.copy();
                });
            }

            @Override public int getCapacity() { return property(0, IFluidTankProperties::getCapacity); }
            /**
             * The direction gate from out() is applied before the target is queried, so a tank
             * never advertises the wrong direction.
             */
            @Override public boolean canFill() { return !out() && property(false, IFluidTankProperties::canFill); }
            @Override public boolean canDrain() { return out() && property(false, IFluidTankProperties::canDrain); }

            @Override
            public boolean canFillFluidType(FluidStack resource) {
                return !out() && resource != null && property(false, properties -> properties.canFillFluidType(resource));
            }

            @Override
            public boolean canDrainFluidType(FluidStack resource) {
                return out() && resource != null && property(false, properties -> properties.canDrainFluidType(resource));
            }
        }
    }

    private final class Items implements IItemHandler {
        private final EnumFacing side;

        Items(EnumFacing side) { this.side = side; }

        @Override
        public int getSlots() {
            return send(ArmResource.ITEM, this.side, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, 0, IItemHandler::getSlots);
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Returns a copy, so callers cannot edit the target's stack through this proxy. An
            // out-of-range slot yields ItemStack.field_190927_a.
            return send(ArmResource.ITEM, this.side, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, ItemStack.field_190927_a,
                    target -> validSlot(target, slot) ? target.getStackInSlot(slot).func_77946_l() : ItemStack.field_190927_a);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // When out() is true, or the stack's func_190926_b() check holds, the stack is handed
            // back unchanged.
            if (out() || stack.func_190926_b()) return stack;
            int offered = stack.func_190916_E();
            // The fallback is the offered stack itself, so an unreachable target returns the whole
            // offer as the remainder. The target receives a copy.
            ItemStack remainder = send(ArmResource.ITEM, side, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, stack,
                    !simulate, target -> validSlot(target, slot) ? target.insertItem(slot, stack.func_77946_l(), simulate) : stack);
            // Movement is detected by count: offering 64 and getting 40 back means 24 moved, which
            // counts as a transfer.
            if (!simulate && remainder.func_190916_E() < offered) input.resourceTransferred(ArmResource.ITEM);
            return remainder;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!out() || amount <= 0) return ItemStack.field_190927_a;
            ItemStack result = send(ArmResource.ITEM, side, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY,
                    ItemStack.field_190927_a, !simulate, target -> validSlot(target, slot)
                            ? target.extractItem(slot, amount, simulate) : ItemStack.field_190927_a);
            if (!simulate && !result.func_190926_b()) input.resourceTransferred(ArmResource.ITEM);
            // The extracted stack is copied before it is returned.
            return result.func_77946_l();
        }

        @Override
        public int getSlotLimit(int slot) {
            return send(ArmResource.ITEM, side, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, 0,
                    target -> validSlot(target, slot) ? target.getSlotLimit(slot) : 0);
        }

        /**
         * The slot is validated against the target's current slot count on every call, since the
         * target behind the proxy can change between calls.
         */
        private boolean validSlot(IItemHandler target, int slot) {
            return slot >= 0 && slot < target.getSlots();
        }
    }
}
