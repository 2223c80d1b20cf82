/*
 * Lets a gear block expose energy, fluid and item handlers on the face opposite its mount, and
 * relays each call to the block at the far end of its controller's column. The static energy,
 * fluids and items entry points first check that an arm for that resource serves the side. They
 * then cache one handler per resource on the block's connection object, dropping all of them when
 * a different side is requested. Every handler call goes through send, which rechecks the arm, the
 * journal and cell reservations, resolves the target cell and face through endpoint, and applies
 * the call to that block's capability. The controller's resourceOut setting decides whether
 * handlers only extract or only insert.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.transfer.NativeTransferHolds;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Mount-side resource transfer for a transferring-typed column controller. */
public final class NativeGearResourceTransfer {

    /**
     * The gear block whose connection this is; every handler call is checked and forwarded on its
     * behalf.
     */
    private final NativeGearEntity input;
    /**
     * Side the cached handlers were built for; expose clears them whenever another side is
     * requested.
     */
    private Direction exposedSide;
    /**
     * Lazily created handlers for the exposed side, kept so repeated lookups on one side return
     * the same object; null until first requested or after a side change.
     */
    private IEnergyStorage energy;
    private IFluidHandler fluid;
    private IItemHandler items;
    /**
     * Pose and mount the cached frame was computed for, compared with the arm's current ones in
     * frame to decide when to recompute.
     */
    private GearMotion.Pose mappedPose;
    private Direction mappedMount;
    private NativeGearPayload.Transform frame;

    NativeGearResourceTransfer(NativeGearEntity input) {
        this.input = input;
    }

    /**
     * Returns null unless a POWER arm serves this side; otherwise it reuses or creates the cached
     * Power view. The view holds no arm reference, so each of its calls rechecks the arm through
     * send.
     */
    static IEnergyStorage energy(NativeGearEntity tile, Direction side) {
        if (installedArm(tile, side, ArmResource.POWER) == null) return null;
        NativeGearResourceTransfer connection = tile.resourceConnection().expose(side);
        // connection.new binds the inner handler to the object returned by resourceConnection, so
        // its output() and send() read that object's state.
        if (connection.energy == null) connection.energy = connection.new Power(side);
        return connection.energy;
    }

    /**
     * Same pattern as energy, for FLUID arms and the Fluids view.
     */
    static IFluidHandler fluid(NativeGearEntity tile, Direction side) {
        if (installedArm(tile, side, ArmResource.FLUID) == null) return null;
        NativeGearResourceTransfer connection = tile.resourceConnection().expose(side);
        if (connection.fluid == null) connection.fluid = connection.new Fluids(side);
        return connection.fluid;
    }

    static IItemHandler items(NativeGearEntity tile, Direction side) {
        if (installedArm(tile, side, ArmResource.ITEM) == null) return null;
        NativeGearResourceTransfer connection = tile.resourceConnection().expose(side);
        if (connection.items == null) connection.items = connection.new Items(side);
        return connection.items;
    }

    /**
     * True when the controller is set to push resources out, so handlers only extract; otherwise
     * they only accept. With no controller entity it reports false, which means input mode.
     */
    private boolean output() {
        NativeGearEntity owner = this.input.controllerEntity();
        return owner != null && owner.settings().resourceOut();
    }

    /**
     * After a side change, handlers handed out earlier are no longer the cached ones, but they
     * still route by the side they were built with.
     */
    private NativeGearResourceTransfer expose(Direction side) {
        if (this.exposedSide != side) {
            this.exposedSide = side;
            this.energy = null;
            this.fluid = null;
            this.items = null;
        }
        return this;
    }

    private static NativeGearEntity installedArm(
            NativeGearEntity input,
            Direction side,
            ArmResource type
    ) {
        // Only the face opposite the mount direction carries resources, and only a block holding
        // authority answers; a null side gets nothing.
        if (side == null || side != input.mount().getOpposite() || !input.authority()) {
            return null;
        }
        // The controller must be able to transfer, share this block's mount, be set to exactly the
        // requested resource, and list this block's offset among its columns; e.g. controller at
        // (10,64,10) and this block at (11,64,10) needs (1,0,0).
        var arm = input.controllerEntity();
        if (arm == null
                || !arm.canTransferResources()
                || arm.mount() != input.mount()
                || arm.settings().resourceTransfer() != type
                || !arm.columns().contains(
                    input.getBlockPos().subtract(arm.getBlockPos()))) {
            return null;
        }
        return arm;
    }

