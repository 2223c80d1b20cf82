/*
 * `step` is a resumable state machine that the caller invokes repeatedly until it returns true.
 * Stage 0 prepares one materialization plan per arm, one arm per call. Stage 1 appends the source
 * cells no plan removes, substituting updated root cells. Stage 2 appends each plan's payload
 * cells, then its restored section cells. Stage 3 shifts every entry so the minimum corner becomes
 * the origin and builds the result structure and seat map. `append` translates each cell by its
 * body's offset and enforces coordinate bounds, unique destinations, a span under 64 and a cap of
 * 32768 cells. `result` and `seatMap` throw until `step` has returned true.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.ArmParkingCandidates;
import com.evmevel.gear.ArmParkingMaterialization;
import com.evmevel.physics.GridCouplerParking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/** Translates one chosen pose into the exact native occupancy, building it in bounded slices. */
final class VehicleArmParkingComposition {
    private final VehicleStructure source;
    private final VehicleArmParkingGeometry geometry;
    private final GridCouplerParking.Result pose;
    /**
     * Pairs a cell with its translated destination before the final shift to the origin.
     */
    private static final class Entry {
        final VehicleStructure.Cell cell;
        final BlockPos translated;
        Entry(VehicleStructure.Cell c, BlockPos p) {
            cell = c;
            translated = p;
        }
    }
    /**
     * Plans are added in arm order, so stage 2 can fetch the matching arm by the same index.
     */
    private final List<ArmParkingMaterialization.Plan> patches = new ArrayList<>();
    /**
     * Source positions that plans take away; stage 1 skips them, and no position may be claimed
     * twice.
     */
    private final Set<BlockPos> removed = new HashSet<>();
    private final Set<BlockPos> destinations = new HashSet<>();
    /**
     * Updated root cells keyed by position; stage 1 puts them in place of the source cell there.
     */
    private final Map<BlockPos, VehicleStructure.Cell> roots = new HashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final List<VehicleStructure.Cell> output = new ArrayList<>();
    private final Set<BlockPos> sourceSeats;
    /**
     * Insertion order is kept so seatMap lists seats in the order they were met.
     */
    private final Map<BlockPos, BlockPos> translatedSeats = new LinkedHashMap<>();
    private Map<BlockPos, BlockPos> seatMap;
    /**
     * These cursors persist between step calls so work resumes where the last slice stopped.
     */
    private int stage;
    private int index;
    private int patchIndex;
    private int cellIndex;
    /**
     * Selects, for the current plan, whether cellIndex walks payload cells or restored section
     * cells.
     */
    private boolean restoring;
    private int minX = Integer.MAX_VALUE;
    /**
     * Fields initialize in declaration order, so minX already holds Integer.MAX_VALUE here and the
     * first append sets every bound.
     */
    private int minY = minX;
    private int minZ = minX;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = maxX;
    private int maxZ = maxX;
    private BlockPos seat;
    private VehicleStructure result;

    VehicleArmParkingComposition(
        VehicleStructure source,
        VehicleArmParkingGeometry geometry,
        GridCouplerParking.Result pose
    ) {
        // The pose must have one translation per section body and one option per arm, or the
        // choice no longer matches the geometry.
        if (source == null
            || geometry == null
            || pose == null
            || pose.bodies() != geometry.topology.sections.size()
            || pose.variables() != geometry.arms.size())
            throw new IllegalArgumentException("Chosen arm parking ownership changed");
        this.source = source;
        this.geometry = geometry;
        this.pose = pose;
        sourceSeats = new HashSet<>(source.passengerSeats());
    }

