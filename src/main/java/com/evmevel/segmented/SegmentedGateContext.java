/*
 * Holds one gate column's validated settings and per-row styles for itself and for optional left
 * and right neighbour columns, and turns them into four-bit join masks. For one row, mask fills a
 * Scratch with up to five panel frames (the row, its left and right neighbours, row + 1 and row -
 * 1) and their styles, then passes them with the allowed sides to SegmentedGateJoin.mask. prepare
 * runs mask for every row and records in the Scratch which context filled it, so preparedMask
 * serves cached masks only to that same context. A Scratch is overwritten on every call, so
 * overlapping calls must not share one.
 */
package com.evmevel.segmented;

/**
 * Precomputes a rectangular gate's neighbour rules and per-row join masks.
 */
public final class SegmentedGateContext {
    private final int height;
    private final int width;
    private final int column;
    private final int direction;
    /**
     * Bit 1 allows a left join and bit 2 a right join; no other bits are accepted.
     */
    private final int compatible;
    /**
     * A subset of compatible: the sides that may still join while either progress is strictly
     * between 0 and 1.
     */
    private final int movingCompatible;
    private final boolean straight;
    /**
     * When false, mask returns 0 for every row while progress is strictly between 0 and 1.
     */
    private final boolean motionKnown;
    /**
     * Added to the third pose coordinate of every panel; limited to -0.5 through 0.5.
     */
    private final double depth;
    /**
     * Styles per row, -1 through 2, each array exactly height long; left and right are null when
     * that neighbour column's styles were not given.
     */
    private final int[] own;
    private final int[] left;
    private final int[] right;

    /**
     * Creates a context that uses the same neighbour compatibility while moving.
     */
    public SegmentedGateContext(int height, int width, int column, int direction,
            boolean straight, double depth, boolean motionKnown, int compatible,
            int[] own, int[] left, int[] right) {
        // Passing compatible twice means motion never removes a side.
        this(height, width, column, direction, straight, depth, motionKnown,
                compatible, compatible, own, left, right);
    }

    /**
     * Creates a context with a separate neighbour compatibility while moving.
     */
    public SegmentedGateContext(int height, int width, int column, int direction,
            boolean straight, double depth, boolean motionKnown, int compatible,
            int movingCompatible, int[] own, int[] left, int[] right) {
        // The height cap of 32 matches Scratch.masks, which prepare indexes by row.
        if (height < 1 || height > 32 || width < 1 || width > 32
                || column < 0 || column >= width || direction < 0 || direction > 3
                || Double.isNaN(depth) || Double.isInfinite(depth)
                || Math.abs(depth) > 0.5D || (compatible & ~0b0011) != 0
                || (movingCompatible & ~compatible) != 0) {
            throw new IllegalArgumentException("Gate row context");
        }
        this.height = height;
        this.width = width;
        this.column = column;
        this.direction = direction;
        this.straight = straight;
        this.depth = depth;
        this.motionKnown = motionKnown;
        this.compatible = compatible;
        this.movingCompatible = movingCompatible;
        // styles copies each array, so later changes to the caller's arrays do not alter masks.
        this.own = styles(own, height);
        this.left = left == null ? null : styles(left, height);
        this.right = right == null ? null : styles(right, height);
        // A side may be compatible only if a column exists there and its styles were given; for
        // example, column 0 with compatible 1 is rejected.
        if ((compatible & 1) != 0 && (column == 0 || left == null)
                || (compatible & 2) != 0 && (column == width - 1 || right == null)) {
            throw new IllegalArgumentException("Gate context neighbour boundary");
        }
    }

    /**
     * Rejects null, a length other than height, or any value outside -1 through 2, and returns a
     * copy.
     */
    private static int[] styles(int[] source, int height) {
        if (source == null || source.length != height) {
            throw new IllegalArgumentException("Gate row style count");
        }
        int[] copy = source.clone();
        for (int style : copy) {
            if (style < -1 || style > 2) {
                throw new IllegalArgumentException("Gate row style");
            }
        }
        return copy;
    }

