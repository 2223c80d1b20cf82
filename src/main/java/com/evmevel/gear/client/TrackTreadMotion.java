/*
 * Accumulates, for rendering, how far each track block's tread has moved on each vehicle. sample
 * resolves the vehicle's interpolated pose and hands it to samplePose. samplePose compares that
 * pose with the one stored for the same vehicle and block on the previous call and adds the
 * block's movement along its facing. The running totals live in a static map that clear empties.
 */
package com.evmevel.gear.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePose;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;

/** Client-render memory of tread travel per vehicle and track block. */
public final class TrackTreadMotion {
    private static final class Motion {
        VehiclePose previous;
        double distance;
    }

    /**
     * Weakly keyed by vehicle, so an entry can vanish once nothing else references the vehicle;
     * inner keys are track positions after func_185334_h.
     */
    private static final Map<EntityGroundVehicle, Map<BlockPos, Motion>> MOTION = new WeakHashMap<>();

    public static double sample(EntityGroundVehicle craft, BlockPos track, EnumFacing facing, float partial) {
        return samplePose(craft, track, facing, craft.visualPose(partial));
    }

    static double samplePose(EntityGroundVehicle craft, BlockPos track, EnumFacing facing, VehiclePose pose) {
        // Inactive blocks return 0 and keep their stored pose, so travel resumes from the last
        // active sample.
        if (!craft.structure.isActive(track)) return 0;
        Motion motion = MOTION.computeIfAbsent(craft, k -> new HashMap<>()).computeIfAbsent(track.func_185334_h(), k -> new Motion());
        if (motion.previous != null && !craft.hover) {
            double dx = pose.x - motion.previous.x, dz = pose.z - motion.previous.z;
            // Large jumps in position or yaw are not counted as tread travel.
            if (dx * dx + dz * dz < 4 && Math.abs(MathHelper.func_76142_g(pose.yaw - motion.previous.yaw)) < 45) {
                Vec3d point = new Vec3d(track).func_72441_c(0.5, 0, 0.5);
                Vec3d before = motion.previous.world(point, craft.structure.bounds.field_72336_d / 2.0, craft.structure.bounds.field_72334_f / 2.0);
                Vec3d after = pose.world(point, craft.structure.bounds.field_72336_d / 2.0, craft.structure.bounds.field_72334_f / 2.0);
                double yaw = Math.toRadians(pose.yaw + TrackSteering.angle(craft, track));
                double c = Math.cos(yaw), s = Math.sin(yaw);
                // Projects the block centre's displacement onto the facing turned by hull yaw plus
                // steering angle; at a total angle of 0 this is the x change times func_82601_c
                // plus the z change times func_82599_e.
                motion.distance += (after.field_72450_a - before.field_72450_a) * (facing.func_82601_c() * c - facing.func_82599_e() * s)
                        + (after.field_72449_c - before.field_72449_c) * (facing.func_82601_c() * s + facing.func_82599_e() * c);
            }
        }
        // Saved even after a skipped step, so only that one interval goes uncounted.
        motion.previous = pose;
        return motion.distance;
    }

    static void clear() { MOTION.clear(); }
    private TrackTreadMotion() {}
}
