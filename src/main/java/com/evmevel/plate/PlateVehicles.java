/*
 * Samples the entities standing on pressure plates that ride on a ground vehicle, once per server
 * tick. Plate positions come from a per-vehicle cache keyed weakly by the vehicle. The cache is
 * rebuilt when the vehicle's view object or its tileRevision changes. Each plate whose tile says a
 * sample is due gets a broad-phase world query through the vehicle pose, then a narrow test in the
 * vehicle's local frame. The resulting measurement goes to craft.signals.pressurePlate.
 */
package com.evmevel.plate;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/** Pressure plates carried on a ground vehicle sample the entities touching them. */
public final class PlateVehicles {
    private PlateVehicles() {}

    /** Cached plate positions per vehicle, rebuilt when the view or its tile revision changes. */
    private static final Map<EntityGroundVehicle, Plates> CACHE = new WeakHashMap<EntityGroundVehicle, Plates>();

    /**
     * Holds the view only weakly, so the cache does not keep a replaced view alive; the revision
     * is captured at build time for the staleness check.
     */
    private static final class Plates {
        final WeakReference<VehicleWorld> world;
        final int revision;
        final List<BlockPos> positions = new ArrayList<BlockPos>();

        Plates(VehicleWorld view) {
            world = new WeakReference<VehicleWorld>(view);
            revision = view.tileRevision;
            for (TileEntity tile : view.tiles.values()) {
                if (tile instanceof PlateTile) {
                    positions.add(tile.func_174877_v());
                }
            }
        }
    }

    public static void tick(EntityGroundVehicle craft) {
        tick(craft, craft.field_70170_p.func_82737_E());
    }

    public static void tick(EntityGroundVehicle craft, long sensingTick) {
        // Nothing is sampled or signalled in any of these states.
        if (craft.field_70170_p.field_72995_K || craft.view == null || craft.ownershipBlocked || craft.transferInProgress) {
            return;
        }
        VehiclePose pose = new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z);
        // Half of the structure bounds' field_72336_d and field_72334_f values, passed with every
        // conversion to pose.world and pose.local.
        double px = craft.structure.bounds.field_72336_d / 2.0;
        double pz = craft.structure.bounds.field_72334_f / 2.0;
        Plates plates = CACHE.get(craft);
        // A cleared weak reference also fails the identity test, which forces a rebuild.
        if (plates == null || plates.world.get() != craft.view || plates.revision != craft.view.tileRevision) {
            plates = new Plates(craft.view);
            CACHE.put(craft, plates);
        }
        for (BlockPos pos : plates.positions) {
            // Cached positions can outlive their tiles, so each one is looked up again and skipped
            // unless it is still a PlateTile.
            TileEntity raw = craft.view.func_175625_s(pos);
            if (!(raw instanceof PlateTile)) {
                continue;
            }
            PlateTile tile = (PlateTile) raw;
            if (!tile.carriedSampleDue(sensingTick)) {
                continue;
            }
            // The footprint is inset by 0.125 on each horizontal side and is 0.25 tall, so its
            // half-width about the block centre is 0.375.
            AxisAlignedBB local = new AxisAlignedBB(pos.func_177958_n() + 0.125, pos.func_177956_o(), pos.func_177952_p() + 0.125,
                pos.func_177958_n() + 0.875, pos.func_177956_o() + 0.25, pos.func_177952_p() + 0.875);
            // The world-space probe is only a broad phase; the local-frame test below checks
            // the rotated body extents against the plate footprint.
            List<Entity> sensed = new ArrayList<Entity>();
            for (Entity entity : craft.field_70170_p.func_72839_b(craft, pose.world(local, px, pz))) {
                AxisAlignedBB body = entity.func_174813_aQ();
                Vec3d center = pose.local(new Vec3d((body.field_72340_a + body.field_72336_d) / 2.0,
                    (body.field_72338_b + body.field_72337_e) / 2.0, (body.field_72339_c + body.field_72334_f) / 2.0), px, pz);
                // The entity's world box, seen in the yawed frame, has a half-extent of c*hx +
                // s*hz on local x. For a 0.6-wide body at yaw 0 it counts as touching when the
                // centre offset is at most 0.375 + 0.3 = 0.675. At yaw 90, local x uses hz
                // instead.
                double angle = Math.toRadians(pose.yaw);
                double c = Math.abs(Math.cos(angle));
                double s = Math.abs(Math.sin(angle));
                double hx = (body.field_72336_d - body.field_72340_a) / 2.0;
                double hz = (body.field_72334_f - body.field_72339_c) / 2.0;
                if (!(Math.abs(center.field_72450_a - (pos.func_177958_n() + 0.5)) > 0.375 + c * hx + s * hz)
                    && !(Math.abs(center.field_72449_c - (pos.func_177952_p() + 0.5)) > 0.375 + s * hx + c * hz)) {
                    sensed.add(entity);
                }
            }
            // A due plate is measured and signalled even when sensed is empty.
            craft.signals.pressurePlate(tile, tile.carriedMeasurement(PlateTile.measure(tile.sensitivity(), sensed), sensingTick));
        }
    }
}
