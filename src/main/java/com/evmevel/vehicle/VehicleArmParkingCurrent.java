/*
 * Builds and caches, per craft, a parking layout that keeps every arm at its current full-block
 * pose. A current-only search finds the pose, and a composition turns it into a structure and seat
 * map. Each section's carrier and translation are kept for later checks. get reuses the craft's
 * cached instance while its search still passes requireStable, otherwise rebuilds it, and on every
 * call re-checks each section's translation with the craft's articulation. plan derives a rotation
 * plan from the cached structure and seats, memoized by rotation and exact position.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.ArmParkingMaterialization;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.GridCouplerParking;

import java.util.Map;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Cached native parking layout built from each arm's current full-block pose on the materialized Craft.
 */
final class VehicleArmParkingCurrent {
    final VehicleStructure structure;
    final Map<BlockPos, BlockPos> seats;
    private final VehicleArmParkingSearch search;
    /**
     * Memo for plan: the last validated plan plus the rotation and position bit patterns it was
     * built for; cardinal stays null until the first successful plan.
     */
    private VehicleRotation.Plan cardinal;
    private int turns;
    private long x;
    private long y;
    private long z;
    /**
     * Indexed by section: one carrier cell and that section's x, y, z translation from the solved
     * pose, re-checked on each get.
     */
    private final BlockPos[] carriers;
    private final long[][] translations;

    private VehicleArmParkingCurrent(EntityGroundVehicle craft) {
        // A current-only search without a transfer hold, the only mode the search constructor
        // accepts without one.
        search = new VehicleArmParkingSearch(craft, ArmParkingMaterialization::mayDisplace, true, false);
        // One slice budget is shared by the search and the composition.
        int slices = 0;
        // Each step runs at most 256 solver trials with no deadline; the preparation stages also
        // take one slice per call, so the 1024 cap counts them too.
        while (!search.step(256, Long.MAX_VALUE)) {
            if (++slices > 1024) throw new IllegalArgumentException("Current arm parking preparation exceeded its bound");
        }
        VehicleArmParkingGeometry geometry = search.geometry();
        GridCouplerParking.Result pose = search.result();
        carriers = new BlockPos[geometry.topology.sections.size()];
        translations = new long[carriers.length][3];
        for (int body = 0; body < carriers.length; body++) {
            // The first cell in the section's iteration order stands in for the whole section.
            carriers[body] = geometry.topology.sections.get(body).iterator().next();
            for (int axis = 0; axis < 3; axis++) translations[body][axis] = pose.translation(body, axis);
        }
        VehicleArmParkingComposition composition =
                new VehicleArmParkingComposition(craft.structure, geometry, pose);
        while (!composition.step(256, Long.MAX_VALUE)) {
            // The counter continues from the search, so if the search used 300 slices the
            // composition may take 1748 more before failing.
            if (++slices > 2048) throw new IllegalArgumentException("Current arm parking composition exceeded its bound");
        }
        // Rechecked after composing so that a craft that changed meanwhile makes the constructor
        // throw and nothing is cached.
        search.requireStable();
        structure = composition.result();
        seats = composition.seatMap();
    }

    VehicleRotation.Plan plan(EntityGroundVehicle craft, int rotation) {
        // Raw bit patterns make the key exact: any change, even 0.0 to -0.0, forces a rebuild.
        long px = Double.doubleToLongBits(craft.field_70165_t);
        long py = Double.doubleToLongBits(craft.field_70163_u);
        long pz = Double.doubleToLongBits(craft.field_70161_v);
        // Rebuild and validate the rotation plan only when the rotation or the exact position changed.
        if (cardinal == null || turns != rotation || x != px || y != py || z != pz) {
            VehicleRotation.Plan prepared = VehicleRotation.safePlan(craft, rotation, structure, seats);
            VehicleRotation.validate(prepared.structure,
                    new VehicleWorld(craft.field_70170_p, prepared.structure, craft.currentCouplerScope()));
            // The memo is written only after validate returns, so a failed validation keeps the
            // previous plan and key and the next call retries.
            cardinal = prepared;
            turns = rotation;
            x = px;
            y = py;
            z = pz;
        }
        return cardinal;
    }

    static boolean hasPayload(EntityGroundVehicle craft) {
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof GearTileEntity && ((GearTileEntity)tile).payload() != null) return true;
        }
        return false;
    }

    static VehicleArmParkingCurrent get(EntityGroundVehicle craft) {
        VehicleArmParkingCurrent cached = craft.armParkingPreview;
        if (cached != null) {
            try {
                // requireStable reports a changed craft by throwing IllegalArgumentException; the
                // stale preview is dropped and rebuilt below.
                cached.search.requireStable();
            } catch (IllegalArgumentException changed) {
                craft.armParkingPreview = null;
                cached = null;
            }
        }
        if (cached == null) {
            // If the constructor throws, the field is never set and the craft keeps no preview.
            cached = new VehicleArmParkingCurrent(craft);
            craft.armParkingPreview = cached;
        }
        // Runs for cached and fresh instances alike, so articulation changes since caching are
        // still caught.
        for (int body = 0; body < cached.carriers.length; body++) {
            craft.articulation.requireArmBodyParkable(cached.carriers[body], cached.translations[body][0],
                    cached.translations[body][1], cached.translations[body][2]);
        }
        return cached;
    }
}
