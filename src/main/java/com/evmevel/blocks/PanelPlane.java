package com.evmevel.blocks;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/**
 * The four neighbours that lie in a panel's plane, indexed
 * right, left, up and down.
 */
public final class PanelPlane {
    /**
     * One shared instance per facing, indexed by facing index, so of() never allocates.
     */
    private static final PanelPlane[] PLANES = new PanelPlane[6];

    static {
        for (EnumFacing facing : EnumFacing.values())
            PLANES[facing.func_176745_a()] = new PanelPlane(facing);
    }

    public final EnumFacing right;

    public final EnumFacing up;
    private final EnumFacing[] neighbors;

    private PanelPlane(EnumFacing facing) {
        right = facing.func_176740_k().func_176722_c()
            ? facing.func_176746_e() : EnumFacing.EAST;
        // Vertical facings use EAST as right, and up becomes SOUTH for UP and NORTH for DOWN, so
        // all four neighbours stay in the panel's plane.
        up = facing == EnumFacing.UP ? EnumFacing.SOUTH
            : facing == EnumFacing.DOWN ? EnumFacing.NORTH : EnumFacing.UP;
        neighbors = new EnumFacing[]{right, right.func_176734_d(), up,
            up.func_176734_d()};
    }

    public static PanelPlane of(EnumFacing facing) {
        return PLANES[facing.func_176745_a()];
    }

    /** @param index 0 = right, 1 = left, 2 = up, 3 = down. */
    EnumFacing neighbor(int index) {
        return neighbors[index];
    }

    /** Component of {@code delta} along an axis, valid inside one plane. */
    public static int axis(BlockPos delta, EnumFacing axis) {
        return delta.func_177958_n() * axis.func_82601_c()
            + delta.func_177956_o() * axis.func_96559_d()
            + delta.func_177952_p() * axis.func_82599_e();
    }
}
