/*
 * Runs, one small step per call, the whole preparation of a parking solution for every arm with a
 * payload: capture each arm's source, list its candidate poses, build the coupler topology and
 * geometry, then drive the grid solver. The constructor snapshots the craft's structure, view,
 * coupler generation, and each arm's payload and motion revision. requireStable compares against
 * that snapshot at the start of every step and in each accessor, and throws
 * IllegalArgumentException on any difference. stage and index carry progress between calls, so
 * callers loop on step until it returns true, and only then read geometry and result.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.ArmParkingCandidates;
import com.evmevel.gear.ArmParkingSource;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.GridCouplerParking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Stable, bounded, stepwise search for a native parking layout of every arm on the vehicle.
 */
final class VehicleArmParkingSearch {
    private final EntityGroundVehicle craft;
    private final VehicleStructure source;
    private final VehicleWorld view;
    private final UUID generation;
    private final List<GearTileEntity> roots = new ArrayList<>();
    private final List<ArmPayload> payloads = new ArrayList<>();
    /**
     * Parallel to roots: each arm's motion revision at construction.
     */
    private final int[] revisions;
    /**
     * Candidate lists keyed by arm position and filled in sorted root order; that order becomes
     * the arm variable order in the geometry.
     */
    private final Map<BlockPos, ArmParkingCandidates.Result> domains = new LinkedHashMap<>();
    private final VehicleArmParkingCells.Displacement displacement;
    private final Map<BlockPos, ArmParkingSource> prepared = new LinkedHashMap<>();
    private final boolean currentOnly;
    private final boolean requireHold;
    private VehicleArmParkingGeometry geometry;
    private GridCouplerParking.Search search;
    private int index;
    /**
     * 0 prepares arms, 1 builds the geometry, 2 creates the solver, 3 steps it.
     */
    private int stage;
    private boolean done;

    VehicleArmParkingSearch(EntityGroundVehicle craft, VehicleArmParkingCells.Displacement displacement) {
        this(craft, displacement, false);
    }

    VehicleArmParkingSearch(EntityGroundVehicle craft, VehicleArmParkingCells.Displacement displacement, boolean currentOnly) {
        this(craft, displacement, currentOnly, true);
    }

    VehicleArmParkingSearch(EntityGroundVehicle craft, VehicleArmParkingCells.Displacement displacement,
            boolean currentOnly, boolean requireHold) {
        // Only a current-pose search may run without a transfer hold; the full search needs one.
        if (!requireHold && !currentOnly) throw new IllegalArgumentException("Curve search requires a vehicle transfer hold");
        if (craft == null || (requireHold && !craft.transferInProgress) || craft.structure == null || craft.view == null
                || craft.view.structure != craft.structure || craft.view.craft != craft
                || craft.view.parent != craft.field_70170_p) {
            throw new IllegalArgumentException("Arm parking search requires a stable vehicle source");
        }
        this.craft = craft;
        this.generation = craft.couplerAssociationGeneration();
        this.source = craft.structure;
        this.view = craft.view;
        this.displacement = Objects.requireNonNull(displacement);
        this.currentOnly = currentOnly;
        this.requireHold = requireHold;
        for (TileEntity tile : view.tiles.values()) {
            if (tile instanceof GearTileEntity) {
                GearTileEntity arm = (GearTileEntity)tile;
                // An arm in any of these recovery states aborts the search, even one without a
                // payload.
                if (arm.hasFailedArmSnapshot() || (arm.hasTaxiData() && !arm.isOperational())
                        || (arm.hasStoredSections() && arm.payload() == null)) {
                    throw new IllegalArgumentException("An arm payload needs recovery before parking");
                }
                if (arm.payload() != null) roots.add(arm);
            }
        }
        // Sorted by block position, so arm order, and with it domain and variable order, does not
        // depend on the tile map's order.
        roots.sort(Comparator.comparing(TileEntity::func_174877_v));
        if (roots.size() > VehicleArmParkingGeometry.MAX_ARMS) throw new IllegalArgumentException("Too many arms for a bounded parking search");
        // Bound the native cells, including still-stored sections, before any arm source is prepared.
        long payloadCells = 0;
        // ownedCells starts from the structure's own cells, then adds payload cells not yet
        // materialized and stored section cells; payloadCells counts all payload cells. Either one
        // passing 65536 aborts as soon as the running sum crosses it.
        long ownedCells = source.cells.size();
        for (GearTileEntity arm : roots) {
            payloadCells += arm.payload().blocks.cells.size();
            if (!arm.payload().materialized()) ownedCells += arm.payload().blocks.cells.size();
            ownedCells += arm.storedSectionCells().size();
            if (payloadCells > 65536 || ownedCells > 65536) {
                throw new IllegalArgumentException("Arm parking native cell budget exceeded before source preparation");
            }
        }
        revisions = new int[roots.size()];
        for (int i = 0; i < roots.size(); i++) {
            payloads.add(roots.get(i).payload());
            revisions[i] = roots.get(i).motionRevision();
        }
    }

