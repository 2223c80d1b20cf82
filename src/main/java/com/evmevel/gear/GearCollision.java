/*
 * Builds the collision boxes for a hinged pair of tilted bars plus two crossed foot boxes, once,
 * when the class loads. The boxes are precomputed for four yaw rotations and split by height into
 * an upper cell and a lower cell. addSwingArm moves the chosen cell's boxes to a block position
 * and collects those that touch a probe box. quarterTurns turns a facing into the rotation index
 * used to pick the arrays. The two static tables are filled only by the initializer.
 */
package com.evmevel.gear;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

final class GearCollision {
    /**
     * Indexed by quarter turn; each entry holds the slices that lie within the block's own height
     * of 0..1, in block-local coordinates.
     */
    private static final AxisAlignedBB[][] ARM_CELL = new AxisAlignedBB[4][];
    /**
     * Same indexing; holds the geometry below y = 0, shifted up one block so it fits the 0..1
     * range of the cell beneath, together with the two foot boxes.
     */
    private static final AxisAlignedBB[][] FOOT_CELL = new AxisAlignedBB[4][];

    static {
        double angle = Math.PI / 8.0;
        // These values make the first bar, tilted 22.5 degrees about (9, 8), end exactly at (-1,
        // hingeZ): 9 - barLength*cos(angle) = -1 and 8 + barLength*sin(angle) = hingeZ, about
        // 12.14.
        double barLength = 10.0 / Math.cos(angle);
        double hingeZ = 8.0 + 10.0 * Math.tan(angle);
        // Bar coordinates are in sixteenths of a block; rotatedBar scales them to block units
        java.util.List<AxisAlignedBB> swept = new java.util.ArrayList<AxisAlignedBB>();
        // Each bar is bounded as two halves, so a tilted bar covers less empty space than it would
        // under one box.
        for (int i = 0; i < 2; i++) {
            swept.add(rotatedBar(9.0 - barLength * (i + 1) / 2.0, 9.0 - barLength * i / 2.0, 6.0, 10.0, 9.0, 8.0, -angle));
            // The second bar hangs from the first bar's end, tilted the other way, and reaches
            // down to about y = -11.8 sixteenths.
            swept.add(rotatedBar(-1.0 - barLength * (i + 1) / 2.0, -1.0 - barLength * i / 2.0, hingeZ - 2.0,
                    hingeZ + 2.0, -1.0, hingeZ, angle));
        }
        // This flat box straddles y = 0, so clipY splits it between both cells.
        swept.add(new AxisAlignedBB(0.3125, -0.15625, (hingeZ - 1.5) / 16.0, 0.6875,
                0.03125, (hingeZ + 1.5) / 16.0));
        for (int turns = 0; turns < 4; turns++) {
            java.util.List<AxisAlignedBB> arm = new java.util.ArrayList<AxisAlignedBB>();
            java.util.List<AxisAlignedBB> foot = new java.util.ArrayList<AxisAlignedBB>();
            for (AxisAlignedBB source : swept) {
                // Bars are turned two quarter turns more than the foot boxes, so at turns 0 they
                // are mirrored in x and z; yaw masks turns + 2 back into 0..3.
                AxisAlignedBB box = yaw(source, turns + 2);
                // The part above y=0 belongs to the arm cell, the part below is shifted up into the foot cell
                clipY(box, 0.0, 1.0, 0.0, arm);
                clipY(box, -1.0, 0.0, 1.0, foot);
            }
            foot.add(yaw(new AxisAlignedBB(0.25, 0.1875, 0.3125, 0.75, 0.4375, 0.6875), turns));
            foot.add(yaw(new AxisAlignedBB(0.1875, 0.25, 0.375, 0.8125, 0.375, 0.625), turns));
            ARM_CELL[turns] = arm.toArray(new AxisAlignedBB[arm.size()]);
            FOOT_CELL[turns] = foot.toArray(new AxisAlignedBB[foot.size()]);
        }
    }

