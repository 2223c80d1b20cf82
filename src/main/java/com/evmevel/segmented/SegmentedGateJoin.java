/*
 * Defines gate kinds and join bits, decides whether neighbouring panels join, and maps a join mask
 * to a model id. Two routes build the same four-bit mask: one compares validated Cell records,
 * which must also share every mechanism setting, and the other compares the plain kind and frame
 * arrays that SegmentedGateContext fills. On either route a side joins only when the neighbour's
 * right and up axes equal the centre's within EPS and its origin lies exactly one step along the
 * centre's right or up axis. variant and model read only the left and right bits to choose one of
 * four parts.
 */
package com.evmevel.segmented;

import java.util.UUID;

/**
 * Pure gate-kind and exact-plane rules shared by block state and painting.
 */
public final class SegmentedGateJoin {
    /** Gap row kind. */
    public static final int NONE = -1;
    /** Picket gate kind. */
    public static final int PICKET = 0;
    /** Industrial gate kind. */
    public static final int INDUSTRIAL = 1;
    /** Lattice gate kind. */
    public static final int LATTICE = 2;

    /** Left join bit. */
    public static final int LEFT = 1;
    /** Right join bit. */
    public static final int RIGHT = 2;
    /** Below join bit. */
    public static final int BELOW = 4;
    /** Above join bit. */
    public static final int ABOVE = 8;
    /**
     * Tolerance for unit length, perpendicularity, axis equality and origin offset.
     */
    private static final double EPS = 1.0e-5D;
    /**
     * Indexed by variantIndex: 0 no horizontal join, 1 right only, 2 both, 3 left only.
     */
    private static final String[] PARTS = {"single", "left", "middle", "right"};
    private static final String[][] MODELS = new String[3][4];
    static {
        for (int kind = 0; kind < 3; kind++) {
            for (int part = 0; part < 4; part++) {
                MODELS[kind][part] = "evmevel:block/segmented_gates/"
                        + style(kind) + "_" + PARTS[part];
            }
        }
    }

    private SegmentedGateJoin() {
    }

    /**
     * Describes a gate panel's plane in the root block's coordinate space.
     */
    public static final class Frame {
        /**
         * Origin, then right axis, then up axis, in the same nine-value layout that
         * SegmentedGateContext.frame writes.
         */
        private final double[] data;

        /**
         * Creates one finite, orthonormal panel plane.
         */
        public Frame(double ox, double oy, double oz, double rx, double ry,
                double rz, double ux, double uy, double uz) {
            data = new double[] {ox, oy, oz, rx, ry, rz, ux, uy, uz};
            for (double value : data) {
                if (Double.isNaN(value) || Double.isInfinite(value)) {
                    throw new IllegalArgumentException("Nonfinite gate plane");
                }
            }
            // Any origin coordinate beyond 128 in magnitude is rejected.
            if (Math.abs(ox) > 128.0D || Math.abs(oy) > 128.0D
                    || Math.abs(oz) > 128.0D) {
                throw new IllegalArgumentException("Gate plane must be owner-relative");
            }
            // The right and up axes must have unit length and be perpendicular within EPS.
            double rr = rx * rx + ry * ry + rz * rz;
            double uu = ux * ux + uy * uy + uz * uz;
            double ru = rx * ux + ry * uy + rz * uz;
            if (Math.abs(rr - 1.0D) > EPS || Math.abs(uu - 1.0D) > EPS
                    || Math.abs(ru) > EPS) {
                throw new IllegalArgumentException("Non-unit gate plane");
            }
        }
    }

    /**
     * Contains enough saved identity and geometry to validate a same-plane join.
     */
    public static final class Cell {
        /** Gap, picket, industrial, or lattice. */
        public final int kind;
        /** Horizontal base facing, 2 through 5. */
        public final int facing;
        /** Horizontal position, 0 through 2. */
        public final int position;
        /** Rotation, 0 through 3. */
        public final int direction;
        /** Cycle length, 5 through 30 ticks. */
        public final int ticks;
        /** Straight flag; cells join only when it matches. */
        public final boolean straight;
        /** Whether the door is moving. */
        public final boolean moving;
        /** Motion identity that moving cells must share to join. */
        public final UUID motion;
        /** Panel plane in root-relative coordinates. */
        public final Frame frame;

        /**
         * Creates one validated comparison cell.
         */
        public Cell(int kind, int facing, int position, int direction,
                boolean straight, int ticks, boolean moving, UUID motion, Frame frame) {
            if (kind < -1 || kind > 2 || facing < 2 || facing > 5 || position < 0
                    || position > 2 || direction < 0 || direction > 3 || ticks < 5
                    || ticks > 30 || frame == null) {
                throw new IllegalArgumentException("Invalid gate cell");
            }
            this.kind = kind;
            this.facing = facing;
            this.position = position;
            this.direction = direction;
            this.straight = straight;
            this.ticks = ticks;
            this.moving = moving;
            this.motion = motion;
            this.frame = frame;
        }
    }

    /**
     * Both cells must exist, the centre must not be a gap, and every saved setting must be equal;
     * moving cells also need the same non-null motion id, while motion is ignored for cells at
     * rest.
     */
    private static boolean mechanism(Cell a, Cell b) {
        return a != null && b != null && a.kind >= 0 && a.kind == b.kind
                && a.facing == b.facing && a.position == b.position
                && a.direction == b.direction && a.straight == b.straight
                && a.ticks == b.ticks && a.moving == b.moving
                && (!a.moving || a.motion != null && a.motion.equals(b.motion));
    }