    /**
     * A budget below 1 throws, and a deadline of Long.MAX_VALUE disables the time check; once the
     * result exists, every later call returns true at once.
     */
    boolean step(int budget, long deadline) {
        if (budget < 1) throw new IllegalArgumentException("Composition slice budget");
        if (result != null) return true;
        if (stage == 0) {
            if (index < geometry.arms.size()) {
                VehicleArmParkingGeometry.Arm arm = geometry.arms.get(index);
                // The arm must still hold the same payload object seen when the geometry was
                // built, and any prepared state must still be owned.
                if (arm.owner.payload() != arm.originalPayload
                    || (arm.prepared != null && !arm.prepared.stillOwned()))
                    throw new IllegalArgumentException("Chosen arm owner changed");
                ArmParkingCandidates.Candidate selected =
                    arm.options.candidates.get(pose.option(index++));
                ArmParkingMaterialization.Plan patch = arm.prepared == null
                    ? ArmParkingMaterialization.prepare(source, arm.owner, selected)
                    : ArmParkingMaterialization.prepare(arm.prepared, selected);
                if (roots.put(patch.updatedRootCell.pos, patch.updatedRootCell) != null)
                    throw new IllegalArgumentException("Duplicate chosen arm root");
                for (BlockPos p : patch.removedSourcePositions)
                    if (!removed.add(p))
                        throw new IllegalArgumentException("Two arms claim one removed source cell");
                patches.add(patch);
                return false;
            }
            // No plan may remove a position where another plan places an updated root.
            for (BlockPos p : roots.keySet())
                if (removed.contains(p))
                    throw new IllegalArgumentException("A payload claims another arm controller");
            // Switching stages uses up a whole call, so each call does only one kind of work.
            stage = 1;
            index = 0;
            return false;
        }
        int used = 0;
        if (stage == 1) {
            // Each source cell uses one budget unit whether it is appended or skipped; the
            // deadline is checked after a cell, so at least one cell is processed per call.
            while (index < source.cells.size() && used++ < budget) {
                VehicleStructure.Cell original = source.cells.get(index++);
                if (!removed.contains(original.pos)) {
                    Integer body = geometry.topology.section.get(original.pos);
                    if (body == null) throw new IllegalArgumentException("Native parking body disappeared");
                    VehicleStructure.Cell cell = roots.getOrDefault(original.pos, original);
                    BlockPos p = append(cell, body);
                    // Seats are tracked by source position and mapped to their translated spot.
                    if (original.pos.equals(source.seat)) seat = p;
                    if (sourceSeats.contains(original.pos)) translatedSeats.put(original.pos, p);
                }
                // Yield once the slice deadline has passed.
                if (expired(deadline)) return false;
            }
            if (index < source.cells.size()) return false;
            stage = 2;
            return false;
        }
        if (stage == 2) {
            // Each iteration either appends one cell or moves to the next list or plan, and each
            // counts against the budget.
            while (patchIndex < patches.size() && used++ < budget) {
                ArmParkingMaterialization.Plan patch = patches.get(patchIndex);
                VehicleArmParkingGeometry.Arm arm = geometry.arms.get(patchIndex);
                List<VehicleStructure.Cell> cells =
                    restoring ? patch.restoredSectionCells : patch.payloadCells;
                if (cellIndex < cells.size()) {
                    int originalIndex = cellIndex;
                    VehicleStructure.Cell cell = cells.get(cellIndex++);
                    BlockPos p = append(cell, arm.body);
                    // Seats held in a materialized payload follow their cell; the source position
                    // is recomputed from the payload index.
                    if (!restoring && arm.payload.materialized()) {
                        BlockPos original = arm.payload.placedCellPosition(arm.owner, originalIndex);
                        if (original.equals(source.seat)) seat = p;
                        if (sourceSeats.contains(original)) translatedSeats.put(original, p);
                    }
                } else if (!restoring) {
                    restoring = true;
                    cellIndex = 0;
                } else {
                    ++patchIndex;
                    restoring = false;
                    cellIndex = 0;
                }
                if (expired(deadline)) return false;
            }
            if (patchIndex < patches.size()) return false;
            // A non-display layout must still contain the pilot seat, and any layout must have at
            // least one cell.
            if (entries.isEmpty() || (!source.displayOnly && seat == null))
                throw new IllegalArgumentException("Chosen arm layout lost the Pilot Seat");
            stage = 3;
            index = 0;
            return false;
        }
        while (index < entries.size() && used++ < budget) {
            Entry e = entries.get(index++);
            BlockPos p = e.translated.func_177982_a(-minX, -minY, -minZ);
            BlockPos delta = p.func_177973_b(e.cell.pos);
            // When the shift leaves a cell where it was, the original cell object is reused
            // without rewriting its tile data.
            if (delta.equals(BlockPos.field_177992_a)) output.add(e.cell);
            else {
                NBTTagCompound data = e.cell.tileData();
                output.add(
                    new VehicleStructure.Cell(
                        p,
                        e.cell.state,
                        data == null ? null : VehicleTileData.translated(data, delta)
                    )
                );
            }
            if (expired(deadline)) return false;
        }
        if (index < entries.size()) return false;
        // The seat is shifted by the same minimum corner as every entry; the check in stage 2
        // ensures it is non-null here for non-display layouts.
        VehicleStructure prepared = source.displayOnly
            ? VehicleStructure.display(output)
            : new VehicleStructure(
                output,
                seat.func_177982_a(-minX, -minY, -minZ),
                source.facing,
                source.gearCount
            );
        Map<BlockPos, BlockPos> normalized = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockPos> entry : translatedSeats.entrySet())
            normalized.put(
                entry.getKey(),
                entry.getValue().func_177982_a(-minX, -minY, -minZ)
            );
        // Keys are source seat positions, so a smaller map means some seat's cell was never
        // appended, and that throws.
        if (normalized.size() != sourceSeats.size())
            throw new IllegalArgumentException("Chosen arm layout lost a passenger seat");
        seatMap = Collections.unmodifiableMap(normalized);
        result = prepared;
        return true;
    }

    private BlockPos append(VehicleStructure.Cell cell, int body) {
        // The 32768 cap is checked before adding, so at most 32768 entries exist.
        if (entries.size() >= 32768)
            throw new IllegalArgumentException("Chosen arm layout exceeds native block capacity");
        // addExact throws ArithmeticException on long overflow, and the bound check below keeps
        // the int cast exact.
        long x = Math.addExact(cell.pos.func_177958_n(), pose.translation(body, 0));
        long y = Math.addExact(cell.pos.func_177956_o(), pose.translation(body, 1));
        long z = Math.addExact(cell.pos.func_177952_p(), pose.translation(body, 2));
        if (x < -1_000_000_000 || x > 1_000_000_000 || y < -1_000_000_000 || y > 1_000_000_000
            || z < -1_000_000_000 || z > 1_000_000_000)
            throw new IllegalArgumentException("Chosen arm coordinates exceed native bounds");
        BlockPos p = new BlockPos((int) x, (int) y, (int) z);
        // Two cells with one destination would overlap in the built structure, so this throws.
        if (!destinations.add(p))
            throw new IllegalArgumentException("Chosen arm layout has duplicate native owners");
        minX = Math.min(minX, p.func_177958_n());
        minY = Math.min(minY, p.func_177956_o());
        minZ = Math.min(minZ, p.func_177952_p());
        maxX = Math.max(maxX, p.func_177958_n());
        maxY = Math.max(maxY, p.func_177956_o());
        maxZ = Math.max(maxZ, p.func_177952_p());
        // The long casts keep the subtraction from overflowing; a span from 0 to 64 throws, and 0
        // to 63 is accepted.
        if ((long) maxX - minX >= 64L
            || (long) maxY - minY >= 64L
            || (long) maxZ - minZ >= 64L)
            throw new IllegalArgumentException("Chosen arm layout exceeds native dimensions");
        entries.add(new Entry(cell, p));
        return p;
    }

    VehicleStructure result() {
        if (result == null) throw new IllegalStateException("Chosen arm composition is pending");
        return result;
    }

    Map<BlockPos, BlockPos> seatMap() {
        if (seatMap == null) throw new IllegalStateException("Chosen seat mapping is pending");
        return seatMap;
    }

    private static boolean expired(long deadline) {
        // Comparing by subtraction keeps the test correct when the nanoTime values wrap around.
        return deadline != Long.MAX_VALUE && System.nanoTime() - deadline >= 0L;
    }
}
