/*
 * Tracks how far each ground vehicle has travelled along its own front axis, so the client can
 * spin and steer wheel models. Each call compares the current visual pose with the one stored for
 * that vehicle and adds the signed, yaw-rotated horizontal displacement to a running total. State
 * lives in a WeakHashMap keyed by vehicle, so entries for unreferenced vehicles can be dropped.
 * The rest of the file are pure helpers: steering angles, roll degrees from a distance, and a
 * facing alignment sign.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePose;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/** Pose-derived odometry for client-only wheel visuals. */
public final class VehicleWheelMotion {
    private static final class Motion {
        VehiclePose previous;
        double distance;
    }

    /**
     * Weak keys let an entry be dropped once its vehicle is no longer strongly referenced
     * elsewhere.
     */
    private static final Map<EntityGroundVehicle, Motion> motions =
            new WeakHashMap<EntityGroundVehicle, Motion>();

    public static double sample(EntityGroundVehicle craft, float partial) {
        return samplePose(craft, craft.visualPose(partial));
    }

    static double samplePose(EntityGroundVehicle craft, VehiclePose pose) {
        Motion motion = motions.computeIfAbsent(craft, k -> new Motion());
        // The first sample for a vehicle only stores the pose. While hovering, movement is
        // ignored, but the pose is still stored at the end.
        if (motion.previous != null && !craft.hover) {
            double dx = pose.x - motion.previous.x;
            double dz = pose.z - motion.previous.z;
            // A horizontal jump of 2 blocks or more (squared length 4) is treated as a teleport or
            // reset and adds no distance.
            if (dx * dx + dz * dz < 4.0D) {
                EnumFacing front = craft.structure.facing;
                double angle = Math.toRadians(pose.yaw), c = Math.cos(angle), s = Math.sin(angle);
                // The displacement is projected onto the vehicle's front facing components (a, b)
                // rotated by yaw. For example, with (a, b) = (1, 0) and yaw 0, only dx counts.
                motion.distance += dx * (front.func_82601_c() * c - front.func_82599_e() * s)
                        + dz * (front.func_82601_c() * s + front.func_82599_e() * c);
            }
        }
        motion.previous = pose;
        return motion.distance;
    }

    public static double sample(EntityGroundVehicle craft, BlockPos pos, float partial) {
        return craft.structure.isActive(pos) ? sample(craft, partial) : 0.0D;
    }

    public static float steer(EntityGroundVehicle craft, BlockPos pos) {
        // Wheels outside the active structure, and wheels on any articulated body other than 0, do
        // not steer.
        if (!craft.structure.isActive(pos) || craft.articulation.active() &&
                craft.articulation.bodyAt(pos) != 0) return 0.0F;
        // Taxi wheel roles apply only when there is no articulation. A role multiplies the base
        // angle, so a negative role steers the opposite way.
        Integer role = craft.articulation.active() ? null : craft.taxiWheelRole(pos);
        return role == null ? steer(craft) : role.intValue() * steer(craft);
    }

    /**
     * Converts distance to degrees: -distance*alignment/radius in radians. For example, distance
     * 0.5π, radius 0.5 and alignment 1 give -180. The Java % keeps the sign, so results lie in
     * (-360, 360).
     */
    public static float roll(double distance, double radius, double alignment) {
        return (float) (-distance * alignment / radius * 180.0D / Math.PI % 360.0D);
    }

    public static float steer(EntityGroundVehicle craft) {
        // Steering input is clamped to [-1, 1] before scaling; for example, steering 2 with a taxi
        // angle of 30 gives -30.
        return craft.hover ? 0.0F : -craft.taxiWheelAngle() *
                Math.max(-1.0F, Math.min(1.0F, craft.steering));
    }

    /**
     * Dot product of the two facings' horizontal components: 1 when they agree, -1 when they are
     * opposed, and 0 when they are perpendicular.
     */
    public static int alignment(EnumFacing front, EnumFacing tangent) {
        return front.func_82601_c() * tangent.func_82601_c() + front.func_82599_e() * tangent.func_82599_e();
    }

    static void clear() { motions.clear(); }

    private VehicleWheelMotion() {}
}
