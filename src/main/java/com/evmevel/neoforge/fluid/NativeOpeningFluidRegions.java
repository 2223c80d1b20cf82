/*
 * Keeps the aperture regions of an opening block and rebuilds them through
 * `NativeFluidRegions.opening` only when the inputs change. `prepareDoor()` derives the two side
 * heights from what lies above the block and calls `prepare()` with `hingeY` 0. `prepare()`
 * recomputes which of the two fluid slots are filled, and whether they match, only when a
 * different snapshot object arrives, then compares a `Key` with the last one. `regions` is
 * volatile so `snapshot()` readers see the latest published result. The other fields are plain and
 * written only by `prepare()` and `clear()`.
 */
package com.evmevel.neoforge.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

/** Cached aperture regions over an immutable fluid-slot snapshot. */
public final class NativeOpeningFluidRegions
{
    /**
     * Record equality over every input decides whether the regions are rebuilt; `same` is stored
     * only as true while open.
     */
    private record Key(
            double hingeX, double hingeY, double hingeZ, double near, double far, boolean open, int present,
            boolean same, double lowerHeight, double upperHeight) {}

    private Key key;
    private NativeFluidSlots.Snapshot fluids;
    /**
     * Bit 1 marks a filled side 0 and bit 2 a filled side 1, so only side 1 filled gives 2.
     */
    private int present;
    private boolean same;
    private volatile NativeFluidRegions regions = NativeFluidRegions.empty();

    /** Returns the most recently prepared regions. */
    public NativeFluidRegions snapshot()
    {
        return this.regions;
    }

    public void clear()
    {
        this.key = null;
        // Dropping the snapshot forces the next `prepare()` to recompute `present` and `same`.
        this.fluids = null;
        this.regions = NativeFluidRegions.empty();
    }

    /** Raises a side's surface to full height when the block above holds the same fluid. */
    public void prepareDoor(
            ContainedFluidHost owner, double hingeX, double hingeZ, double near, double far,
            boolean open, NativeFluidSlots.Snapshot fluids)
    {
        // Each side stays at 0.999 unless the same fluid is found above it.
        double lower = 0.999, upper = 0.999;
        Level level = owner.fluidOwner().getLevel();
        BlockPos above = owner.fluidOwner().getBlockPos().above();
        // The block above is examined only when a side holds a fluid type and that position is
        // loaded.
        if (level != null && (fluids.side(0).fluidType() != null
                || fluids.side(1).fluidType() != null)
                && NativeFluidWorld.loaded(level, above))
        {
            FluidStack terrain = NativeFluidWorld.fromState(level.getFluidState(above));
            BlockEntity entity = level.getBlockEntity(above);
            NativeFluidSlots.Snapshot adjacent = entity instanceof ContainedFluidHost host
                    ? host.effectiveFluidSnapshot() : null;
            if (covered(fluids.side(0).fluid(), terrain, adjacent)) lower = 1;
            if (covered(fluids.side(1).fluid(), terrain, adjacent)) upper = 1;
        }
        prepare(hingeX, 0, hingeZ, near, far, open, fluids, lower, upper);
    }

    private static boolean covered(
            FluidStack held, FluidStack terrain, NativeFluidSlots.Snapshot adjacent)
    {
        // An empty held stack never counts as covered. Terrain matches on fluid alone, while a
        // contained-fluid host above must match fluid and components in either of its slots.
        return !held.isEmpty() && (!terrain.isEmpty() && held.getFluid() == terrain.getFluid()
                || adjacent != null && (FluidStack.isSameFluidSameComponents(held, adjacent.side(0).fluid())
                || FluidStack.isSameFluidSameComponents(held, adjacent.side(1).fluid())));
    }

    /** Rebuilds the regions only when the inputs differ from the cached key. */
    public void prepare(
            double hingeX, double hingeY, double hingeZ, double near, double far, boolean open,
            NativeFluidSlots.Snapshot fluids, double lowerHeight, double upperHeight)
    {
        // Compared by identity, so repeated calls with the same snapshot object reuse the cached
        // `present` and `same`.
        if (this.fluids != fluids)
        {
            this.fluids = fluids;
            FluidStack first = fluids.side(0).fluid(), second = fluids.side(1).fluid();
            this.present = (first.isEmpty() ? 0 : 1) | (second.isEmpty() ? 0 : 2);
            this.same = this.present == 3 && FluidStack.isSameFluidSameComponents(first, second);
        }
        Key next = new Key(
                hingeX, hingeY, hingeZ, near, far, open, this.present, open && this.same, lowerHeight,
                upperHeight);
        if (next.equals(this.key)) return;
        NativeFluidRegions computed = NativeFluidRegions.opening(
                hingeX,
                hingeY,
                hingeZ,
                near,
                far,
                open,
                this.present,
                open && this.same,
                lowerHeight,
                upperHeight);
        // The key is replaced only after `opening()` returns, so a throwing computation keeps the
        // previous key and regions.
        this.key = next;
        this.regions = computed;
    }
}