    private static boolean edge(Cell a, Cell b, int x, int y) {
        if (!mechanism(a, b)) {
            return false;
        }
        // With centre origin (0, 0, 0), right (1, 0, 0) and up (0, 1, 0), a left neighbour (x =
        // -1) must have the same axes and origin (-1, 0, 0).
        double[] p = a.frame.data;
        double[] q = b.frame.data;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(p[3 + axis] - q[3 + axis]) > EPS
                    || Math.abs(p[6 + axis] - q[6 + axis]) > EPS) {
                return false;
            }
            double expected = p[axis] + x * p[3 + axis] + y * p[6 + axis];
            if (Math.abs(expected - q[axis]) > EPS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the same-plane join mask for one cell.
     */
    public static int mask(Cell center, Cell left, Cell right, Cell below, Cell above) {
        // A null neighbour gives no bit, and each side is tested on its own.
        int result = 0;
        if (edge(center, left, -1, 0)) {
            result |= LEFT;
        }
        if (edge(center, right, 1, 0)) {
            result |= RIGHT;
        }
        if (edge(center, below, 0, -1)) {
            result |= BELOW;
        }
        if (edge(center, above, 0, 1)) {
            result |= ABOVE;
        }
        return result;
    }

    /**
     * Computes the same join mask from prepared neighbour kinds and frames.
     */
    public static int mask(int[] kinds, int compatible, double[][] frames) {
        // Slots are centre, left, right, below and above; bad input throws rather than returning
        // 0.
        if (kinds == null || kinds.length != 5 || frames == null || frames.length != 5
                || (compatible & ~15) != 0) {
            throw new IllegalArgumentException("Prepared gate neighbours");
        }
        for (int kind : kinds) {
            if (kind < -1 || kind > 2) {
                throw new IllegalArgumentException("Prepared gate style");
            }
        }
        // A gap centre never joins, even with matching neighbours.
        if (kinds[0] < 0) {
            return 0;
        }
        int result = 0;
        for (int side = 0; side < 4; side++) {
            // Side s uses bit 1 << s and slot s + 1, with the same offsets as the Cell overload;
            // side 2 (BELOW) expects the neighbour origin one up-axis step back.
            if ((compatible & 1 << side) != 0 && kinds[side + 1] == kinds[0]) {
                int x = side == 0 ? -1 : side == 1 ? 1 : 0;
                int y = side == 2 ? -1 : side == 3 ? 1 : 0;
                if (preparedEdge(frames[0], frames[side + 1], x, y)) {
                    result |= 1 << side;
                }
            }
        }
        return result;
    }

    /**
     * Unlike edge, nonfinite or non-unit frames return false rather than throwing, because these
     * arrays are not validated Frames; only null or short arrays throw.
     */
    private static boolean preparedEdge(double[] p, double[] q, int x, int y) {
        if (p == null || q == null || p.length < 9 || q.length < 9) {
            throw new IllegalArgumentException("Prepared gate frame");
        }
        for (int at = 0; at < 9; at++) {
            if (Double.isNaN(p[at]) || Double.isInfinite(p[at])
                    || Double.isNaN(q[at]) || Double.isInfinite(q[at])) {
                return false;
            }
        }
        if (!unit(p) || !unit(q)) {
            return false;
        }
        for (int at = 0; at < 3; at++) {
            if (Math.abs(p[3 + at] - q[3 + at]) > EPS
                    || Math.abs(p[6 + at] - q[6 + at]) > EPS
                    || Math.abs(p[at] + x * p[3 + at] + y * p[6 + at] - q[at]) > EPS) {
                return false;
            }
        }
        return true;
    }

    private static boolean unit(double[] frame) {
        double rr = frame[3] * frame[3] + frame[4] * frame[4] + frame[5] * frame[5];
        double uu = frame[6] * frame[6] + frame[7] * frame[7] + frame[8] * frame[8];
        double ru = frame[3] * frame[6] + frame[4] * frame[7] + frame[5] * frame[8];
        return Math.abs(rr - 1.0D) <= EPS && Math.abs(uu - 1.0D) <= EPS
                && Math.abs(ru) <= EPS;
    }

    /**
     * Bits above 8 are rejected, but BELOW and ABOVE do not affect the result; mask 5 (LEFT |
     * BELOW) gives index 3, "right", and mask 3 gives 2, "middle".
     */
    private static int variantIndex(int mask) {
        if ((mask & ~15) != 0) {
            throw new IllegalArgumentException("Invalid gate join mask");
        }
        return (mask & LEFT) == 0 ? (mask & RIGHT) == 0 ? 0 : 1
                : (mask & RIGHT) == 0 ? 3 : 2;
    }

    /**
     * Returns the variant name used by one horizontal join mask.
     */
    public static String variant(int mask) {
        return PARTS[variantIndex(mask)];
    }

    /**
     * Returns the style name for one gate kind.
     */
    public static String style(int kind) {
        switch (kind) {
            case PICKET:
                return "picket";
            case INDUSTRIAL:
                return "industrial";
            case LATTICE:
                return "lattice";
            default:
                throw new IllegalArgumentException("Invalid gate style");
        }
    }

    /**
     * Resolves the block model id for a kind and join mask.
     */
    public static String model(int kind, int mask) {
        // kind is checked before indexing, and variantIndex checks the mask.
        if (kind < 0 || kind > 2) {
            throw new IllegalArgumentException("Invalid gate style");
        }
        return MODELS[kind][variantIndex(mask)];
    }
}
