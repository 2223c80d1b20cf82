/*
 * Builds the collision boxes of a mounted signal control from its block state and mount settings.
 * boxes reads the facing, and on floors and ceilings only, the quarter-turn rotation. It asks body
 * for the pushed-out footprint and returns that as its single box when the mount is neither raised
 * nor tilted. Otherwise a ControlMountTransform built over the same body slices it into wedge
 * boxes. support and body pick their per-kind sizes by string comparison on the control kind.
 */
package com.evmevel.blocks;

import com.evmevel.render.ControlMountTransform;

import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;

/**
 * Collision boxes of a signal control (thruster lever, throttles, wall slider) on its mount, as the
 * port's NativeSignalControlPoses.support and NativeMountedControlGeometry.shape build them: the
 * base footprint on the mounting face pushed out by the control's depth, then raised and tilted by
 * the mount in one-pixel wedge slices.
 */
public final class SignalControlShape {
    private static final double PX = 1.0 / 16.0;

    private SignalControlShape() {
    }

    public static List<AxisAlignedBB> boxes(Block block, IBlockState state, int height, int tilt, int direction) {
        // Blocks that are not a BlockSignalControl take the thruster lever's sizes.
        String kind = block instanceof BlockSignalControl ? ((BlockSignalControl) block).controlKind() : "thruster_lever";
        EnumFacing face = (EnumFacing) state.func_177229_b(BlockVandorSwitch.FACING);
        // ROTATION is masked to 0–3 and read only for Y-axis faces; wall faces always use rotation
        // 0.
        int rotation = face.func_176740_k() == EnumFacing.Axis.Y
                ? ((Integer) state.func_177229_b(BlockVandorSwitch.ROTATION)).intValue() & 3 : 0;
        AxisAlignedBB body = body(kind, face, rotation);
        if (height == 0 && tilt == 0) return Collections.singletonList(body);
        // Plain double arrays serve as points, since only boxes leave this method. wedgeBoxes runs
        // on the same box the transform was built from.
        ControlMountTransform<double[], AxisAlignedBB> transform = new ControlMountTransform<double[], AxisAlignedBB>(
                face.func_176745_a(), rotation, height, tilt, direction, body.field_72340_a, body.field_72338_b,
                body.field_72339_c, body.field_72336_d, body.field_72337_e, body.field_72334_f,
                (x, y, z) -> new double[] {x, y, z}, AxisAlignedBB::new);
        return transform.wedgeBoxes(body.field_72340_a, body.field_72338_b, body.field_72339_c, body.field_72336_d,
                body.field_72337_e, body.field_72334_f);
    }

    /** The support footprint pushed out along the face by the control's depth. */
    static AxisAlignedBB body(String kind, EnumFacing face, int rotation) {
        AxisAlignedBB support = support(kind, face, rotation);
        // Extrusion is 8 px for the thruster lever, 3 px for the wall slider and 6 px for every
        // other kind.
        double depth = kind.equals("thruster_lever") ? 8 * PX : kind.equals("wall_slider") ? 3 * PX : 6 * PX;
        return support.func_72321_a(face.func_82601_c() * depth, face.func_96559_d() * depth, face.func_82599_e() * depth);
    }

    /** A flat box on the mounting face, inset by the kind's size and depth (swapped on odd floor turns). */
    static AxisAlignedBB support(String kind, EnumFacing face, int rotation) {
        // size insets one pair of in-plane edges and depth the other. For example, a fighter
        // throttle on a NORTH wall spans x 0.09375 to 0.90625 and y 0.0625 to 0.9375 on the z = 1
        // plane.
        double size = kind.equals("thruster_lever") || kind.equals("wall_slider") ? 0.1875
                : kind.equals("fighter_throttle") ? 0.09375 : 0.0625;
        double depth = kind.equals("thruster_lever") ? 0.125 : 0.0625;
        if (kind.equals("wall_slider")) {
            // The wall slider's insets shrink toward the centre by 8%: size 0.1875 becomes 0.5 -
            // 0.3125 * 0.92 = 0.2125, and depth 0.0625 becomes 0.5 - 0.4375 * 0.92 = 0.0975.
            size = 0.5 - (0.5 - size) * 0.92;
            depth = 0.5 - (0.5 - depth) * 0.92;
        }
        if (face.func_176740_k() == EnumFacing.Axis.Y) {
            if (rotation % 2 == 1) {
                double swap = size;
                size = depth;
                depth = swap;
            }
            // The flat box lies at y 0 for UP and at y 1 for DOWN; SOUTH and EAST likewise take
            // the 0 plane, and the other wall faces the 1 plane.
            double y = face == EnumFacing.UP ? 0.0 : 1.0;
            return new AxisAlignedBB(size, y, depth, 1.0 - size, y, 1.0 - depth);
        }
        if (face.func_176740_k() == EnumFacing.Axis.Z) {
            double z = face == EnumFacing.SOUTH ? 0.0 : 1.0;
            return new AxisAlignedBB(size, depth, z, 1.0 - size, 1.0 - depth, z);
        }
        // Only EAST and WEST reach this branch.
        double x = face == EnumFacing.EAST ? 0.0 : 1.0;
        return new AxisAlignedBB(x, depth, size, x, 1.0 - depth, 1.0 - size);
    }
}
