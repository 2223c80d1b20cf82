/*
 * Precomputes every Light box and voxel shape once from ProgrammableLightShape.bounds: 3 families,
 * 6 facings, 2 halves and 2 sizes make 72 slots. Lookups then only index arrays, so shape queries
 * allocate nothing. The initializer also sums an estimated retained cost per shape, fails class
 * loading if it passes 2 MiB, and exposes the total through retainedBytes.
 */
package com.evmevel.neoforge.light;

import com.evmevel.light.ProgrammableLightShape;
import com.evmevel.neoforge.NativeVoxelShapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Fixed collision, outline, support, and retained-cost cache for all Light shapes. */
public final class NativeLightGeometry {
    private static final AABB[] BOXES = new AABB[72];
    private static final VoxelShape[] SHAPES = new VoxelShape[72];
    private static final int RETAINED;
    static {
        int cost = 0;
        for (int family = 0; family < 3; family++) {
            for (Direction facing : Direction.values()) {
                for (boolean upper : new boolean[]{false, true}) {
                    for (boolean small : new boolean[]{false, true}) {
                        int index = index(family, facing, upper, small);
                        double[] bounds = ProgrammableLightShape.bounds(
                                family, facing.get3DDataValue(), upper, small);
                        BOXES[index] = new AABB(
                                bounds[0], bounds[1], bounds[2],
                                bounds[3], bounds[4], bounds[5]);
                        SHAPES[index] = Shapes.create(BOXES[index]);
                        // Each slot adds NativeVoxelShapes.retainedCost of its shape plus a fixed
                        // 80.
                        cost += NativeVoxelShapes.retainedCost(SHAPES[index], 1)
                                + 80;
                    }
                }
            }
        }
        if (cost > 2 * 1024 * 1024) {
            throw new IllegalStateException("Light shapes exceed fixed retained budget");
        }
        RETAINED = cost;
    }

    private NativeLightGeometry() {
    }

    private static int index(
            int family,
            Direction facing,
            boolean upper,
            boolean small) {
        // Family is the NativeLightBlock.Kind ordinal; values outside 0 to 2 are refused here
        // instead of landing outside the 72 slots.
        if (family < 0 || family > 2) {
            throw new IllegalArgumentException("Light family");
        }
        // Mixed-radix index with facing taken from get3DDataValue. For example family 1, NORTH
        // (value 2), lower, small gives ((1*6+2)*2+0)*2+1 = 33, and the largest slot is 71.
        return ((family * 6 + facing.get3DDataValue()) * 2
                + (upper ? 1 : 0)) * 2 + (small ? 1 : 0);
    }

    public static AABB bounds(
            int family,
            Direction facing,
            boolean upper,
            boolean small) {
        // Returns the cached instance, so every caller shares the same AABB.
        return BOXES[index(family, facing, upper, small)];
    }

    public static VoxelShape shape(
            int family,
            Direction facing,
            boolean upper,
            boolean small) {
        return SHAPES[index(family, facing, upper, small)];
    }

    public static int retainedBytes() {
        return RETAINED;
    }

}
