/*
 * Builds the axis-aligned boxes of a horizontal ramp's treads. footprintPixels places a tread
 * inside its cell and ControllerPlatform.offsetPixels gives its travel at a pose. boxesPixels,
 * movingTread and clip turn these into cell-local or world boxes. segmentAtPixels maps a box back
 * to its tread, the occupied-Y helpers bound the blocks a ramp may reach, and riderTarget carries
 * a rider with a moving top.
 */
package com.evmevel.ramp;

import java.util.ArrayList;
import java.util.List;

/**
 * Tread geometry of horizontal ramps. A cell of the run is cut into treads along the facing; SOUTH
 * and EAST count treads from the near side, NORTH and WEST from the far side. Treads move up or
 * down by ControllerPlatform.offsetPixels, or sideways when the ramp travels across its facing.
 */
public final class RampGeometry {
    /**
     * Tolerance for thin slivers and for integer rounding in the helpers below.
     */
    private static final double EPSILON = 1.0E-8;

    private RampGeometry() {
    }

    public enum Direction {
        NORTH(0, -1), SOUTH(0, 1), WEST(-1, 0), EAST(1, 0);

        public final int stepX, stepZ;

        Direction(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public Direction clockWise() {
            switch (this) {
                case NORTH: return EAST;
                case EAST: return SOUTH;
                case SOUTH: return WEST;
                default: return NORTH;
            }
        }

        public Direction counterClockWise() {
            // Three clockwise quarter turns make one counter-clockwise turn, so NORTH gives WEST.
            return clockWise().clockWise().clockWise();
        }

        /**
         * EAST and WEST step along x, NORTH and SOUTH along z.
         */
        boolean alongX() {
            return stepX != 0;
        }
    }

    public static final class Box {
        public final double minX, minY, minZ, maxX, maxY, maxZ;

        public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        @Override
        public boolean equals(Object other) {
            // Exact double comparison: boxes are equal only when all six bounds are identical.
            return other instanceof Box b && b.minX == minX && b.minY == minY && b.minZ == minZ
                    && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
        }

        @Override
        public int hashCode() {
            long h = 17;
            for (double v : new double[] {minX, minY, minZ, maxX, maxY, maxZ}) h = h * 31 + Double.hashCode(v);
            return (int) h;
        }

        @Override
        public String toString() {
            return "Box[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
        }
    }

    /** The cell-local band of one tread, spanning minY..maxY and the full width across. */
    public static Box footprintPixels(Direction facing, int step, int treadPixels, double minY, double maxY) {
        double a = ControllerPlatform.treadStart(step, treadPixels), b = ControllerPlatform.treadEnd(step, treadPixels);
        boolean far = facing == Direction.NORTH || facing == Direction.WEST;
        // NORTH with 8-pixel treads puts step 0 at 0.5..1.0 along z and step 1 at 0..0.5; SOUTH
        // puts step 0 at 0..0.5.
        double lo = far ? 1.0 - b : a, hi = far ? 1.0 - a : b;
        return facing.alongX() ? new Box(lo, minY, 0.0, hi, maxY, 1.0) : new Box(0.0, minY, lo, 1.0, maxY, hi);
    }

    /** The tread a cell-local box belongs to, from its centre along the facing. */
    public static int segmentAtPixels(Direction facing, Box box, int treadPixels, boolean elevator) {
        if (elevator) return 0;
        double center = facing.alongX() ? (box.minX + box.maxX) / 2 : (box.minZ + box.maxZ) / 2;
        // Flips the centre for NORTH and WEST so it counts the same way footprintPixels does: a
        // NORTH box at z 0.5..1 gives 0.25, which is tread 0 with 8-pixel treads, and the result
        // is clamped into the tread range.
        if (facing == Direction.NORTH || facing == Direction.WEST) center = 1.0 - center;
        int count = ControllerPlatform.treadCount(treadPixels);
        return Math.max(0, Math.min(count - 1, (int) Math.floor(center * 16.0 / treadPixels)));
    }

