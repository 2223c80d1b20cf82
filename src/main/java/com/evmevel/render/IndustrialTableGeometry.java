/*
 * Builds every table collision shape once, at class initialization, into a cache, so collision
 * only looks them up. Each shape is two slabs plus diagonal struts laid out in sixteenths. add
 * mirrors each shape vertically when side is set and then turns it about the vertical axis.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Precomputed collision boxes for tables, one list per facing, inversion and
 * combination of left and right neighbours.
 */
public final class IndustrialTableGeometry {
    public static final class Box {
        public final double x0,y0,z0,x1,y1,z1;

        private Box(double x0,double y0,double z0,double x1,double y1,double z1) {
            this.x0=x0; this.y0=y0; this.z0=z0;
            this.x1=x1; this.y1=y1; this.z1=z1;
        }
    }

    /**
     * Holds 4 × 2 × 4 = 32 unmodifiable lists, indexed by the slot from index, the side flag, and
     * the neighbour bits, with left as bit 0 and right as bit 1.
     */
    private static final List<Box>[][][] CACHE = build();

    private IndustrialTableGeometry() {}

    public static boolean matches(boolean loaded, boolean sameBlock,
                                  int facing, boolean side, int signalFacing,
                                  boolean signalSide) {
        return loaded && sameBlock && facing == signalFacing && side == signalSide;
    }

    public static int supportFace(boolean side) { return side ? 0 : 1; }

    public static boolean invertedPlacement(int clickedFace) { return clickedFace == 0; }

    public static List<Box> collision(int facing, boolean side, boolean left, boolean right) {
        return CACHE[index(facing)][side ? 1 : 0][(left ? 1 : 0) | (right ? 2 : 0)];
    }

    /**
     * Accepts only facings 2 to 5; the slot returned here also sets how many quarter turns add
     * applies.
     */
    private static int index(int facing) {
        switch (facing) {
            case 2: return 0; case 3: return 2; case 4: return 3; case 5: return 1;
            default: throw new IllegalArgumentException("Horizontal facing required");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Box>[][][] build() {
        List<Box>[][][] result = new List[4][2][4];
        for (int facing = 0; facing < 4; facing++) {
            for (int side = 0; side < 2; side++) {
                for (int state = 0; state < 4; state++) {
                    List<Box> boxes = new ArrayList<Box>();
                    add(boxes, facing, side != 0, 0, 14, 0, 16, 16, 16);
                    add(boxes, facing, side != 0, 0, 0, 14, 16, 14, 16);
                    // A strut is added only on a side without a neighbour: no left neighbour puts
                    // one at x 0.5, and no right neighbour puts one at x 13.5.
                    if ((state & 1) == 0) strut(boxes, facing, side != 0, 0.5D);
                    if ((state & 2) == 0) strut(boxes, facing, side != 0, 13.5D);
                    result[facing][side][state] = Collections.unmodifiableList(boxes);
                }
            }
        }
        return result;
    }

    // Approximates a diagonal strut with eight stacked boxes.
    private static void strut(List<Box> boxes, int facing, boolean side, double x) {
        // The strut spans 8/√2 either side of 9, about 3.34 to 14.66, so each of the eight
        // segments covers about 1.41. Padding each box by 0.707107 makes consecutive segments
        // overlap.
        double topZ = 9.0D - 8.0D / Math.sqrt(2.0D);
        double frontZ = 9.0D + 8.0D / Math.sqrt(2.0D);
        int segments = 8;
        for (int segment = 0; segment < segments; ++segment) {
            double z0 = topZ + (frontZ - topZ) * segment / segments;
            double z1 = topZ + (frontZ - topZ) * (segment + 1) / segments;
            add(boxes, facing, side,
                    x, z0 - 0.707107D, 17.0D - z1 - 0.707107D,
                    x + 2.0D, z1 + 0.707107D, 17.0D - z0 + 0.707107D);
        }
    }

    private static void add(List<Box> boxes, int facing, boolean side,
                            double x0, double y0, double z0,
                            double x1, double y1, double z1) {
        if (side) {
            double upperY = y0;
            // Mirrors y about the block height; for example, the top slab from 14 to 16 moves to 0
            // to 2.
            y0 = 16.0D - y1;
            y1 = 16.0D - upperY;
        }
        Box box = new Box(x0 / 16.0D, y0 / 16.0D, z0 / 16.0D,
                x1 / 16.0D, y1 / 16.0D, z1 / 16.0D);
        for (int turn = 0; turn < facing; ++turn) {
            // Each quarter turn maps x to 1 - z and z to x, taking the new x bounds from the
            // opposite z bounds so that min stays below max.
            box = new Box(1.0D - box.z1, box.y0, box.x0, 1.0D - box.z0, box.y1, box.x1);
        }
        boxes.add(box);
    }
}