    private GearCollision() {
    }

    static int quarterTurns(EnumFacing facing) {
        switch (facing) {
        case SOUTH:
            return 2;
        case EAST:
            return 1;
        case WEST:
            return 3;
        default:
            return 0;
        }
    }

    static void addSwingArm(BlockPos pos, AxisAlignedBB probe, List<AxisAlignedBB> boxes,
                            int quarterTurns, boolean foot) {
        // The mask keeps any int, negatives included, in 0..3; for example -1 selects 3. Boxes are
        // appended to the caller's list, never cleared.
        for (AxisAlignedBB cellBox : foot ? FOOT_CELL[quarterTurns & 3] : ARM_CELL[quarterTurns & 3]) {
            AxisAlignedBB world = cellBox.func_186670_a(pos);
            if (world.func_72326_a(probe)) {
                boxes.add(world);
            }
        }
    }

    private static void clipY(AxisAlignedBB box, double min, double max, double layer,
                              java.util.List<AxisAlignedBB> out) {
        // Keeps only the part of the box's height inside [min, max], then adds layer to it; an
        // empty or merely touching overlap adds nothing.
        double y0 = Math.max(min, box.field_72338_b);
        double y1 = Math.min(max, box.field_72337_e);
        if (y0 < y1) {
            out.add(new AxisAlignedBB(box.field_72340_a, y0 + layer, box.field_72339_c, box.field_72336_d,
                    y1 + layer, box.field_72334_f));
        }
    }

    // Bounding box of a bar rotated about the X axis around (pivotY, pivotZ)
    private static AxisAlignedBB rotatedBar(double y0, double y1, double z0, double z1, double pivotY,
                                            double pivotZ, double radians) {
        double mnY = Double.POSITIVE_INFINITY;
        double mxY = Double.NEGATIVE_INFINITY;
        double mnZ = Double.POSITIVE_INFINITY;
        double mxZ = Double.NEGATIVE_INFINITY;
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        // Bit 0 of i picks the y edge and bit 1 picks the z edge, so the four passes visit every
        // corner; a rotation is linear, so those corners bound the whole bar.
        for (int i = 0; i < 4; i++) {
            double localY = ((i & 1) == 0 ? y0 : y1) - pivotY;
            double localZ = ((i & 2) == 0 ? z0 : z1) - pivotZ;
            double y = pivotY + localY * cosine - localZ * sine;
            double z = pivotZ + localY * sine + localZ * cosine;
            mnY = Math.min(mnY, y);
            mxY = Math.max(mxY, y);
            mnZ = Math.min(mnZ, z);
            mxZ = Math.max(mxZ, z);
        }
        // Width in x stays fixed at 6..10 sixteenths, and y and z are divided by 16 into block
        // units.
        return new AxisAlignedBB(0.375, mnY / 16.0, mnZ / 16.0, 0.625, mxY / 16.0, mxZ / 16.0);
    }

    private static AxisAlignedBB yaw(AxisAlignedBB box, int quarterTurns) {
        // Rotates about the block centre: turn 1 maps (x, z) to (1 - z, x), turn 2 to (1 - x, 1 -
        // z) and turn 3 to (z, 1 - x), swapping min and max where needed.
        switch (quarterTurns & 3) {
        case 1:
            return new AxisAlignedBB(1.0 - box.field_72334_f, box.field_72338_b, box.field_72340_a,
                    1.0 - box.field_72339_c, box.field_72337_e, box.field_72336_d);
        case 2:
            return new AxisAlignedBB(1.0 - box.field_72336_d, box.field_72338_b, 1.0 - box.field_72334_f,
                    1.0 - box.field_72340_a, box.field_72337_e, 1.0 - box.field_72339_c);
        case 3:
            return new AxisAlignedBB(box.field_72339_c, box.field_72338_b, 1.0 - box.field_72336_d,
                    box.field_72334_f, box.field_72337_e, 1.0 - box.field_72340_a);
        default:
            return box;
        }
    }
}
