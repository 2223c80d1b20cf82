/*
 * Precomputes Coupler collision boxes for each facing and up pair on different axes, 24 frames, in
 * an unlocked and a locked layer. Each box is given in sixteenths in one local frame and turned
 * about the block centre by orient. The union of a frame's boxes is cached as its bounds. Lookups
 * pass the pair to CardinalFrame.of and index the tables, where the coupled flag selects the
 * locked layer; same-axis slots are never filled.
 */
package com.evmevel.coupler;

import com.evmevel.geometry.CardinalFrame;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;

/** Cached Coupler boxes for every facing and up orientation, unlocked and locked. */
public final class CouplerShape {
    private CouplerShape() {}

    // Each box: min x, y, z, max x, y, z in sixteenths, then whether it shifts by 4 when locked.
    private static final double[][] BOXES = {
        {2, 2, 14, 14, 14, 16, 0}, {5, 5, 8, 11, 11, 14, 0},
        {6, 6, 7, 10, 10, 14, 1},
        {3, 3, 7, 13, 13, 9, 1},
        {3, 11, 5, 13, 13, 7, 1},
        {3, 3, 5, 13, 5, 7, 1},
        {3, 5, 5, 4, 11, 7, 1},
        {12, 5, 5, 13, 11, 7, 1},
        {8.25, 5.25, 1.25, 11.75, 10.75, 7, 1}
    };
    /**
     * Indexed by facing index, up index, then 0 for unlocked or 1 for locked.
     */
    private static final AxisAlignedBB[][][][] CACHE = new AxisAlignedBB[6][6][2][];
    private static final AxisAlignedBB[][][] BOUNDS = new AxisAlignedBB[6][6][2];

    static {
        for (EnumFacing facing : EnumFacing.field_82609_l) {
            for (EnumFacing up : EnumFacing.field_82609_l) {
                // Up on the facing's own axis gives no frame, which leaves 4 ups per facing.
                if (facing.func_176740_k() == up.func_176740_k())
                    continue;
                for (int locked = 0; locked < 2; locked++) {
                    AxisAlignedBB[] oriented = new AxisAlignedBB[BOXES.length];
                    AxisAlignedBB union = null;
                    for (int i = 0; i < BOXES.length; i++) {
                        double[] b = BOXES[i];
                        // The shift is applied only to flagged boxes in the locked layer; for
                        // example, {6,6,7,10,10,14,1} moves to z 3 to 10.
                        double shift = locked * b[6] * -4;
                        double[] low = orient(b[0] / 16, b[1] / 16, (b[2] + shift) / 16, facing, up);
                        double[] high = orient(b[3] / 16, b[4] / 16,
                                (b[5] + shift) / 16, facing, up);
                        // Rotation can swap which corner is lower, so min and max rebuild a proper
                        // box.
                        AxisAlignedBB box = new AxisAlignedBB(Math.min(low[0], high[0]), Math.min(low[1], high[1]),
                                Math.min(low[2], high[2]), Math.max(low[0], high[0]), Math.max(low[1], high[1]),
                                Math.max(low[2], high[2]));
                        oriented[i] = box;
                        // The running union grows from the first box into the frame's overall
                        // bounds.
                        union = union == null ? box : union.func_111270_a(box);
                    }
                    CACHE[facing.func_176745_a()][up.func_176745_a()][locked] = oriented;
                    BOUNDS[facing.func_176745_a()][up.func_176745_a()][locked] = union;
                }
            }
        }
    }

    /** Default up direction for a facing. */
    public static EnumFacing defaultUp(EnumFacing facing) {
        return EnumFacing.func_82600_a(CardinalFrame.defaultUp(facing.func_176745_a()));
    }

    public static AxisAlignedBB[] getBoxes(EnumFacing facing, boolean coupled) {
        return getBoxes(facing, defaultUp(facing), coupled);
    }

    public static AxisAlignedBB[] getBoxes(EnumFacing facing, EnumFacing up, boolean coupled) {
        CardinalFrame.of(facing.func_176745_a(), up.func_176745_a());
        return CACHE[facing.func_176745_a()][up.func_176745_a()][coupled ? 1 : 0];
    }

    public static AxisAlignedBB getBounds(EnumFacing facing, boolean coupled) {
        return getBounds(facing, defaultUp(facing), coupled);
    }

    public static AxisAlignedBB getBounds(EnumFacing facing, EnumFacing up, boolean coupled) {
        CardinalFrame.of(facing.func_176745_a(), up.func_176745_a());
        return BOUNDS[facing.func_176745_a()][up.func_176745_a()][coupled ? 1 : 0];
    }

    public static double[] orient(double x, double y, double z, EnumFacing direction) {
        return orient(x, y, z, direction, defaultUp(direction));
    }

    public static double[] orient(double x, double y, double z, EnumFacing direction, EnumFacing up) {
        CardinalFrame frame = CardinalFrame.of(direction.func_176745_a(), up.func_176745_a());
        // Points are moved to be relative to the block centre, transformed, then moved back, so
        // the centre (0.5, 0.5, 0.5) maps to itself.
        x -= .5;
        y -= .5;
        z -= .5;
        return new double[] {frame.transform(0, x, y, z) + .5,
            frame.transform(1, x, y, z) + .5, frame.transform(2, x, y, z) + .5};
    }
}
