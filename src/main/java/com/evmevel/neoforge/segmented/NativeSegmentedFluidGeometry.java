/*
 * Builds the fluid shape of one Segmented Door cell. The result is a thin boundary plane splitting
 * the cell into two sides, plus a volume made from the solid boxes (the closed panel and the
 * header opening) clipped to that cell. The plane's side test and cuts decide how the volume is
 * divided.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.door.NativeDoorFluidGeometry;
import com.evmevel.neoforge.fluid.NativeFluidVolume;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class NativeSegmentedFluidGeometry {
    public record Snapshot(
            NativeDoorFluidGeometry.Plane plane,
            NativeFluidVolume volume
    ) {}

    private NativeSegmentedFluidGeometry() {}

    public static Snapshot build(
            Direction facing,
            int direction,
            int position,
            int height,
            int row,
            int column,
            int width,
            boolean closed,
            BlockPos cell
    ) {
        // Positions 1 and 2 shift the panel 6.5/16 toward one face or the other. For example,
        // facing east (stepX 1) at position 2 gives center 0.5 - 0.40625 = 0.09375, so the plane
        // spans 0.03125 to 0.15625.
        double plane = position == 1 ? -6.5 / 16 : position == 2 ? 6.5 / 16 : 0;
        double center = (facing.getStepX() + facing.getStepZ()) * 0.5 - plane;
        NativeDoorFluidGeometry.Plane boundary = new NativeDoorFluidGeometry.Plane(
                facing.getStepX(), facing.getStepZ(), center - 1.0 / 16,
                center + 1.0 / 16);
        ArrayList<AABB> solid = new ArrayList<>(2);
        if (closed) {
            clip(solid, NativeSegmentedGeometry.closedPanel(facing, position), cell);
        }
        AABB opening = NativeSegmentedGeometry.header(facing, direction, position, height,
                row, column, width);
        if (opening != null) {
            clip(solid, opening, cell);
        }
        NativeFluidVolume volume = NativeFluidVolume.build(solid, boundary::side, boundary.cuts());
        // A volume of more than 256 cells fails the build instead of being returned.
        if (volume.cells().size() > 256) {
            throw new IllegalStateException("Segmented fluid volume exceeds checked cell budget");
        }
        return new Snapshot(boundary, volume);
    }

    /**
     * Moves a cell-relative box into world space and drops it if it misses the block at pos.
     * Otherwise the box is clamped back into that block's 0..1 range.
     */
    private static void clip(List<AABB> out, AABB local, BlockPos pos) {
        AABB world = local.move(pos);
        if (!world.intersects(new AABB(pos))) {
            return;
        }
        out.add(new AABB(
                Math.max(0, world.minX - pos.getX()), Math.max(0, world.minY - pos.getY()),
                Math.max(0, world.minZ - pos.getZ()), Math.min(1, world.maxX - pos.getX()),
                Math.min(1, world.maxY - pos.getY()), Math.min(1, world.maxZ - pos.getZ())));
    }
}
