/*
 * Builds the fluid snapshot for one door cell. Geometry boxes are clipped to the cell's unit cube
 * in cell-local coordinates and passed with a cutting plane to NativeFluidVolume.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.fluid.NativeFluidVolume;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class NativeLargeDoorFluidGeometry {
    private NativeLargeDoorFluidGeometry() {}

    public static NativeDoorFluidGeometry.Snapshot build(
            NativeDoorSettings settings, NativeLargeDoorGeometry.Snapshot geometry,
            int column, int row) {
        var key = geometry.key();
        var plane = NativeDoorFluidGeometry.plane(settings, key.face());
        // Horizontal doors get a downward plane; near and far shift by 1 when the face points in
        // the positive direction.
        if (key.horizontal()) {
            int origin = key.face()
                    .getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
            plane = new NativeDoorFluidGeometry.Plane(
                    0, -1, 0, plane.near() - origin, plane.far() - origin);
        }
        var pos = NativeLargeDoorLifecycle.cell(
                geometry.root(), key.face(), key.horizontal(), column, row);
        var unit = new AABB(pos);
        var solids = new ArrayList<AABB>();
        // Clipping example: a box spanning x from pos.x - 0.5 to pos.x + 0.25 becomes local x from
        // 0 to 0.25.
        for (var box : geometry.boxes()) {
            if (box.intersects(unit)) {
                double x0 = Math.max(0, box.minX - pos.getX());
                double y0 = Math.max(0, box.minY - pos.getY());
                double z0 = Math.max(0, box.minZ - pos.getZ());
                double x1 = Math.min(1, box.maxX - pos.getX());
                double y1 = Math.min(1, box.maxY - pos.getY());
                double z1 = Math.min(1, box.maxZ - pos.getZ());
                solids.add(new AABB(x0, y0, z0, x1, y1, z1));
            }
        }
        return new NativeDoorFluidGeometry.Snapshot(
                plane, NativeFluidVolume.build(solids, plane::side, plane.cuts()));
    }
}
