/*
 * Lists every block position inside the box spanned by a ray's two end points, grown by
 * OffsetTrapdoorInteractions.REACH on every side and with Y kept within 0..255. The box is built
 * from the per-axis minimum and maximum of both points, then walked into a fresh list.
 */
package com.evmevel.tiles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;

/**
 * Positions whose trapdoor leaf may reach a ray, for worlds without a loaded-tile index: every
 * block of the ray's box widened by {@link OffsetTrapdoorInteractions#REACH} on every side.
 */
final class TrapdoorRayCandidates {
    private TrapdoorRayCandidates() {
    }

    static List<BlockPos> extendedPositions(Vec3d start, Vec3d end) {
        int reach = OffsetTrapdoorInteractions.REACH;
        // Taking the min and max of both points lets start and end come in either order; only Y is
        // clamped, so X and Z may run past any world edge.
        int minX = MathHelper.func_76128_c(Math.min(start.field_72450_a, end.field_72450_a)) - reach;
        int minY = Math.max(0, MathHelper.func_76128_c(Math.min(start.field_72448_b, end.field_72448_b)) - reach);
        int minZ = MathHelper.func_76128_c(Math.min(start.field_72449_c, end.field_72449_c)) - reach;
        int maxX = MathHelper.func_76128_c(Math.max(start.field_72450_a, end.field_72450_a)) + reach;
        int maxY = Math.min(255, MathHelper.func_76128_c(Math.max(start.field_72448_b, end.field_72448_b)) + reach);
        int maxZ = MathHelper.func_76128_c(Math.max(start.field_72449_c, end.field_72449_c)) + reach;

        List<BlockPos> positions = new ArrayList<BlockPos>();
        // Z is the outer loop and X the inner one, so consecutive entries step along X. A ray
        // inside one block with a reach of 1 gives 3 × 3 × 3 = 27 positions. A ray whose lowest Y
        // minus the reach is above 255 leaves minY above maxY and yields an empty list.
        for (int z = minZ; z <= maxZ; z++)
            for (int y = minY; y <= maxY; y++)
                for (int x = minX; x <= maxX; x++)
                    positions.add(new BlockPos(x, y, z));
        return positions;
    }
}
