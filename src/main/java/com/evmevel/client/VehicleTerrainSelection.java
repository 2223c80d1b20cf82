/*
 * Rebuilds the crosshair pick when the incoming result is a miss or a hit on a ground vehicle. It
 * keeps whichever is closest along the segment from `from` to `to`: the nearest block, a cell of a
 * nearby ground vehicle, or any other collidable entity. A block result it produces is remembered
 * in one static field, so passing that same object back returns it untouched and `restored` can
 * recognise it by identity.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleSelection;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

final class VehicleTerrainSelection {
    private static RayTraceResult restoredBlock;

    static boolean restored(RayTraceResult selected) {
        return selected == restoredBlock;
    }

    static RayTraceResult restore(Minecraft mc, net.minecraft.entity.Entity camera,
            Vec3d from, Vec3d to, RayTraceResult vanilla) {
        // Returning at once for the remembered object stops a second pass from reworking its own
        // output; any other input clears the memory first.
        if (vanilla == restoredBlock) return vanilla;
        restoredBlock = null;
        // Block hits and hits on ordinary entities are left alone and returned unchanged at the
        // end; only misses and vehicle hits are re-picked.
        if (vanilla != null && vanilla.field_72313_a != RayTraceResult.Type.BLOCK
                && (vanilla.field_72313_a != RayTraceResult.Type.ENTITY
                || vanilla.field_72308_g instanceof EntityGroundVehicle)) {
            AxisAlignedBB ray = new AxisAlignedBB(from.field_72450_a, from.field_72448_b, from.field_72449_c,
                    to.field_72450_a, to.field_72448_b, to.field_72449_c).func_186662_g(0.001D);

            List<EntityGroundVehicle> crafts = VehicleLookup.near(mc.field_71441_e, ray);
            if (crafts.isEmpty()) return vanilla;

            RayTraceResult nearest = mc.field_71441_e.func_147447_a(from, to, false, false, true);
            // Distances here are squared, as the reach check compares against reach times reach.
            // The starting bound is the nearest block hit, or `to` if nothing blocks, and each
            // vehicle or entity hit must beat the current bound to replace it.
            double distance = nearest != null && nearest.field_72313_a == RayTraceResult.Type.BLOCK
                    ? from.func_72436_e(nearest.field_72307_f) : from.func_72436_e(to);
            for (EntityGroundVehicle craft : crafts) {
                if (!craft.func_174813_aQ().func_72318_a(from)
                        && craft.func_174813_aQ().func_72327_a(from, to) == null) continue;
                // The player's seat is passed only when the player rides this craft and is not
                // walking in its cabin, otherwise null. Each accepted hit lowers `distance`, so a
                // later craft must be closer still.
                VehicleSelection.Hit hit = VehicleSelection.trace(craft, from, to, distance,
                        mc.field_71439_g.func_184187_bx() == craft && !craft.walkingInCabin(mc.field_71439_g)
                        ? craft.seatForPassenger(mc.field_71439_g) : null);
                if (hit != null) {
                    distance = hit.distanceSq;
                    nearest = new RayTraceResult(craft, craft.toWorld(hit.local.field_72307_f, hit.cell.pos));
                }
            }

            // Vehicles were already traced cell by cell, and the camera's own mount is skipped so
            // it cannot be picked.
            for (net.minecraft.entity.Entity entity : mc.field_71441_e.func_175674_a(
                    camera, ray.func_186662_g(1.0D), candidate -> candidate.func_70067_L())) {
                if (entity instanceof EntityGroundVehicle
                        || entity == camera.func_184187_bx()) continue;
                AxisAlignedBB aabb = entity.func_174813_aQ()
                        .func_186662_g((double) entity.func_70111_Y());
                RayTraceResult hit = aabb.func_72327_a(from, to);
                // A start inside the box counts as a hit at the start itself, at distance zero.
                Vec3d point = aabb.func_72318_a(from) ? from
                        : hit == null ? null : hit.field_72307_f;
                if (point != null && from.func_72436_e(point) < distance) {
                    distance = from.func_72436_e(point);
                    nearest = new RayTraceResult(entity, point);
                }
            }

            // Entity hits beyond reach become a MISS at the same point; with reach 3 the squared
            // limit is 9.
            if (nearest != null && nearest.field_72313_a == RayTraceResult.Type.ENTITY) {
                double reach = mc.field_71442_b.func_78749_i() ? 6.0D : 3.0D;
                if (distance > reach * reach) {
                    nearest = new RayTraceResult(RayTraceResult.Type.MISS,
                            nearest.field_72307_f, null, new BlockPos(nearest.field_72307_f));
                }
            }
            mc.field_147125_j = nearest != null && (nearest.field_72308_g instanceof EntityLivingBase
                    || nearest.field_72308_g instanceof EntityItemFrame)
                    ? nearest.field_72308_g : null;
            // Only block results are remembered; entity and miss results leave the memory null.
            if (nearest != null && nearest.field_72313_a == RayTraceResult.Type.BLOCK) restoredBlock = nearest;
            return nearest;
        }
        return vanilla;
    }

    private VehicleTerrainSelection() {
    }
}
