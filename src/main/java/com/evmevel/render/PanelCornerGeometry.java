package com.evmevel.render;

/**
 * Corners where a thin panel meets a perpendicular neighbour. Positions are in sixteenths across
 * the panel; an arm is the 4-wide piece reaching from the panel band to its front or back. An arm
 * turning right sits at 12 minus the neighbour's near plane, one turning left at the near plane.
 * Where the panel does not continue straight past its corner, its band stops at the arms.
 */
public final class PanelCornerGeometry {
    private PanelCornerGeometry() {
    }

    /** A corner of a flat panel: arm positions (null when absent), turn sides and straight continuations. */
    public static final class FlatCorner {
        public final Double frontArm, backArm;
        public final Boolean frontRight, backRight;
        public final boolean straightLeft, straightRight;

        public FlatCorner(Double frontArm, Double backArm, Boolean frontRight, Boolean backRight,
                boolean straightLeft, boolean straightRight) {
            this.frontArm = frontArm;
            this.backArm = backArm;
            this.frontRight = frontRight;
            this.backRight = backRight;
            this.straightLeft = straightLeft;
            this.straightRight = straightRight;
        }

        public double left() {
            return bandLeft(straightLeft, frontArm, backArm);
        }

        public double right() {
            return bandRight(straightRight, frontArm, backArm);
        }
    }

    /**
     * A corner of a diagonal panel, whose band moves across the block with height: the side each
     * arm turns to (null without an arm), straight continuations, and the fixed positions of arms
     * meeting flat panels.
     */
    public static class Corner {
        public final Boolean frontRight, backRight;
        public final boolean straightLeft, straightRight;
        public Double frontFlat, backFlat;

        public Corner(Boolean frontRight, Boolean backRight, boolean straightLeft, boolean straightRight) {
            this.frontRight = frontRight;
            this.backRight = backRight;
            this.straightLeft = straightLeft;
            this.straightRight = straightRight;
        }

        /** Left edge of the arm at band position fs; an arm meeting a flat panel keeps its place. */
        public double armLeft(double fs, boolean right, boolean front) {
            Double flat = front ? frontFlat : backFlat;
            if (flat != null) return flat;
            return Math.max(0.0, Math.min(12.0, right ? 12.0 - fs : fs));
        }

        public double left(double fs) {
            return bandLeft(straightLeft, arm(fs, frontRight, true), arm(fs, backRight, false));
        }

        public double right(double fs) {
            return bandRight(straightRight, arm(fs, frontRight, true), arm(fs, backRight, false));
        }

        private Double arm(double fs, Boolean right, boolean front) {
            return right == null ? null : armLeft(fs, right, front);
        }
    }

    static double bandLeft(boolean straight, Double a, Double b) {
        if (straight || a == null && b == null) return 0.0;
        return Math.min(a == null ? 16.0 : a, b == null ? 16.0 : b);
    }

    static double bandRight(boolean straight, Double a, Double b) {
        if (straight || a == null && b == null) return 16.0;
        return Math.max(a == null ? 0.0 : a + 4.0, b == null ? 0.0 : b + 4.0);
    }
}
