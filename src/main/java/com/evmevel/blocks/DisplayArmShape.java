/*
 * Wraps a DisplayArmGeometry, whose numbers are in sixteenths of a block, as block-space shapes
 * placed at a BlockPos. The constructor scales the overall bounds and each collision slice by 1/16
 * once. addCollisions offsets those boxes by the position, and trace moves a world segment into
 * local sixteenths, asks the geometry, and maps any hit back.
 */
package com.evmevel.blocks;

import com.evmevel.display.DisplayArmGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

public final class DisplayArmShape {
    public final DisplayArmGeometry geometry;
    public final AxisAlignedBB bounds;
    public final List<AxisAlignedBB> collision;

    public DisplayArmShape(DisplayArmGeometry geometry) {
        this.geometry = geometry;
        DisplayArmGeometry.Bounds b = geometry.bounds;
        // Scaling example: a geometry bound of 8 becomes 0.5 of a block, and 16 becomes 1.0.
        bounds = new AxisAlignedBB(b.minX / 16.0, b.minY / 16.0, b.minZ / 16.0,
                b.maxX / 16.0, b.maxY / 16.0, b.maxZ / 16.0);
        List<AxisAlignedBB> boxes = new ArrayList<>();
        for (DisplayArmGeometry.Bounds box : geometry.collisionSlices()) {
            boxes.add(new AxisAlignedBB(box.minX / 16.0, box.minY / 16.0, box.minZ / 16.0,
                    box.maxX / 16.0, box.maxY / 16.0, box.maxZ / 16.0));
        }
        collision = Collections.unmodifiableList(boxes);
    }

    public void addCollisions(BlockPos pos, AxisAlignedBB query, List<AxisAlignedBB> boxes) {
        // Early exit: when the overall bounds placed at pos miss the query, no slice is checked.
        if (!bounds.func_186670_a(pos).func_72326_a(query)) {
            return;
        }
        for (AxisAlignedBB local : collision) {
            AxisAlignedBB placed = local.func_186670_a(pos);
            // A slice already in the list, by the list's contains check, is not added a second
            // time.
            if (placed.func_72326_a(query) && !boxes.contains(placed)) {
                boxes.add(placed);
            }
        }
    }

    public RayTraceResult trace(BlockPos pos, Vec3d start, Vec3d end) {
        // World to local, e.g. a start x of 10.5 with pos x 10 gives (10.5 - 10) * 16 = 8.
        DisplayArmGeometry.Vec a = new DisplayArmGeometry.Vec((start.field_72450_a - pos.func_177958_n()) * 16,
                (start.field_72448_b - pos.func_177956_o()) * 16, (start.field_72449_c - pos.func_177952_p()) * 16);
        DisplayArmGeometry.Vec b = new DisplayArmGeometry.Vec((end.field_72450_a - pos.func_177958_n()) * 16,
                (end.field_72448_b - pos.func_177956_o()) * 16, (end.field_72449_c - pos.func_177952_p()) * 16);
        DisplayArmGeometry.Hit hit = geometry.trace(a, b);
        if (hit == null) {
            return null;
        }
        DisplayArmGeometry.Vec normal = hit.normal;
        // The hit normal picks the side through func_176737_a, and the point is scaled back by
        // 1/16 and offset by pos.
        EnumFacing face = EnumFacing.func_176737_a((float) normal.x, (float) normal.y, (float) normal.z);
        return new RayTraceResult(new Vec3d(pos.func_177958_n() + hit.point.x / 16.0,
                pos.func_177956_o() + hit.point.y / 16.0, pos.func_177952_p() + hit.point.z / 16.0), face, pos);
    }
}