    /** Caches the transform until the arm's pose or mount changes. */
    private NativeGearPayload.Transform frame(NativeGearEntity arm) {
        // Rebuilds only when the pose for the current progress or the mount differs; != compares
        // pose references, so a distinct but equal pose object also triggers a rebuild.
        GearMotion.Pose pose = arm.pose(arm.progress());
        if (this.mappedPose != pose || this.mappedMount != arm.mount()) {
            this.frame = NativeGearPayload.frame(arm, arm.progress());
            this.mappedPose = pose;
            this.mappedMount = arm.mount();
        }
        return this.frame;
    }

    private static Direction face(
            NativeGearEntity arm,
            NativeGearPayload.Transform frame,
            Direction side
    ) {
        // Undoes the mount orientation to get the side as an arm-local offset, then pushes that
        // offset through the transform.
        BlockPos local = NativeGearOrientation.inverse(
            arm.mount(), new BlockPos(side.getStepX(), side.getStepY(), side.getStepZ()));
        var vector = frame.vector(local.getX(), local.getY(), local.getZ());
        // Accepts the nearest axis only if the mapped vector matches its unit normal within a
        // squared distance of 1.0E-12; a vector such as (0, 0.707, 0.707) is about 0.586 away, so
        // it yields null.
        Direction oriented = Direction.getNearest(vector.x, vector.y, vector.z);
        return vector.distanceToSqr(Vec3.atLowerCornerOf(oriented.getNormal())) < 1.0E-12D
            ? oriented : null;
    }

    /**
     * A position is blocked if either the ramp-held-owner check or the transfer-hold check reports
     * it.
     */
    private static boolean reserved(ServerLevel level, BlockPos position) {
        return NativeRampHeldOwners.foreignToCellReservation(level, position)
            || NativeTransferHolds.reserved(level, position);
    }

    /** Gear-forwarded transaction shared by every handler route. */
    private <T, R> R send(
            ArmResource type,
            Direction side,
            BlockCapability<T, Direction> capability,
            R unavailable,
            Function<T, R> action
    ) {
        // Every early exit returns the caller's unavailable value, the same value
        // ArmResource.forward is given as its fallback.
        return ArmResource.forward(this.input, unavailable, () -> {
            // The arm is looked up again on every call because a cached handler can outlive a
            // change of setting, mount or column membership.
            NativeGearEntity arm = installedArm(this.input, side, type);
            if (arm == null || !arm.resourceEndpointAvailable()) return unavailable;
            // The cast requires the block to sit in a ServerLevel whenever a handler is called.
            ServerLevel level = (ServerLevel) this.input.getLevel();
            BlockPos mounting = this.input.getBlockPos();
            BlockPos root = arm.getBlockPos();
            // Endpoint availability is tested both before and after the journal's escrow admission
            // check, and both the controller and this mounting block must be unreserved.
            if (NativeGearJournal.escrowAdmission(level) != NativeGearJournal.Status.READY
                    || !arm.resourceEndpointAvailable()
                    || reserved(level, root)
                    || reserved(level, mounting)) {
                return unavailable;
            }
            // Static arms use the identity mapping; moving arms use the frame cached on the
            // controller's connection object, not on this block's.
            Endpoint endpoint = endpoint(
                    arm,
                    mounting,
                    arm.mode() == GearMotion.Mode.STATIC
                            ? null : arm.resourceConnection().frame(arm));
            // The target cell must be loaded and unreserved before its capability is queried; a
            // missing capability also gives unavailable.
            if (endpoint == null
                    || !NativeGearFormation.loaded(level, endpoint.cell())
                    || reserved(level, endpoint.cell())) {
                return unavailable;
            }
            T destination = level.getCapability(
                capability, endpoint.cell(), endpoint.face());
            return destination == null ? unavailable : action.apply(destination);
        });
    }

    /**
     * Target cell and receiving face of the mounting block. A {@code null} frame (STATIC) is the
     * identity.
     */
    public record Endpoint(BlockPos cell, Direction face) {
    }

    /**
     * Endpoint of a levelless transferring controller that is unblocked and settled at its target
     * progress.
     */
    public static Endpoint carriedEndpoint(NativeGearEntity arm, BlockPos mounting) {
        // Only applies to a controller held outside any level. Progress must equal 1.0 exactly
        // when targeting and 0.0 otherwise, so 0.999 with target true gives null.
        if (arm.getLevel() != null
                || !arm.controller()
                || !arm.canTransferResources()
                || arm.blocked()
                || arm.progress() != (arm.target() ? 1.0 : 0.0)) {
            return null;
        }
        return endpoint(
                arm,
                mounting,
                arm.mode() == GearMotion.Mode.STATIC
                        ? null : NativeGearPayload.frame(arm, arm.progress()));
    }

