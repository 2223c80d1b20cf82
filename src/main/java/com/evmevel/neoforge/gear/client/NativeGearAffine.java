/*
 * Holds a 3D affine transform as a row-major 3x3 linear part plus a translation, and builds the
 * ones the gear renderer combines: translations, scales, rotations about fixed axes, a face mount,
 * and matrices sampled from a pose. A point maps as x' = xx*x + xy*y + xz*z + tx, and likewise for
 * y and z. Transforms are chained with compose, where the argument is applied first. Values are
 * immutable and compare field by field, so equal transforms can serve as map keys.
 */
package com.evmevel.neoforge.gear.client;

import com.evmevel.gear.core.GearMotion;
import com.evmevel.neoforge.gear.NativeGearOrientation;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class NativeGearAffine {
    /**
     * The first letter names the output row and the second the input column, so xx, yx and zx
     * together are the image of the unit x axis.
     */
    final double xx;
    final double xy;
    final double xz;
    final double yx;
    final double yy;
    final double yz;
    final double zx;
    final double zy;
    final double zz;
    /**
     * Translation part, which is also the image of the origin.
     */
    final double tx;
    final double ty;
    final double tz;

    NativeGearAffine(
            double xx,
            double xy,
            double xz,
            double yx,
            double yy,
            double yz,
            double zx,
            double zy,
            double zz,
            double tx,
            double ty,
            double tz) {
        this.xx = xx;
        this.xy = xy;
        this.xz = xz;
        this.yx = yx;
        this.yy = yy;
        this.yz = yz;
        this.zx = zx;
        this.zy = zy;
        this.zz = zz;
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    /**
     * Uses Double.hashCode, which like Double.compare in equals tells 0.0 from -0.0 and treats
     * every NaN as equal, so hashing agrees with equals.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h = 31 * h + Double.hashCode(xx);
        h = 31 * h + Double.hashCode(xy);
        h = 31 * h + Double.hashCode(xz);
        h = 31 * h + Double.hashCode(yx);
        h = 31 * h + Double.hashCode(yy);
        h = 31 * h + Double.hashCode(yz);
        h = 31 * h + Double.hashCode(zx);
        h = 31 * h + Double.hashCode(zy);
        h = 31 * h + Double.hashCode(zz);
        h = 31 * h + Double.hashCode(tx);
        h = 31 * h + Double.hashCode(ty);
        h = 31 * h + Double.hashCode(tz);
        return h;
    }

    @Override
    public boolean equals(Object other) {
        // Exact comparison: two transforms built by different float paths that differ in the last
        // bit are different keys.
        if (!(other instanceof NativeGearAffine a)) {
            return false;
        }
        return Double.compare(xx, a.xx) == 0
                && Double.compare(xy, a.xy) == 0
                && Double.compare(xz, a.xz) == 0
                && Double.compare(yx, a.yx) == 0
                && Double.compare(yy, a.yy) == 0
                && Double.compare(yz, a.yz) == 0
                && Double.compare(zx, a.zx) == 0
                && Double.compare(zy, a.zy) == 0
                && Double.compare(zz, a.zz) == 0
                && Double.compare(tx, a.tx) == 0
                && Double.compare(ty, a.ty) == 0
                && Double.compare(tz, a.tz) == 0;
    }

    static NativeGearAffine identity() {
        return translation(0.0D, 0.0D, 0.0D);
    }

    static NativeGearAffine translation(double x, double y, double z) {
        return new NativeGearAffine(1.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D, 1.0D, x, y, z);
    }

    /**
     * Samples the face orientation at the origin and the three unit axes; the linear images become
     * columns and the mapped origin becomes the translation, which reproduces the orientation
     * wherever that mapping is affine.
     */
    static NativeGearAffine mount(Direction face) {
        Vec3 o = NativeGearOrientation.point(face, 0.0D, 0.0D, 0.0D);
        Vec3 a = NativeGearOrientation.vector(face, 1.0D, 0.0D, 0.0D);
        Vec3 b = NativeGearOrientation.vector(face, 0.0D, 1.0D, 0.0D);
        Vec3 c = NativeGearOrientation.vector(face, 0.0D, 0.0D, 1.0D);
        return new NativeGearAffine(a.x, b.x, c.x, a.y, b.y, c.y, a.z, b.z, c.z, o.x, o.y, o.z);
    }

    static NativeGearAffine scaleXZ(double scale) {
        return scaleXZ(scale, scale);
    }

    /**
     * Scales x and z about the origin and leaves y alone.
     */
    static NativeGearAffine scaleXZ(double sx, double sz) {
        return new NativeGearAffine(sx, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D, sz, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Conjugates transform by a shift of (width - 1) / 2 on x and z, so it acts about that point;
     * width 1 gives shift 0 and leaves transform unchanged, width 3 gives shift 1.
     */
    static NativeGearAffine aroundCenter(double width, NativeGearAffine transform) {
        double shift = (width - 1.0D) * 0.5D;
        return translation(shift, 0.0D, shift)
                .compose(transform.compose(translation(-shift, 0.0D, -shift)));
    }

    /**
     * Maps y to 0.5625 + factor * (y - 0.5625), keeping y = 0.5625 fixed; height 1 gives factor 1
     * (identity), height 0 gives factor 0.2 and offset 0.45.
     */
    static NativeGearAffine stretchArm(double height) {
        double factor = (height + 0.25D) / 1.25D;
        return scaleY(factor, 0.5625D * (1.0D - factor));
    }

    /**
     * Rotates by angle degrees about the vertical line x = z = center; positive angles turn +x
     * toward +z, and the translation is chosen so (center, y, center) maps to itself.
     */
    static NativeGearAffine yaw(double center, double angle) {
        double c = Math.cos(Math.toRadians(angle));
        double s = Math.sin(Math.toRadians(angle));
        return new NativeGearAffine(
                c,
                0.0D,
                -s,
                0.0D,
                1.0D,
                0.0D,
                s,
                0.0D,
                c,
                center - c * center + s * center,
                0.0D,
                center - s * center - c * center);
    }

    /**
     * Rotates by angle degrees about the x-parallel line through (y, center) in the y-z plane;
     * plugging in y and center returns the same point.
     */
    static NativeGearAffine roll(double center, double y, double angle) {
        double c = Math.cos(Math.toRadians(angle));
        double s = Math.sin(Math.toRadians(angle));
        return new NativeGearAffine(
                1.0D,
                0.0D,
                0.0D,
                0.0D,
                c,
                -s,
                0.0D,
                s,
                c,
                0.0D,
                y - c * y + s * center,
                center - s * y - c * center);
    }

    static NativeGearAffine scaleY(double scale, double offset) {
        return new NativeGearAffine(1.0D, 0.0D, 0.0D, 0.0D, scale, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, offset, 0.0D);
    }

    /**
     * Same as yaw(0.5, 90 * turns) but with exact 0, 1 and -1 entries, since Math.cos of 90
     * degrees is only near zero; turns & 3 folds negatives, so -1 becomes 3.
     */
    static NativeGearAffine quarterTurn(int turns) {
        int turn = turns & 3;
        double cosine = turn == 0 ? 1.0D : turn == 2 ? -1.0D : 0.0D;
        double sine = turn == 1 ? 1.0D : turn == 3 ? -1.0D : 0.0D;
        return new NativeGearAffine(
                cosine,
                0.0D,
                -sine,
                0.0D,
                1.0D,
                0.0D,
                sine,
                0.0D,
                cosine,
                0.5D - cosine * 0.5D + sine * 0.5D,
                0.0D,
                0.5D - sine * 0.5D - cosine * 0.5D);
    }

    /**
     * Recovers the pose's upper-link mapping by sampling four points: differences from the mapped
     * origin give the columns, matching the pose exactly when it is affine.
     */
    static NativeGearAffine fromUpperPose(GearMotion.Pose pose) {
        GearMotion.Vec o = pose.transformUpperLinkVertex(0.0D, 0.0D, 0.0D);
        GearMotion.Vec x = pose.transformUpperLinkVertex(1.0D, 0.0D, 0.0D);
        GearMotion.Vec y = pose.transformUpperLinkVertex(0.0D, 1.0D, 0.0D);
        GearMotion.Vec z = pose.transformUpperLinkVertex(0.0D, 0.0D, 1.0D);
        return new NativeGearAffine(
                x.x - o.x,
                y.x - o.x,
                z.x - o.x,
                x.y - o.y,
                y.y - o.y,
                z.y - o.y,
                x.z - o.z,
                y.z - o.z,
                z.z - o.z,
                o.x,
                o.y,
                o.z);
    }

    /**
     * Same sampling as fromUpperPose, using the foot or rigid vertex mapping chosen by feet.
     */
    static NativeGearAffine fromPose(GearMotion.Pose pose, boolean feet) {
        GearMotion.Vec origin = transform(pose, feet, 0.0D, 0.0D, 0.0D);
        GearMotion.Vec vx = transform(pose, feet, 1.0D, 0.0D, 0.0D);
        GearMotion.Vec vy = transform(pose, feet, 0.0D, 1.0D, 0.0D);
        GearMotion.Vec vz = transform(pose, feet, 0.0D, 0.0D, 1.0D);
        return new NativeGearAffine(
                vx.x - origin.x,
                vy.x - origin.x,
                vz.x - origin.x,
                vx.y - origin.y,
                vy.y - origin.y,
                vz.y - origin.y,
                vx.z - origin.z,
                vy.z - origin.z,
                vz.z - origin.z,
                origin.x,
                origin.y,
                origin.z);
    }

    private static GearMotion.Vec transform(
            GearMotion.Pose pose, boolean feet, double x, double y, double z) {
        return feet
                ? pose.transformFootVertex(x, y, z)
                : pose.transformRigidVertex(x, y, z);
    }

    /**
     * Returns this after child: the linear parts multiply and the child's translation is pushed
     * through this linear part before adding tx, ty, tz.
     */
    NativeGearAffine compose(NativeGearAffine child) {
        return new NativeGearAffine(
                xx * child.xx + xy * child.yx + xz * child.zx,
                xx * child.xy + xy * child.yy + xz * child.zy,
                xx * child.xz + xy * child.yz + xz * child.zz,
                yx * child.xx + yy * child.yx + yz * child.zx,
                yx * child.xy + yy * child.yy + yz * child.zy,
                yx * child.xz + yy * child.yz + yz * child.zz,
                zx * child.xx + zy * child.yx + zz * child.zx,
                zx * child.xy + zy * child.yy + zz * child.zy,
                zx * child.xz + zy * child.yz + zz * child.zz,
                xx * child.tx + xy * child.ty + xz * child.tz + tx,
                yx * child.tx + yy * child.ty + yz * child.tz + ty,
                zx * child.tx + zy * child.ty + zz * child.tz + tz);
    }
}
