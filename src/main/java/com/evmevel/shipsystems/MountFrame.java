/*
 * Maps a faced system model's local axes onto world directions for a given facing and mount face.
 * The constructor derives up, back and right once. cell then uses these three to turn local grid
 * offsets into block positions, and point uses them to turn local unit-cube points into
 * world-oriented points.
 */
package com.evmevel.shipsystems;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.math.Vec3i;

/** Local basis for a faced system model placed on its mount face. */
public final class MountFrame {

    public final EnumFacing up;
    public final EnumFacing right;
    public final EnumFacing back;

    public MountFrame(EnumFacing facing, EnumFacing mount) {
        up = mount;
        // Floor and ceiling mounts point back away from the facing; wall mounts point back upward.
        back = mount.func_176740_k() == EnumFacing.Axis.Y
                ? facing.func_176734_d() : EnumFacing.UP;
        Vec3i upVector = up.func_176730_m();
        Vec3i backVector = back.func_176730_m();
        // right = up x back. For example, a floor mount (UP) facing NORTH gives back SOUTH (0, 0,
        // 1), and (0, 1, 0) x (0, 0, 1) = (1, 0, 0), so right is EAST.
        Vec3i cross = upVector.func_177955_d(backVector);
        right = EnumFacing.func_176737_a(cross.func_177958_n(), cross.func_177956_o(),
                cross.func_177952_p());
    }

    public BlockPos cell(BlockPos origin, int x, int y, int z) {
        // Steps x blocks along right, y along up and z along back from origin; negative counts
        // move the opposite way.
        return origin.func_177967_a(right, x).func_177967_a(up, y).func_177967_a(back, z);
    }

    /**
     * Rotates v about the block centre (0.5, 0.5, 0.5). Each local component minus 0.5 is
     * projected onto the world axis of right, up or back, and 0.5 is then added back, so a point
     * inside the unit cube stays inside it.
     */
    public Vec3d point(Vec3d v) {
        return new Vec3d(
                0.5 + right.func_82601_c() * (v.field_72450_a - 0.5)
                        + up.func_82601_c() * (v.field_72448_b - 0.5)
                        + back.func_82601_c() * (v.field_72449_c - 0.5),
                0.5 + right.func_96559_d() * (v.field_72450_a - 0.5)
                        + up.func_96559_d() * (v.field_72448_b - 0.5)
                        + back.func_96559_d() * (v.field_72449_c - 0.5),
                0.5 + right.func_82599_e() * (v.field_72450_a - 0.5)
                        + up.func_82599_e() * (v.field_72448_b - 0.5)
                        + back.func_82599_e() * (v.field_72449_c - 0.5));
    }
}
