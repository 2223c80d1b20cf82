/*
 * Holds the fluid state of one trapdoor block entity: persisted slots, an effective snapshot that
 * adds water found around the opening, the leaf geometry and a render snapshot. refresh is the
 * central step. It replaces the geometry record when the pose or open flag changes, rederives the
 * effective slots, builds or drops the fluid volume according to whether either side is wet, and
 * prepares the surface regions. geometry, effective and render are volatile and are replaced
 * whole, so each read sees one complete record. capturePlacement seeds empty slots from
 * neighbouring or replaced fluid.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.fluid.ContainedFluidHost;
import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.fluid.NativeOpeningFluidRegions;
import com.evmevel.neoforge.fluid.NativeSavedFluidSlots;
import com.evmevel.render.TrapdoorLeafPose;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

/// The opening is modeled as two fluid slots, one per side of the leaf. Its
/// voxel volume is built lazily once either side holds fluid.
public final class NativeTrapdoorFluids {
    /**
     * An empty slot set, published as effective while the trapdoor is disabled.
     */
    private static final NativeFluidSlots.Snapshot DRY =
            new NativeFluidSlots().snapshot();
    /**
     * A single full-cube volume with one side, returned by volume() whenever no volume has been
     * built.
     */
    private static final NativeFluidVolume EMPTY = NativeFluidVolume.build(
            List.of(new AABB(0, 0, 0, 1, 1, 1)),
            NativeFluidVolume.SINGLE_SIDE);
    /**
     * revision goes up by one on every replacement. snapshot stays null while both sides are dry,
     * so a dry trapdoor never builds its volume.
     */
    private record Geometry(
            TrapdoorLeafPose pose,
            boolean open,
            NativeTrapdoorFluidGeometry.Plane plane,
            NativeTrapdoorFluidGeometry.Snapshot snapshot,
            long revision) {
    }

    private final NativeTrapdoorEntity owner;
    private final NativeSavedFluidSlots saved = new NativeSavedFluidSlots();
    private final NativeOpeningFluidRegions surfaceRegions =
            new NativeOpeningFluidRegions();
    private volatile Geometry geometry;
    private volatile NativeFluidSlots.Snapshot effective = saved.storage().snapshot();
    private volatile NativeFluidRenderSnapshot render = NativeFluidRenderSnapshot.EMPTY;
    /**
     * The stored snapshot and water count that effective was last derived from; refresh compares
     * against them to skip rebuilds.
     */
    private NativeFluidSlots.Snapshot overlayBase;
    private int overlay = -1;
    private long effectiveRevision;

    /// Snapshot of the open leaf's exterior surface regions.
    public NativeFluidRegions surfaceRegions() {
        return surfaceRegions.snapshot();
    }

    NativeTrapdoorFluids(NativeTrapdoorEntity owner) {
        this.owner = owner;
    }

    private ContainedFluidHost host() {
        return owner;
    }

    public NativeFluidSlots slots() {
        return saved.storage();
    }

    public NativeFluidSlots.Snapshot effective() {
        return effective;
    }

    public NativeFluidVolume volume() {
        Geometry current = geometry;
        return current == null || current.snapshot() == null
                ? EMPTY : current.snapshot().volume();
    }

    public long revision() {
        Geometry current = geometry;
        return current == null ? 0 : current.revision();
    }

    /**
     * When there is no geometry, every point reports side 0.
     */
    public int side(double x, double y, double z) {
        Geometry current = geometry;
        return current == null ? 0 : current.plane().side(x, y, z);
    }

    public NativeFluidRenderSnapshot render() {
        return render;
    }

    public void render(NativeFluidRenderSnapshot snapshot) {
        render = snapshot;
    }

    /**
     * Setting overlayBase to null makes the next refresh rebuild effective, even if the slots and
     * water count have not changed.
     */
    void disable() {
        surfaceRegions.clear();
        geometry = null;
        effective = DRY;
        render = NativeFluidRenderSnapshot.EMPTY;
        overlayBase = null;
    }

    void read(CompoundTag tag, HolderLookup.Provider registries) {
        saved.read(tag, registries);
        // Loaded slots must be overlaid again on the next refresh, so the cached base is dropped.
        overlayBase = null;
    }

    void write(CompoundTag tag) {
        saved.write(tag);
    }

    void writePublic(CompoundTag tag, HolderLookup.Provider registries) {
        saved.writePublic(tag, registries);
    }

    void localChanged() {
        NativeFluidWorld.queue(host());
    }

    /**
     * Beyond queueing, this marks the entity dirty and, on a server with a trapdoor that is not
     * inert, sends a block update with flag 2 so that clients are notified.
     */
    void changed() {
        localChanged();
        owner.setChanged();
        Level level = owner.getLevel();
        if (level != null && !level.isClientSide && !owner.inert()) {
            level.sendBlockUpdated(owner.getBlockPos(), owner.getBlockState(),
                    owner.getBlockState(), 2);
        }
    }

    void refresh() {
        Level level = owner.getLevel();
        if (level == null) {
            return;
        }
        if (owner.inert() || owner.trapdoorVisual() == null) {
            disable();
            return;
        }
        NativeTrapdoorVisual visual = owner.trapdoorVisual();
        Geometry previous = geometry;
        // The plane depends only on the pose, so toggling open reuses it. The new record carries
        // no volume, and the wet check below builds one again if needed.
        if (previous == null || !previous.pose().equals(visual.pose())
                || previous.open() != visual.open()) {
            NativeTrapdoorFluidGeometry.Plane plane = previous != null
                    && previous.pose().equals(visual.pose())
                    ? previous.plane() : NativeTrapdoorFluidGeometry.plane(visual.pose());
            geometry = new Geometry(visual.pose(), visual.open(), plane, null,
                    previous == null ? 1 : previous.revision() + 1);
        }
        NativeFluidSlots.Snapshot stored = slots().snapshot();
        int water = NativeTrapdoorOpeningFluids.sources(
                level, owner.getBlockPos(), geometry.plane(), visual.open(), stored);
        // overlayBase is compared by identity. effective is rebuilt, with a new effectiveRevision,
        // whenever the storage returns a different snapshot object or the water count changes.
        if (overlayBase != stored || overlay != water) {
            overlayBase = stored;
            overlay = water;
            effective = stored.withOpeningWater(water, ++effectiveRevision);
        }
        boolean wet = effective.side(0).fluidType() != null
                || effective.side(1).fluidType() != null;
        // Example: at revision 4, a pose change while wet makes the record above revision 5 with
        // no volume, and the build below makes it 6.
        Geometry current = geometry;
        if (wet && current.snapshot() == null) {
            BlockPos pos = owner.getBlockPos();
            NativeTrapdoorFluidGeometry.Snapshot snapshot = NativeTrapdoorFluidGeometry.build(
                    visual.pose(), visual.open(),
                    pos.getX(), pos.getY(), pos.getZ());
            geometry = new Geometry(current.pose(), current.open(), current.plane(),
                    snapshot, current.revision() + 1);
        } else if (!wet && current.snapshot() != null) {
            geometry = new Geometry(current.pose(), current.open(), current.plane(), null,
                    current.revision() + 1);
        }
        NativeTrapdoorFluidGeometry.Plane plane = geometry.plane();
        // Runs on every refresh, even when nothing else changed.
        surfaceRegions.prepare(plane.x(), plane.y(), plane.z(), plane.near(),
                plane.far(), visual.open(), effective, 1, 1);
    }

    /// Faces on the axis closest to the leaf plane's normal.
    public Direction[] placementFaces() {
        Geometry current = geometry;
        NativeTrapdoorVisual visual = owner.trapdoorVisual();
        // With neither geometry nor a visual, the fallback plane (0, 1, 0) yields DOWN and UP.
        NativeTrapdoorFluidGeometry.Plane plane = current != null ? current.plane()
                : visual == null ? new NativeTrapdoorFluidGeometry.Plane(0, 1, 0, 0, 1)
                        : NativeTrapdoorFluidGeometry.plane(visual.pose());
        // The comparisons are strict, so a tie between x and y picks y, and z wins only if it is
        // strictly larger. Example: normal (0, 0, 1) picks y, then z, giving NORTH and SOUTH.
        int axis = Math.abs(plane.x()) > Math.abs(plane.y()) ? 0 : 1;
        double strongest = axis == 0 ? plane.x() : plane.y();
        if (Math.abs(plane.z()) > Math.abs(strongest)) {
            axis = 2;
        }
        return axis == 0 ? new Direction[]{Direction.WEST, Direction.EAST}
                : axis == 1 ? new Direction[]{Direction.DOWN, Direction.UP}
                : new Direction[]{Direction.NORTH, Direction.SOUTH};
    }

    public void capturePlacement(BlockState previous) {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide || owner.inert()
                || !NativeFluidWorld.installed(host())) {
            return;
        }
        // Refreshing first means side() below uses the current plane.
        refresh();
        FluidStack replaced = NativeFluidWorld.fromState(previous.getFluidState());
        if (NativeFluidWorld.gaseous(replaced)) {
            replaced = FluidStack.EMPTY;
        }
        FluidStack[] adjacent = new FluidStack[]{FluidStack.EMPTY, FluidStack.EMPTY};
        boolean exterior = false;
        for (Direction direction : placementFaces()) {
            BlockPos pos = owner.getBlockPos().relative(direction);
            if (!NativeFluidWorld.loaded(level, pos)) {
                continue;
            }
            FluidStack fluid = NativeFluidWorld.fromState(level.getFluidState(pos));
            if (fluid.isEmpty() || NativeFluidWorld.gaseous(fluid)) {
                continue;
            }
            // Samples a point just past the face (EAST gives (1.01, 0.5, 0.5)) to find which leaf
            // side the neighbour touches. A later face on the same side overwrites an earlier one.
            int side = side(0.5 + direction.getStepX() * 0.51,
                    0.5 + direction.getStepY() * 0.51,
                    0.5 + direction.getStepZ() * 0.51);
            adjacent[side] = fluid;
            exterior = true;
        }
        long before = slots().revision();
        for (int side = 0; side < 2; side++) {
            // The replaced block's fluid is used only when no face supplied any, and a side that
            // is already occupied is never overwritten.
            FluidStack fluid = exterior ? adjacent[side] : replaced;
            if (!fluid.isEmpty() && !slots().occupied(side)) {
                slots().set(side, fluid, level.registryAccess());
            }
        }
        // The second refresh runs only if a set changed the slots' revision.
        if (before != slots().revision()) {
            refresh();
        }
    }
}