    /** The part of a world box inside the cell, relative to the cell, or null when nothing is left. */
    public static Box clip(Box box, int x, int y, int z) {
        double minX = Math.max(box.minX - x, 0), minY = Math.max(box.minY - y, 0), minZ = Math.max(box.minZ - z, 0);
        double maxX = Math.min(box.maxX - x, 1), maxY = Math.min(box.maxY - y, 1), maxZ = Math.min(box.maxZ - z, 1);
        // Anything thinner than EPSILON on any axis, including a box wholly outside the cell,
        // counts as empty.
        if (maxX - minX < EPSILON || maxY - minY < EPSILON || maxZ - minZ < EPSILON) return null;
        return new Box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The cell-local treads of a ramp whose own block is the cell, at one pose. */
    public static List<Box> boxesPixels(Direction facing, int cellY, int sourceY, double low, double high, int row,
            int length, double start, double end, int treadPixels, double pose, boolean elevator, boolean fast,
            int interpolation) {
        List<Box> result = new ArrayList<>();
        int count = elevator ? 1 : ControllerPlatform.treadCount(treadPixels);
        for (int step = 0; step < count; step++) {
            // An elevator is one tread covering the whole cell, so it uses a 16-pixel footprint.
            Box footprint = footprintPixels(facing, step, elevator ? 16 : treadPixels, low, high);
            double offset = ControllerPlatform.offsetPixels(row, step, length, treadPixels, start, end, pose,
                    elevator, fast, interpolation);
            // Moves the tread from the source block's frame into this cell and clamps it to 0..1.
            // A cell one above the source with low 0, high 1 and offset 1.5 gives 0.5..1, and a
            // tread wholly outside the cell is dropped.
            double y0 = Math.max(0.0, sourceY - cellY + low + offset), y1 = Math.min(1.0, sourceY - cellY + high + offset);
            if (y1 - y0 > EPSILON) {
                result.add(new Box(footprint.minX, y0, footprint.minZ, footprint.maxX, y1, footprint.maxZ));
            }
        }
        return result;
    }

    /**
     * The world box one tread sweeps between two poses (and from pose 0 when extending). Travel 0
     * moves it vertically; travel 1 moves it sideways to the facing's left, any other value to its
     * right.
     */
    public static Box movingTread(Direction facing, int x, int y, int z, double low, double high, int row, int length,
            double start, double end, int treadPixels, int step, double oldPose, double newPose, boolean elevator,
            int travel, boolean extend, boolean fast, int interpolation) {
        Box footprint = footprintPixels(facing, step, elevator ? 16 : treadPixels, low, high);
        double a = ControllerPlatform.offsetPixels(row, step, length, treadPixels, start, end, oldPose, elevator, fast, interpolation);
        double b = ControllerPlatform.offsetPixels(row, step, length, treadPixels, start, end, newPose, elevator, fast, interpolation);
        double lo = Math.min(a, b), hi = Math.max(a, b);
        // Extending also covers the retracted place, so the swept box reaches back to offset 0.
        if (extend) {
            lo = Math.min(lo, 0.0);
            hi = Math.max(hi, 0.0);
        }
        if (travel == 0) {
            return new Box(x + footprint.minX, y + low + lo, z + footprint.minZ, x + footprint.maxX, y + high + hi,
                    z + footprint.maxZ);
        }
        // Sideways travel keeps the tread's height and stretches its footprint over lo..hi toward
        // the side. For WEST with lo 0 and hi 2, the minimum x moves by -2 and the maximum by 0.
        Direction side = travel == 1 ? facing.counterClockWise() : facing.clockWise();
        int sx = side.stepX, sz = side.stepZ;
        return new Box(x + footprint.minX + (sx > 0 ? lo : sx < 0 ? -hi : 0), y + low,
                z + footprint.minZ + (sz > 0 ? lo : sz < 0 ? -hi : 0),
                x + footprint.maxX + (sx > 0 ? hi : sx < 0 ? -lo : 0), y + high,
                z + footprint.maxZ + (sz > 0 ? hi : sz < 0 ? -lo : 0));
    }

    /** The lowest block a ramp over a source at y may reach with downward offsets (0 or below). */
    public static int firstOccupiedY(int y, double low, double start, double end) {
        // Only downward offsets lower the reach, and EPSILON keeps a bottom that rounds just below
        // an integer on that block: y 10, low 0 and start -1.5 give 8.
        return (int) Math.floor(y + low + Math.min(0.0, Math.min(start, end)) + EPSILON);
    }

    /** The highest block a ramp over a source at y may reach with upward offsets (0 or above). */
    public static int lastOccupiedY(int y, double high, double start, double end) {
        // The top is exclusive, so a top exactly on an integer belongs to the block below: y 10,
        // high 1 and end 2 give 12.
        return (int) Math.ceil(y + high + Math.max(0.0, Math.max(start, end)) - EPSILON) - 1;
    }

    /**
     * Where a rider standing on a tread top goes when the top moves: the new top, when its feet are
     * within tolerance of the old one; NaN otherwise.
     */
    public static double riderTarget(double fromTop, double toTop, double feet, double tolerance) {
        // A NaN result means the rider is not carried; test it with Double.isNaN, since NaN
        // compares unequal to everything.
        return Math.abs(feet - fromTop) <= tolerance ? toTop : Double.NaN;
    }
}
