/*
 * Holds an immutable vehicle placement and maps points and boxes between the vehicle's local frame
 * and world coordinates. Local coordinates turn about a pivot (px, pz). With yaw alone a
 * closed-form cosine and sine rotation is used; any pitch or bank builds a RigidTransform from a
 * translation, a yaw-pitch joint and a bank rotation about the pivot. interpolate blends two poses
 * by a fraction, and viewRotation gives the tilt relative to a reference yaw.
 */
package com.evmevel.vehicle;

import com.evmevel.physics.RigidTransform;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;

/** A vehicle's world position and orientation. Yaw turns about the vertical axis; pitch and bank tilt about horizontal axes. */
public final class VehiclePose {
    public final double x, y, z;
    public final float yaw;
    public final float pitch;
    public final float bank;
    public final EnumFacing facing;

    /**
     * An untilted pose facing NORTH.
     */
    public VehiclePose(double x, double y, double z, float yaw) {
        this(x, y, z, yaw, 0.0F, EnumFacing.NORTH);
    }

    /**
     * Bank defaults to zero.
     */
    public VehiclePose(double x, double y, double z, float yaw, float pitch, EnumFacing facing) {
        this(x, y, z, yaw, pitch, 0.0F, facing);
    }

    public VehiclePose(double x, double y, double z, float yaw, float pitch, float bank, EnumFacing facing) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.bank = bank;
        this.facing = facing;
    }

    /**
     * Position and pitch blend linearly, e.g. x from 0 to 10 at partial 0.5 is 5; yaw and bank add
     * a fraction of their difference after func_76142_g, bank goes through func_76142_g once more,
     * and facing is taken from next without blending.
     */
    public VehiclePose interpolate(VehiclePose next, float partial) {
        return new VehiclePose(x + (next.x - x) * partial, y + (next.y - y) * partial, z + (next.z - z) * partial,
                yaw + MathHelper.func_76142_g(next.yaw - yaw) * partial, pitch + (next.pitch - pitch) * partial,
                MathHelper.func_76142_g(bank + MathHelper.func_76142_g(next.bank - bank) * partial), next.facing);
    }

    /**
     * Exact comparison: any nonzero pitch or bank, however small, selects the RigidTransform path.
     */
    public boolean tilted() {
        return pitch != 0.0F || bank != 0.0F;
    }

    /**
     * Identity when untilted and already at the reference yaw; otherwise the chain removes the
     * pose yaw, applies pitch about the horizontal axis (-hz, 0, hx) across the facing, bank about
     * the facing axis (hx, 0, hz), and finally the reference yaw.
     */
    RigidTransform viewRotation(float referenceYaw) {
        if (!tilted() && yaw == referenceYaw) return RigidTransform.IDENTITY;
        double hx = facing.func_82601_c(), hz = facing.func_82599_e();
        return RigidTransform.rotation(0, 1, 0, -yaw)
                .then(RigidTransform.rotation(-hz, 0, hx, pitch))
                .then(RigidTransform.rotation(hx, 0, hz, bank))
                .then(RigidTransform.rotation(0, 1, 0, referenceYaw));
    }

    /**
     * With zero bank the translation plus yaw-pitch joint is returned as is; otherwise the bank
     * rotation about the facing axis is wrapped in a translation by (px, 0, pz) and its reverse so
     * it turns about the pivot.
     */
    RigidTransform transform(double px, double pz) {
        double hx = facing.func_82601_c(), hz = facing.func_82599_e();
        RigidTransform yawPitch = RigidTransform.translation(x, y, z)
                .then(RigidTransform.joint(px, 0, pz, hx, hz, yaw, pitch));
        return bank == 0.0F ? yawPitch :
                yawPitch.then(RigidTransform.translation(px, 0, pz))
                        .then(RigidTransform.rotation(hx, 0, hz, bank))
                        .then(RigidTransform.translation(-px, 0, -pz));
    }

    /**
     * Untilted case rotates the offset from the pivot by yaw and adds the position; y is only
     * shifted. E.g. yaw 90, pivot (0, 0), local (1, 0, 0) gives about (x, y, z + 1).
     */
    public Vec3d world(Vec3d local, double px, double pz) {
        if (tilted()) {
            double[] at = transform(px, pz).point(local.field_72450_a, local.field_72448_b, local.field_72449_c);
            return new Vec3d(at[0], at[1], at[2]);
        }
        double c = Math.cos(Math.toRadians(yaw));
        double s = Math.sin(Math.toRadians(yaw));
        double lx = local.field_72450_a - px;
        double lz = local.field_72449_c - pz;
        return new Vec3d(x + px + c * lx - s * lz, y + local.field_72448_b, z + pz + s * lx + c * lz);
    }

    /**
     * Undoes world: the untilted path applies the transposed rotation, so world then local returns
     * the original point up to rounding; tilted poses use the transform's inverse.
     */
    public Vec3d local(Vec3d absolute, double px, double pz) {
        if (tilted()) {
            double[] at = transform(px, pz).inverse(absolute.field_72450_a, absolute.field_72448_b, absolute.field_72449_c);
            return new Vec3d(at[0], at[1], at[2]);
        }
        double c = Math.cos(Math.toRadians(yaw));
        double s = Math.sin(Math.toRadians(yaw));
        double lx = absolute.field_72450_a - x - px;
        double lz = absolute.field_72449_c - z - pz;
        return new Vec3d(px + c * lx + s * lz, absolute.field_72448_b - y, pz - s * lx + c * lz);
    }

    /**
     * Untilted case moves the box centre and sets half extents from |cos| and |sin| of yaw so the
     * turned box still fits. At yaw 90 a box 2 wide in x and 4 deep in z gets dx 2 and dz 1,
     * swapping its footprint; at yaw 45 a 2 by 2 box grows to about 1.414 each way. Tilted boxes
     * go to VehicleFlightMotion.bounds with the full transform.
     */
    public AxisAlignedBB world(AxisAlignedBB local, double px, double pz) {
        if (tilted()) return VehicleFlightMotion.bounds(local, transform(px, pz));
        Vec3d center = world(new Vec3d((local.field_72340_a + local.field_72336_d) / 2,
                (local.field_72338_b + local.field_72337_e) / 2, (local.field_72339_c + local.field_72334_f) / 2), px, pz);
        double c = Math.abs(Math.cos(Math.toRadians(yaw)));
        double s = Math.abs(Math.sin(Math.toRadians(yaw)));
        double dx = (c * (local.field_72336_d - local.field_72340_a) + s * (local.field_72334_f - local.field_72339_c)) / 2;
        double dy = (local.field_72337_e - local.field_72338_b) / 2;
        double dz = (s * (local.field_72336_d - local.field_72340_a) + c * (local.field_72334_f - local.field_72339_c)) / 2;
        return new AxisAlignedBB(center.field_72450_a - dx, center.field_72448_b - dy, center.field_72449_c - dz,
                center.field_72450_a + dx, center.field_72448_b + dy, center.field_72449_c + dz);
    }
}