    /**
     * Returns this context's height.
     */
    public int height() {
        return height;
    }

    /**
     * Returns one row's style, or {@code -1} for a gap row.
     */
    public int kind(int row) {
        return own[row];
    }

    /**
     * Returns a conservative resident-byte estimate.
     */
    public int retainedBytes() {
        // A fixed 144 bytes plus four bytes per row for each array, with 16 more for each
        // neighbour array present; height 4 with both neighbours gives 144 + 16 + 32 + 32 = 224.
        return 6 * 24
                + own.length * Integer.BYTES
                + (left == null ? 0 : 16 + left.length * Integer.BYTES)
                + (right == null ? 0 : 16 + right.length * Integer.BYTES);
    }

    /**
     * Reusable buffers: frames holds slots 0 self, 1 left, 2 right, 3 row + 1 and 4 row - 1, each
     * nine values (origin, right axis, up axis); kinds uses the same slots; masks stores prepared
     * rows; prepared names the context whose masks are complete.
     */
    public static final class Scratch {
        private final double[][] frames = new double[5][9];
        private final double[] pose = new double[6];
        private final int[] kinds = new int[5];
        private final int[] masks = new int[32];
        private SegmentedGateContext prepared;
    }

    /**
     * Computes this row's join mask with one progress shared by all neighbours.
     */
    public int mask(int row, double progress, int rotation, Scratch scratch) {
        return mask(row, progress, progress, progress, rotation, scratch);
    }

    /**
     * Computes this row's join mask with separate left and right neighbour progress.
     */
    public int mask(int row, double progress, double leftProgress,
            double rightProgress, int rotation, Scratch scratch) {
        // The neighbour progress values are not validated here; a nonfinite one only drops that
        // side below.
        if (row < 0 || row >= height || rotation < 0 || rotation > 3 || scratch == null
                || Double.isNaN(progress) || Double.isInfinite(progress)) {
            throw new IllegalArgumentException("Gate row pose");
        }
        // Gap rows never join, and with motionKnown false any progress strictly between 0 and 1
        // gives 0; exactly 0 or 1 counts as at rest.
        if (own[row] < 0 || progress > 0.0D && progress < 1.0D && !motionKnown) {
            return 0;
        }
        int sides = compatible;
        // A side is dropped when its progress is nonfinite, or when this column or that neighbour
        // is moving and movingCompatible lacks the bit; with compatible 3, movingCompatible 1 and
        // progress 0.5, only the left side survives.
        if (!finite(leftProgress) || (moving(progress) || moving(leftProgress))
                && (movingCompatible & 1) == 0) {
            sides &= ~1;
        }
        if (!finite(rightProgress) || (moving(progress) || moving(rightProgress))
                && (movingCompatible & 2) == 0) {
            sides &= ~2;
        }
        // Slot order matches SegmentedGateJoin.mask, where side s reads slot s + 1.
        scratch.kinds[0] = own[row];
        scratch.kinds[1] = left == null ? -1 : left[row];
        scratch.kinds[2] = right == null ? -1 : right[row];
        scratch.kinds[3] = row + 1 < height ? own[row + 1] : -1;
        scratch.kinds[4] = row > 0 ? own[row - 1] : -1;
        // Neighbour slots are written only when their bit is set; an unwritten slot keeps the
        // previous call's frame, but its cleared bit keeps it from being compared.
        write(row, column, 0, progress, rotation, scratch, 0);
        if ((sides & 1) != 0) {
            write(row, column - 1, -1, leftProgress, rotation, scratch, 1);
        }
        if ((sides & 2) != 0) {
            write(row, column + 1, 1, rightProgress, rotation, scratch, 2);
        }
        // Rows within the same column are always candidates, using the shared progress; row + 1
        // sets bit 4 and row - 1 sets bit 8.
        if (row + 1 < height) {
            sides |= 4;
            write(row + 1, column, 0, progress, rotation, scratch, 3);
        }
        if (row > 0) {
            sides |= 8;
            write(row - 1, column, 0, progress, rotation, scratch, 4);
        }
        // A bit survives only if the styles match and the frames line up exactly.
        return SegmentedGateJoin.mask(scratch.kinds, sides, scratch.frames);
    }