    boolean step(int trials, long deadline) {
        requireStable();
        if (done) return true;
        if (stage == 0) {
            if (index < roots.size()) {
                GearTileEntity arm = roots.get(index);
                ArmParkingSource token = prepared.get(arm.func_174877_v());
                // Each arm takes two calls: the first captures its source, and the second lists
                // candidates from that captured source.
                if (token == null) {
                    prepared.put(arm.func_174877_v(), ArmParkingSource.capture(source, arm));
                    return false;
                }
                // currentOnly keeps only the arm's present pose; otherwise every supported pose is
                // enumerated.
                ArmParkingCandidates.Result result = currentOnly
                        ? ArmParkingCandidates.currentPrepared(token)
                        : ArmParkingCandidates.enumeratePrepared(token);
                if (result.status != ArmParkingCandidates.Status.COMPLETE || result.candidates.isEmpty()) {
                    throw new IllegalArgumentException(
                            currentOnly
                                    ? "An arm is not on a supported full-block pose; use Safe Park or align the arms first"
                                    : "An arm has no complete supported native parking poses; original craft preserved");
                }
                domains.put(arm.func_174877_v(), result);
                index++;
                return false;
            }
            // One more call only advances the stage. With three arms, calls one to six prepare
            // arms, call seven advances, call eight builds the geometry, call nine creates the
            // solver, and call ten first runs it.
            stage = 1;
            return false;
        }
        if (stage == 1) {
            // Heads are observed on the prepared payloads, so they match the captured sources the
            // candidates came from.
            Map<BlockPos, ArmPayload> payloads = new HashMap<>();
            for (Map.Entry<BlockPos, ArmParkingSource> entry : prepared.entrySet()) {
                payloads.put(entry.getKey(), entry.getValue().payload());
            }
            VehicleArmCouplers.Snapshot heads = VehicleArmCouplers.observe(source, view, payloads);
            VehicleCouplerTopology topology = VehicleCouplerTopology.forParking(source, view,
                    VehicleArmCouplerPairs.discoverForParking(heads));
            geometry = VehicleArmParkingGeometry.project(source, view, topology, domains, prepared);
            stage = 2;
            return false;
        }
        if (stage == 2) {
            VehicleArmParkingCells cells = new VehicleArmParkingCells(source, geometry, displacement);
            search = new GridCouplerParking.Search(geometry.problem(), cells::fits, 100000L);
            stage = 3;
            return false;
        }
        // Only this stage uses trials and deadline; earlier stages ignore them.
        GridCouplerParking.Status status = search.step(trials, deadline);
        if (status == GridCouplerParking.Status.PENDING) return false;
        // Any status other than PENDING or SOLVED ends the search with an exception, and done
        // stays false.
        if (status == GridCouplerParking.Status.LIMIT) {
            throw new IllegalArgumentException("Arm parking exceeded its bounded search; original craft preserved. Simplify the coupled layout and retry.");
        }
        if (status != GridCouplerParking.Status.SOLVED) {
            throw new IllegalArgumentException("No supported native arm layout satisfies every closed Coupler and block owner; original craft preserved");
        }
        done = true;
        return true;
    }

    VehicleArmParkingGeometry geometry() {
        // Both accessors refuse until the solver has reported SOLVED and recheck stability, so a
        // result is never read for a changed craft.
        if (!done) throw new IllegalStateException("Arm parking search is pending");
        requireStable();
        return geometry;
    }

    GridCouplerParking.Result result() {
        if (!done) throw new IllegalStateException("Arm parking search is pending");
        requireStable();
        return search.result();
    }

    void requireStable() {
        // Craft-level checks: same coupler generation, scope ready, not dead or ownership-blocked,
        // hold still active when required, and the same structure, view and world bindings as at
        // construction.
        if (!Objects.equals(generation, craft.couplerAssociationGeneration()) || !craft.couplerScopeReady()
                || craft.field_70128_L || craft.ownershipBlocked || (requireHold && !craft.transferInProgress)
                || craft.structure != source || craft.view != view
                || view.structure != source || view.craft != craft || view.parent != craft.field_70170_p) {
            throw new IllegalArgumentException("Vehicle changed during arm parking preparation");
        }
        for (int i = 0; i < roots.size(); i++) {
            GearTileEntity arm = roots.get(i);
            // Each arm must still be the tile at its position, with the same payload object and
            // motion revision.
            if (view.tiles.get(arm.func_174877_v()) != arm || arm.payload() != payloads.get(i)
                    || arm.motionRevision() != revisions[i]) {
                throw new IllegalArgumentException("Arm changed during parking preparation");
            }
            ArmParkingSource token = prepared.get(arm.func_174877_v());
            // Arms not yet captured have no token and skip this check.
            if (token != null && !token.stillOwned()) {
                throw new IllegalArgumentException("Prepared arm source changed during parking preparation");
            }
        }
    }
}