    /** Endpoint of a levelless transferring controller, mapped with the frame at full progress. */
    public static Endpoint carriedHome(NativeGearEntity arm, BlockPos mounting) {
        // Unlike carriedEndpoint, blocking and current progress are ignored, and the frame is
        // always taken at progress 1.0.
        if (arm.getLevel() != null
                || !arm.controller()
                || !arm.canTransferResources()) {
            return null;
        }
        return endpoint(
                arm,
                mounting,
                arm.mode() == GearMotion.Mode.STATIC
                        ? null : NativeGearPayload.frame(arm, 1.0));
    }

    private static Endpoint endpoint(
            NativeGearEntity arm, BlockPos mounting, NativeGearPayload.Transform frame) {
        // The contact cell lies columnHeight blocks from the mounting block along the mount and is
        // entered through the opposite face; e.g. mount UP, height 3, mounting (0,64,0) gives
        // (0,67,0) with face DOWN.
        BlockPos contact = mounting.relative(arm.mount(), arm.assembly().columnHeight());
        Direction receiving = arm.mount().getOpposite();
        if (frame == null) return new Endpoint(contact, receiving);
        // Each of three independent directions must map onto an axis; otherwise no endpoint is
        // produced.
        if (face(arm, frame, Direction.UP) == null
                || face(arm, frame, Direction.EAST) == null
                || face(arm, frame, Direction.NORTH) == null) {
            return null;
        }
        // An IllegalArgumentException from nativeCell becomes no endpoint instead of reaching the
        // capability caller.
        try {
            return new Endpoint(NativeGearPayloadService.nativeCell(arm, contact, frame),
                    face(arm, frame, receiving));
        } catch (IllegalArgumentException fractional) {
            return null;
        }
    }

    /** Energy view that forwards every call to the arm's endpoint. */
    private final class Power implements IEnergyStorage {
        private final Direction side;

        Power(Direction side) {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Input mode only, and non-positive amounts are refused before any lookup.
            if (output() || amount <= 0) return 0;
            int accepted = send(ArmResource.POWER, this.side,
                Capabilities.EnergyStorage.BLOCK, 0, target ->
                    Math.min(amount, Math.max(0, target.receiveEnergy(amount, simulate))));
            // Only real, non-zero transfers are reported to the block; simulations and unavailable
            // routes, which return 0, are not.
            if (!simulate && accepted > 0) {
                NativeGearResourceTransfer.this.input.resourceTransferred(ArmResource.POWER);
            }
            return accepted;
        }

        @Override
        public boolean canReceive() {
            // Reflects only the direction setting, not whether a target is reachable, so it can be
            // true while receiveEnergy returns 0.
            return !output();
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            if (!output() || amount <= 0) return 0;
            int extracted = send(ArmResource.POWER, this.side,
                Capabilities.EnergyStorage.BLOCK, 0, target ->
                    Math.min(amount, Math.max(0, target.extractEnergy(amount, simulate))));
            if (!simulate && extracted > 0) {
                NativeGearResourceTransfer.this.input.resourceTransferred(ArmResource.POWER);
            }
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            // Read-only queries ignore the direction setting and return 0 when no target is
            // reachable.
            return send(ArmResource.POWER, this.side,
                Capabilities.EnergyStorage.BLOCK, 0, IEnergyStorage::getEnergyStored);
        }

        @Override
        public int getMaxEnergyStored() {
            return send(ArmResource.POWER, this.side,
                Capabilities.EnergyStorage.BLOCK, 0, IEnergyStorage::getMaxEnergyStored);
        }

        @Override
        public boolean canExtract() {
            return output();
        }
    }

    /**
     * Fluid view with the same direction rules as Power. Tank indexes are checked against the
     * target's tank count before use, and stacks are copied when they cross between caller and
     * target.
     */
    private final class Fluids implements IFluidHandler {
        private final Direction side;

        Fluids(Direction side) {
            this.side = side;
        }

        @Override
        public int getTanks() {
            return send(ArmResource.FLUID, this.side,
                Capabilities.FluidHandler.BLOCK, 0, IFluidHandler::getTanks);
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return send(ArmResource.FLUID, this.side,
                Capabilities.FluidHandler.BLOCK, FluidStack.EMPTY,
                target -> validTank(target, tank)
                    ? target.getFluidInTank(tank).copy() : FluidStack.EMPTY);
        }

        @Override
        public int getTankCapacity(int tank) {
            return send(ArmResource.FLUID, this.side,
                Capabilities.FluidHandler.BLOCK, 0,
                target -> validTank(target, tank) ? target.getTankCapacity(tank) : 0);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return send(ArmResource.FLUID, this.side,
                Capabilities.FluidHandler.BLOCK, false,
                target -> validTank(target, tank) && target.isFluidValid(tank, stack));
        }

