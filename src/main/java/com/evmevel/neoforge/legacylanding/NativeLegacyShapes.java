/*
 * Builds collision geometry for one landing gear pose from grouped asset boxes, then slices it
 * into per-block shapes. `pose` reads kind, size, extension progress and facing from the block
 * entity. The Pose constructor lowers the boxes by progress and places them, and `cell` clips the
 * combined boxes to one block offset and caches each result. `rotate` turns a box about the
 * block's vertical centre line for a horizontal facing.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.neoforge.geometry.ExactVoxelShapes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Cached solid geometry for one native legacy-gear pose. */
final class NativeLegacyShapes {
    static Pose pose(NativeLegacyLandingEntity tile) {
        return new Pose(tile.kind(), tile.settings().size(), tile.progress(), (Direction) tile.getBlockState().getValue((Property) NativeLegacyLandingBlock.FACING));
    }

    static final class Pose {
        private final List<AABB> boxes;
        private final boolean wheel;
        private final Direction facing;
        private final Map<BlockPos, VoxelShape> cells = new HashMap<>();

        Pose(NativeLegacyLandingKind kind, int size, float progress, Direction facing) {
            this.facing = facing;
            wheel = !kind.nonWheeled;
            // Size 4 shifts every box by half a block on X and Z; every other size uses no shift.
            double center = size == 4 ? 0.5 : 0.0;
            List<AABB> selected = new ArrayList<>();
            var groups = NativeLegacyAssets.groups(kind, size);
            // Group 0 stays fixed, group 1 is moved down by progress, and group 2 has only its
            // bottom lowered, so it stretches; with progress 0.5, a group 2 box spanning Y 0..1
            // becomes -0.5..1.
            for (int group = 0; group < 3; group++) {
                for (AABB source : groups.get(group)) {
                    AABB box = group == 1 ? source.move(0.0, -progress, 0.0)
                        : group == 2 ? new AABB(source.minX, source.minY - progress, source.minZ,
                            source.maxX, source.maxY, source.maxZ) : source;
                    // Non-wheel kinds are rotated here, in whole-structure coordinates; wheel
                    // kinds are instead rotated per clipped cell in cell.
                    if (!wheel) box = rotate(box, facing);
                    selected.add(box.move(center, 0.0, center));
                }
            }
            boxes = List.copyOf(selected);
        }

        VoxelShape cell(BlockPos delta) {
            // Offsets outside X and Z of -1..1 or Y of -5..0 return an empty shape and are not
            // cached; the long cast keeps abs of Integer.MIN_VALUE from staying negative.
            if (Math.abs((long)delta.getX()) > 1L || Math.abs((long)delta.getZ()) > 1L
                || delta.getY() > 0 || delta.getY() < -5) return Shapes.empty();
            VoxelShape found = cells.get(delta);
            if (found != null) return found;
            List<AABB> selected = new ArrayList<>();
            for (AABB source : boxes) {
                // Moving by the negative offset brings the target cell to the unit cube, so
                // clipping to 0..1 keeps only that cell's part: an X span of 0.5..1.5 with delta X
                // 1 becomes -0.5..0.5, then 0..0.5.
                AABB local = source.move(-delta.getX(), -delta.getY(), -delta.getZ());
                double minX = Math.max(0.0, local.minX), minY = Math.max(0.0, local.minY), minZ = Math.max(0.0, local.minZ);
                double maxX = Math.min(1.0, local.maxX), maxY = Math.min(1.0, local.maxY), maxZ = Math.min(1.0, local.maxZ);
                if (maxX > minX && maxY > minY && maxZ > minZ) {
                    AABB clipped = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
                    selected.add(wheel ? rotate(clipped, facing) : clipped);
                }
            }
            VoxelShape shape = ExactVoxelShapes.boxes(selected);
            // The key is made immutable because a mutable position could change after insertion;
            // the cache is never cleared for the life of the Pose.
            cells.put(delta.immutable(), shape);
            return shape;
        }
    }

    /**
     * Maps the four XZ corners and takes their bounds; for EAST, (x, z) becomes (1 - z, x), so X
     * 0..0.25, Z 0..1 turns into X 0..1, Z 0..0.25. The default branch covers WEST and any other
     * facing.
     */
    private static AABB rotate(AABB box, Direction face) {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (double x : new double[] {box.minX, box.maxX}) for (double z : new double[] {box.minZ, box.maxZ}) {
            double px, pz;
            switch (face) {
                case NORTH -> { px = x; pz = z; }
                case EAST -> { px = 1.0 - z; pz = x; }
                case SOUTH -> { px = 1.0 - x; pz = 1.0 - z; }
                default -> { px = z; pz = 1.0 - x; }
            }
            minX = Math.min(minX, px); maxX = Math.max(maxX, px);
            minZ = Math.min(minZ, pz); maxZ = Math.max(maxZ, pz);
        }
        return new AABB(minX, box.minY, minZ, maxX, box.maxY, maxZ);
    }

    private NativeLegacyShapes() {}
}
