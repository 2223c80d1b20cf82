/*
 * Maps programmer-local horizontal coordinates into one of four rotated frames and leaves y
 * unchanged. of() validates the footprint and picks a rotation plus offset, so a w by d footprint
 * lands in the positive quadrant. worldWidth and worldDepth swap for EAST and WEST.
 */
package com.evmevel.programmer;

public final class ProgrammerTransform {
    private ProgrammerTransform() {}
    public enum Facing { NORTH, EAST, SOUTH, WEST }
    public static final class Affine {
        public final double xx, xz, zx, zz, offsetX, offsetZ, worldWidth, worldDepth;

        private Affine(double xx, double xz, double zx, double zz,
                       double ox, double oz, double w, double d) {
            this.xx = xx; this.xz = xz; this.zx = zx; this.zz = zz;
            this.offsetX = ox; this.offsetZ = oz; this.worldWidth = w; this.worldDepth = d;
        }

        /**
         * Applies the rotation plus offset. For example, EAST with w=2 and d=1 maps local (2,0) to
         * x = 0*2 - 1*0 + 1 = 1 and z = 1*2 + 0 = 2.
         */
        public double x(double px, double pz) { return xx * px + xz * pz + offsetX; }
        public double z(double px, double pz) { return zx * px + zz * pz + offsetZ; }
        public double[] point(double px, double py, double pz) {
            return new double[]{x(px, pz), py, z(px, pz)};
        }
        /**
         * Rotates a direction vector without the offset, so vectors are not shifted by the
         * footprint.
         */
        public double[] direction(double dx, double dy, double dz) {
            return new double[]{xx * dx + xz * dz, dy, zx * dx + zz * dz};
        }
    }

    public static Affine of(Facing facing, double w, double d) {
        if (facing == null)
                throw new IllegalArgumentException("Missing horizontal facing");
        // The negated comparisons also reject NaN, because NaN > 0 is false.
        if (!(w > 0) || !(d > 0) || Double.isInfinite(w) || Double.isInfinite(d))
                throw new IllegalArgumentException("Invalid programmer dimensions");
        switch (facing) {
            case NORTH: return new Affine(1, 0, 0, 1, 0, 0, w, d);
            case EAST:  return new Affine(0, -1, 1, 0, d, 0, d, w);
            case SOUTH: return new Affine(-1, 0, 0, -1, w, d, w, d);
            case WEST:  return new Affine(0, 1, -1, 0, 0, w, d, w);
            default: throw new AssertionError(facing);
        }
    }

    /**
     * NaN maps to 0, and everything else is clamped to the range 0..1.
     */
    public static double clamp01(double value) {
        if (Double.isNaN(value) || value <= 0) return 0;
        return value >= 1 ? 1 : value;
    }
}