        @Override
        public int fill(FluidStack stack, FluidAction action) {
            if (output() || stack.isEmpty()) return 0;
            int accepted = send(ArmResource.FLUID, this.side,
                Capabilities.FluidHandler.BLOCK, 0,
                target -> Math.min(stack.getAmount(),
                    Math.max(0, target.fill(stack.copy(), action))));
            if (action.execute() && accepted > 0) {
                NativeGearResourceTransfer.this.input.resourceTransferred(ArmResource.FLUID);
            }
            return accepted;
        }

        @Override
        public FluidStack drain(FluidStack stack, FluidAction action) {
            if (!output() || stack.isEmpty()) return FluidStack.EMPTY;
            FluidStack drained = send(ArmResource.FLUID, this.side,
                Capabilities.FluidHandler.BLOCK, FluidStack.EMPTY,
                target -> target.drain(stack.copy(), action));
            if (action.execute() && !drained.isEmpty()) {
                NativeGearResourceTransfer.this.input.resourceTransferred(ArmResource.FLUID);
            }
            // Copied on return so the caller never holds the stack instance the target produced.
            return drained.copy();
        }

        @Override
        public FluidStack drain(int amount, FluidAction action) {
            if (!output() || amount <= 0) return FluidStack.EMPTY;
            FluidStack drained = send(ArmResource.FLUID, this.side,
                Capabilities.FluidHandler.BLOCK, FluidStack.EMPTY,
                target -> target.drain(amount, action));
            if (action.execute() && !drained.isEmpty()) {
                NativeGearResourceTransfer.this.input.resourceTransferred(ArmResource.FLUID);
            }
            return drained.copy();
        }

        /**
         * Every indexed call is guarded by this check. The target's getTanks is queried each time,
         * so an out-of-range index gives the empty or zero fallback.
         */
        private boolean validTank(IFluidHandler target, int tank) {
            return tank >= 0 && tank < target.getTanks();
        }
    }

    /**
     * Item view following the same direction rules; whether an insertion moved anything is judged
     * by comparing the remainder count with the count offered.
     */
    private final class Items implements IItemHandler {
        private final Direction side;

        Items(Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return send(ArmResource.ITEM, this.side,
                Capabilities.ItemHandler.BLOCK, 0, IItemHandler::getSlots);
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return send(ArmResource.ITEM, this.side,
                Capabilities.ItemHandler.BLOCK, ItemStack.EMPTY,
                target -> validSlot(target, slot)
                    ? target.getStackInSlot(slot).copy() : ItemStack.EMPTY);
        }

        @Override
        public int getSlotLimit(int slot) {
            return send(ArmResource.ITEM, this.side,
                Capabilities.ItemHandler.BLOCK, 0,
                target -> validSlot(target, slot) ? target.getSlotLimit(slot) : 0);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return send(ArmResource.ITEM, this.side,
                Capabilities.ItemHandler.BLOCK, false,
                target -> validSlot(target, slot) && target.isItemValid(slot, stack));
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Refused insertions return the caller's own stack, meaning nothing was taken. An
            // unavailable route or a bad slot returns it too.
            if (output() || stack.isEmpty()) return stack;
            int offered = stack.getCount();
            ItemStack remainder = send(ArmResource.ITEM, this.side,
                Capabilities.ItemHandler.BLOCK, stack,
                target -> validSlot(target, slot)
                    ? target.insertItem(slot, stack.copy(), simulate) : stack);
            // Offering 64 and getting 40 back counts as a transfer; getting 64 back does not.
            if (!simulate && remainder.getCount() < offered) {
                NativeGearResourceTransfer.this.input.resourceTransferred(ArmResource.ITEM);
            }
            return remainder;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!output() || amount <= 0) return ItemStack.EMPTY;
            ItemStack extracted = send(ArmResource.ITEM, this.side,
                Capabilities.ItemHandler.BLOCK, ItemStack.EMPTY,
                target -> validSlot(target, slot)
                    ? target.extractItem(slot, amount, simulate) : ItemStack.EMPTY);
            if (!simulate && !extracted.isEmpty()) {
                NativeGearResourceTransfer.this.input.resourceTransferred(ArmResource.ITEM);
            }
            // Returns a copy so the caller does not share the stack instance the target returned.
            return extracted.copy();
        }

        private boolean validSlot(IItemHandler target, int slot) {
            // Same bounds rule as validTank: the slot must lie in 0 to getSlots()-1 of the current
            // target.
            return slot >= 0 && slot < target.getSlots();
        }
    }
}