    private static boolean moving(double progress) {
        return progress > 0.0D && progress < 1.0D;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Computes and stores masks for every row of this context.
     */
    public void prepare(double progress, int rotation, Scratch scratch) {
        prepare(progress, progress, progress, rotation, scratch);
    }

    /**
     * Computes and stores masks for every row of this context.
     */
    public void prepare(double progress, double leftProgress, double rightProgress,
            int rotation, Scratch scratch) {
        if (scratch == null) {
            throw new IllegalArgumentException("Gate context scratch");
        }
        // Cleared first, so if mask throws partway, preparedMask rejects the half-filled masks.
        scratch.prepared = null;
        for (int row = 0; row < height; row++) {
            scratch.masks[row] = mask(row, progress, leftProgress, rightProgress,
                    rotation, scratch);
        }
        scratch.prepared = this;
    }

    /**
     * Returns a row's mask from scratch prepared by this context.
     */
    public int preparedMask(int row, Scratch scratch) {
        // A bad row also reports as unprepared.
        if (row < 0 || row >= height || scratch == null || scratch.prepared != this) {
            throw new IllegalStateException("Gate context was not prepared");
        }
        return scratch.masks[row];
    }

    /**
     * Poses the panel at col, which may be a neighbour column, then frames it with offset -1, 0 or
     * 1, so a neighbour's origin lands one unit left or right in this column's space.
     */
    private void write(int row, int col, int offset, double progress, int rotation,
            Scratch scratch, int slot) {
        SegmentedDoorGeometry.panel(row, height, col, width, progress, direction,
                straight, scratch.pose);
        scratch.pose[2] += depth;
        frame(scratch.pose, offset, rotation, scratch.frames[slot]);
    }

    /**
     * Writes a panel pose as a rotated origin, right axis and up axis.
     */
    public static void frame(double[] pose, int columnOffset, int rotation, double[] out) {
        if (pose == null || pose.length < 6 || out == null || out.length < 9
                || rotation < 0 || rotation > 3) {
            throw new IllegalArgumentException("Gate frame output");
        }
        // pose[3] and pose[4] are read as a sine and a cosine, and a nonzero pose[5] changes which
        // axis the cosine scales.
        boolean vertical = pose[5] != 0.0D;
        double sin = pose[3];
        double cos = pose[4];
        // The origin is the pose centre minus half the right axis and half the up axis, shifted by
        // columnOffset on x; a pose with sine 0, cosine 1, pose[5] zero and centre (0.5, 0.5, z)
        // gives origin (0, 0, z).
        double x = pose[0] - (vertical ? 1.0D : cos) * 0.5D + columnOffset;
        double y = pose[1] - (vertical ? cos : 1.0D) * 0.5D;
        double z = pose[2] - sin * 0.5D;
        // Quarter turns about the vertical axis inside the unit cell: rotation 1 maps (x, z) to
        // (z, 1 - x), 2 to (1 - x, 1 - z), and 3 to (1 - z, x).
        out[0] = rotation == 1 ? z : rotation == 2 ? 1.0D - x : rotation == 3 ? 1.0D - z : x;
        out[1] = y;
        out[2] = rotation == 1 ? 1.0D - x : rotation == 2 ? 1.0D - z : rotation == 3 ? x : z;
        basis(vertical ? 1.0D : cos, 0.0D, vertical ? 0.0D : sin, rotation,
                out, 3);
        basis(0.0D, vertical ? cos : 1.0D, vertical ? sin : 0.0D, rotation,
                out, 6);
    }

    private static void basis(double x, double y, double z, int rotation,
            double[] out, int at) {
        // The same quarter turns for a direction, without the 1 - offset, because an axis is not a
        // position.
        out[at] = rotation == 1 ? z : rotation == 2 ? -x : rotation == 3 ? -z : x;
        out[at + 1] = y;
        out[at + 2] = rotation == 1 ? -x : rotation == 2 ? -z : rotation == 3 ? x : z;
    }
}
