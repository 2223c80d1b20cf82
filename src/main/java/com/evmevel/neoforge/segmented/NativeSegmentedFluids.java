/*
 * Holds the fluid state of one Segmented Door block entity: two saved side slots, a four-bit mask
 * of horizontal water outlets, a cached boundary geometry and an effective slot snapshot that adds
 * opening water. refresh rebuilds the geometry and the effective snapshot only when their inputs
 * change. tick runs update once game time reaches the deadline set by schedule, and update places
 * or withdraws water sources beside the open door. read and write persist the slots and outlets,
 * while loaded, motionChanged and changed queue the owner with NativeFluidWorld and schedule an
 * update.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.fluid.DoorWaterOutlets;
import com.evmevel.neoforge.door.NativeDoorFluidGeometry;
import com.evmevel.neoforge.door.NativeDoorOpeningFluids;
import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.fluid.NativeOpeningFluidRegions;
import com.evmevel.neoforge.fluid.NativeSavedFluidSlots;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

public final class NativeSegmentedFluids {
    public static final String OUTLETS = "SegmentedWaterOutlets";
    /**
     * DRY is the snapshot of fresh empty slots, used while the owner is inert. EMPTY is a single
     * full-cell volume, returned when no geometry has been built.
     */
    private static final NativeFluidSlots.Snapshot DRY = new NativeFluidSlots().snapshot();
    private static final NativeFluidVolume EMPTY = NativeFluidVolume.build(
            List.of(new AABB(0, 0, 0, 1, 1, 1)), NativeFluidVolume.SINGLE_SIDE);

    private final NativeSegmentedDoorEntity owner;
    private final NativeSavedFluidSlots savedSlots = new NativeSavedFluidSlots();
    private final NativeFluidSlots slots = savedSlots.storage();
    private final NativeOpeningFluidRegions surfaceRegions = new NativeOpeningFluidRegions();
    /**
     * These fields are volatile so a thread reading geometry, effective, render or modelRevision
     * sees the latest reference stored here.
     */
    private volatile Geometry geometry;
    private volatile NativeFluidSlots.Snapshot effective = slots.snapshot();
    private volatile NativeFluidRenderSnapshot render = NativeFluidRenderSnapshot.EMPTY;
    /**
     * overlayBase and overlay record the stored snapshot and opening-water count that the
     * effective snapshot was built from; a null overlayBase forces a rebuild.
     */
    private NativeFluidSlots.Snapshot overlayBase;
    private int overlay = -1;
    private long effectiveRevision;
    /**
     * Holds the last owner publication seen, compared by identity; a different object increments
     * modelRevision.
     */
    private Object published;
    private volatile long modelRevision;
    /**
     * Bit 1 << get2DDataValue() is set for each horizontal neighbour this door is feeding with
     * water.
     */
    private int outlets;
    private boolean updating;
    /**
     * Game time of the next update. Long.MAX_VALUE means none is pending, and Long.MIN_VALUE marks
     * a request made while the level was null.
     */
    private long next = Long.MAX_VALUE;

    public NativeFluidRegions surfaceRegions() { return surfaceRegions.snapshot(); }

    NativeSegmentedFluids(NativeSegmentedDoorEntity owner) { this.owner = owner; }

    public NativeFluidSlots slots() { return slots; }
    public NativeFluidSlots.Snapshot effective() { return effective; }
    public NativeFluidVolume volume() {
        Geometry current = geometry;
        return current == null ? EMPTY : current.snapshot().volume();
    }
    public int side(double x, double y, double z) {
        Geometry current = geometry;
        return current == null ? 0 : current.snapshot().plane().side(x, y, z);
    }

    public long revision() {
        Geometry current = geometry;
        return current == null ? 0 : current.revision();
    }
    public long modelRevision() { return modelRevision; }
    public NativeFluidRenderSnapshot render() { return render; }
    public void render(NativeFluidRenderSnapshot value) { render = value; }
    public int outlets() { return outlets; }
    long deadline() { return next; }

    void read(CompoundTag tag, HolderLookup.Provider registries) {
        savedSlots.read(tag, registries);
        outlets = tag.getInt(OUTLETS) & 0xF;
        overlayBase = null;
        next = Long.MAX_VALUE;
        // If the level is not yet attached, schedule leaves next at Long.MIN_VALUE, which loaded
        // later clears.
        if (slots.any() || outlets != 0) {
            schedule(1);
        }
    }

    void write(CompoundTag tag) {
        savedSlots.write(tag);
        if (outlets != 0) {
            tag.putInt(OUTLETS, outlets);
        } else if (!tag.contains(OUTLETS) || tag.contains(OUTLETS, Tag.TAG_ANY_NUMERIC)) {
            tag.remove(OUTLETS);
        }
    }

    void writePublic(CompoundTag tag, HolderLookup.Provider registries) {
        savedSlots.writePublic(tag, registries);
    }

    void localChanged() {
        NativeSegmentedDoorEntity.Publication publication = owner.publication();
        // Comparing by identity makes modelRevision advance once per new publication object, not
        // on every call.
        if (publication != published) {
            published = publication;
            modelRevision++;
        }
        NativeFluidWorld.queue(owner);
    }

    void loaded() {
        // Math.min in schedule would keep Long.MIN_VALUE forever, so the sentinel is cleared
        // before rescheduling against real game time.
        if (next == Long.MIN_VALUE) {
            next = Long.MAX_VALUE;
        }
        localChanged();
        if (slots.any() || outlets != 0) {
            schedule(1);
        }
    }

    void motionChanged() {
        localChanged();
        if (slots.any() || outlets != 0) {
            schedule(1);
        }
    }

    void changed() {
        localChanged();
        schedule(1);
        owner.setChanged();
        Level level = owner.getLevel();
        // Updates are sent to clients only from the server, and not while the owner is inert.
        if (level != null && !level.isClientSide && !owner.inert()) {
            level.sendBlockUpdated(owner.getBlockPos(), owner.getBlockState(), owner.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void schedule(int delay) {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide) {
            if (level == null) {
                next = Long.MIN_VALUE;
            }
            return;
        }
        // Keeps the earliest pending deadline, and a delay below 1 still waits one tick. For
        // example, delay 5 at game time 100 gives 105 unless 101 is already pending.
        next = Math.min(next, level.getGameTime() + Math.max(1, delay));
    }

    void tick() {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide || owner.inert() || level.getGameTime() < next) return;
        update(false);
    }

    void refresh() {
        Level level = owner.getLevel();
        if (level == null) return;
        if (owner.inert()) {
            surfaceRegions.clear();
            geometry = null;
            effective = DRY;
            overlayBase = null;
            return;
        }
        NativeSegmentedDoorEntity root = owner.root();
        // The door counts as closed only when the root is not heading open and its first pose
        // value is at or below zero.
        boolean closed = !root.targetOpen() && root.pose(0) <= 0;
        Direction face = owner.facing();
        NativeSegmentedDoorSettings settings = owner.settings();
        Geometry before = geometry;
        // Geometry is rebuilt only when one of its eight inputs differs; each rebuild increments
        // revision, starting from 1.
        if (before == null
                || before.face() != face || before.direction() != settings.direction || before.position() != settings.position
                || before.height() != owner.height() || before.row() != owner.topOffset()
                || before.column() != owner.column() || before.width() != owner.columnsCount()
                || before.closed() != closed) {
            NativeSegmentedFluidGeometry.Snapshot snapshot = NativeSegmentedFluidGeometry.build(
                    face, settings.direction, settings.position, owner.height(), owner.topOffset(),
                    owner.column(), owner.columnsCount(), closed, owner.getBlockPos());
            geometry = new Geometry(face, settings.direction, settings.position, owner.height(),
                    owner.topOffset(), owner.column(), owner.columnsCount(), closed, snapshot,
                    before == null ? 1 : before.revision() + 1);
        }
        NativeFluidSlots.Snapshot stored = slots.snapshot();
        int water = NativeDoorOpeningFluids.sources(level, owner.getBlockPos(), face, !closed, stored);
        // Each rebuild takes a new effectiveRevision, even when only the opening-water count
        // changed.
        if (overlayBase == null || overlayBase.revision != stored.revision || overlay != water) {
            overlayBase = stored;
            overlay = water;
            effective = stored.withOpeningWater(water, ++effectiveRevision);
        }
        NativeDoorFluidGeometry.Plane plane = geometry.snapshot().plane();
        // Runs on every refresh, marking the opening as open whenever the door is not closed.
        surfaceRegions.prepare(plane.x(), 0, plane.z(), plane.near(), plane.far(), !closed,
                effective, 1, 1);
    }

    void capturePlacement(BlockState previous) {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide || owner.inert() || !NativeFluidWorld.installed(owner)) return;
        // Runs refresh first so side() has geometry to classify the probe points against.
        refresh();
        FluidStack fallback = NativeFluidWorld.fromState(previous.getFluidState());
        if (NativeFluidWorld.gaseous(fallback)) fallback = FluidStack.EMPTY;
        FluidStack[] adjacent = {FluidStack.EMPTY, FluidStack.EMPTY};
        boolean boundary = false;
        // Only the two neighbours along the facing axis are probed, at a point 0.51 from the
        // centre so it lies just outside this cell. For example, facing north probes the south
        // neighbour at z 1.01.
        for (Direction direction : new Direction[]{owner.facing().getOpposite(), owner.facing()}) {
            BlockPos pos = owner.getBlockPos().relative(direction);
            if (!NativeFluidWorld.loaded(level, pos)) continue;
            FluidStack fluid = NativeFluidWorld.fromState(level.getFluidState(pos));
            if (fluid.isEmpty() || NativeFluidWorld.gaseous(fluid)) continue;
            double x = 0.5 + direction.getStepX() * 0.51, y = 0.5, z = 0.5 + direction.getStepZ() * 0.51;
            int side = side(x, y, z);
            adjacent[side] = fluid;
            boundary = true;
        }
        long before = slots.revision();
        for (int side = 0; side < 2; side++) {
            // If any neighbour had fluid, each side takes its own neighbour's fluid, which may be
            // empty. Otherwise both sides take the replaced state's fluid. Occupied slots are
            // never overwritten.
            FluidStack fluid = boundary ? adjacent[side] : fallback;
            if (!fluid.isEmpty() && !slots.occupied(side)) slots.set(side, fluid, level.registryAccess());
        }
        // A changed slot revision means a slot was filled, so an update is scheduled and the
        // effective snapshot rebuilt.
        if (before != slots.revision()) {
            schedule(1);
            refresh();
        }
    }

    public void update(boolean stop) {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide || owner.inert() || updating || !NativeFluidWorld.installed(owner)) return;
        updating = true;
        // Clearing the deadline first means no further update runs unless this run reschedules
        // one.
        next = Long.MAX_VALUE;
        try {
            int previous = outlets;
            int retained = 0;
            boolean supplying = false;
            NativeSegmentedDoorEntity root = owner.root();
            boolean open = root.targetOpen() || root.pose(0) > 0;
            if (!stop && open) {
                FluidStack a = slots.get(0), b = slots.get(1);
                // wetSide picks the slot supplying water, or a negative value when none does. Slot
                // 0 exits through the facing side and slot 1 through the opposite side.
                int wet = DoorWaterOutlets.wetSide(a.is(Fluids.WATER), b.is(Fluids.WATER),
                        !a.isEmpty(), !b.isEmpty());
                if (wet >= 0) {
                    supplying = true;
                    Direction exit = wet == 0 ? owner.facing() : owner.facing().getOpposite();
                    int bit = 1 << exit.get2DDataValue();
                    BlockPos out = owner.getBlockPos().relative(exit);
                    if (!NativeFluidWorld.loaded(level, out)) {
                        // An unloaded target keeps its previous bit rather than being treated as
                        // dry.
                        retained |= previous & bit;
                    } else {
                        BlockState target = level.getBlockState(out);
                        boolean water = target.getBlock() instanceof LiquidBlock && target.getFluidState().is(FluidTags.WATER);
                        int action = DoorWaterOutlets.supply((previous & bit) != 0, true, water,
                                water && target.getFluidState().isSource(), !target.getFluidState().isEmpty(),
                                !water && target.getFluidState().isEmpty() && target.canBeReplaced());
                        // Action 1 keeps an existing outlet, and action 3 places a fresh water
                        // source and ticks it. Any other result drops the bit, and the loop below
                        // then withdraws that outlet.
                        if (action == 1) retained |= bit;
                        else if (action == 3) {
                            retained |= bit;
                            publishWater(level, out, Blocks.WATER.defaultBlockState());
                            level.scheduleTick(out, Fluids.WATER, Fluids.WATER.getTickDelay(level));
                        }
                    }
                }
            }
            // Each previous outlet not retained this run is withdrawn. If it still holds a water
            // source, that becomes level-1 flowing water so it drains. Unloaded outlets stay
            // recorded until they can be reached.
            for (Direction face : Direction.Plane.HORIZONTAL) {
                int bit = 1 << face.get2DDataValue();
                if ((previous & bit) == 0 || (retained & bit) != 0) continue;
                BlockPos out = owner.getBlockPos().relative(face);
                if (!NativeFluidWorld.loaded(level, out)) {
                    retained |= bit;
                    continue;
                }
                BlockState target = level.getBlockState(out);
                if (target.getBlock() instanceof LiquidBlock && target.getFluidState().is(FluidTags.WATER)
                        && target.getFluidState().isSource()) {
                    publishWater(level, out, Blocks.WATER.defaultBlockState()
                            .setValue(LiquidBlock.LEVEL, 1));
                    level.scheduleTick(out, Fluids.FLOWING_WATER, Fluids.FLOWING_WATER.getTickDelay(level));
                }
            }
            if (outlets != retained) {
                outlets = retained;
                owner.setChanged();
            }
            // While water is supplied or outlets remain, the check repeats every 5 ticks; a stop
            // call leaves nothing pending.
            if (!stop && (supplying || retained != 0)) schedule(5);
            else if (stop) next = Long.MAX_VALUE;
        } finally {
            updating = false;
        }
    }

    private static void publishWater(Level level, BlockPos pos, BlockState state) {
        // The block is set without the neighbour-update flag; loaded neighbours are then notified
        // one by one with shape and neighbour changes.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (NativeFluidWorld.loaded(level, neighbor)) {
                level.neighborShapeChanged(direction.getOpposite(), state, neighbor, pos,
                        Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE, Block.UPDATE_LIMIT);
                level.neighborChanged(neighbor, Blocks.WATER, pos);
            }
        }
    }

    /**
     * Records the inputs the cached geometry was built from, compared field by field in refresh,
     * plus the built snapshot and its revision.
     */
    private record Geometry(
            Direction face,
            int direction,
            int position,
            int height,
            int row,
            int column,
            int width,
            boolean closed,
            NativeSegmentedFluidGeometry.Snapshot snapshot,
            long revision
    ) {}
}
