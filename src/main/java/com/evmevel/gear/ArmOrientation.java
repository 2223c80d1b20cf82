/*
 * Turns arm-local vectors, points and boxes into the frame of a mount face by passing
 * face.ordinal() and the coordinates to GearMountFrame. vector is the shared step: point turns
 * about the block centre, inverse maps back, and box bounds a turned box.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearMountFrame;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/**
 * Maps arm-local coordinates into the frame of a mount face; DOWN is the identity.
 */
public final class ArmOrientation {
    private ArmOrientation() {
    }

    public static BlockPos vector(EnumFacing face, BlockPos p) {
        Vec3d v = vector(face, p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
        // A BlockPos built from doubles floors each component, so whole-number output from
        // GearMountFrame carries over exactly.
        return new BlockPos(v.field_72450_a, v.field_72448_b, v.field_72449_c);
    }

    public static Vec3d vector(EnumFacing face, double x, double y, double z) {
        return new Vec3d(
                GearMountFrame.x(face.ordinal(), x, y, z),
                GearMountFrame.y(face.ordinal(), x, y, z),
                GearMountFrame.z(face.ordinal(), x, y, z));
    }

    public static Vec3d point(EnumFacing face, double x, double y, double z) {
        // Shifts by half a block so the turn happens about the block centre, then shifts back.
        return vector(face, x - 0.5, y - 0.5, z - 0.5).func_72441_c(0.5, 0.5, 0.5);
    }

    public static BlockPos inverse(EnumFacing face, BlockPos p) {
        // EAST and WEST, and NORTH and SOUTH, are undone by each other's frame; every other face
        // reuses its own frame as its inverse.
        switch (face) {
            case EAST:
                return vector(EnumFacing.WEST, p);
            case WEST:
                return vector(EnumFacing.EAST, p);
            case NORTH:
                return vector(EnumFacing.SOUTH, p);
            case SOUTH:
                return vector(EnumFacing.NORTH, p);
            default:
                return vector(face, p);
        }
    }

    public static AxisAlignedBB box(EnumFacing face, AxisAlignedBB b) {
        if (face == EnumFacing.DOWN) {
            return b;
        }
        double lx = Double.POSITIVE_INFINITY;
        double ly = lx;
        double lz = lx;
        double hx = Double.NEGATIVE_INFINITY;
        double hy = hx;
        double hz = hx;
        // Bits 0, 1 and 2 of n pick the max x, y and z, so the eight values visit every corner;
        // for example, n = 5 takes max x, min y and max z. The result is the axis-aligned bounds
        // of the turned corners.
        for (int n = 0; n < 8; n++) {
            Vec3d v = point(face,
                    (n & 1) == 0 ? b.field_72340_a : b.field_72336_d,
                    (n & 2) == 0 ? b.field_72338_b : b.field_72337_e,
                    (n & 4) == 0 ? b.field_72339_c : b.field_72334_f);
            lx = Math.min(lx, v.field_72450_a);
            ly = Math.min(ly, v.field_72448_b);
            lz = Math.min(lz, v.field_72449_c);
            hx = Math.max(hx, v.field_72450_a);
            hy = Math.max(hy, v.field_72448_b);
            hz = Math.max(hz, v.field_72449_c);
        }
        return new AxisAlignedBB(lx, ly, lz, hx, hy, hz);
    }
}
