/*
 * Indexes the seats of a carried hull both by root position and by every cell they occupy, and
 * reads, rewrites and queries rider-to-seat assignments kept in vehicle data. build turns block
 * states and settings into immutable lookup maps while adding seat collision boxes to the caller's
 * map. The assignment tag maps each rider's UUID string to a seat position packed with
 * BlockPos.asLong; readAssignments validates or migrates it, writeAssignments re-bases it onto a
 * hull, and available tests whether a seat is free.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NativeVehicleSeats {
    static final String ASSIGNMENTS = "SeatAssignments";
    /**
     * An index with no seats, whose lookups return null.
     */
    static final NativeVehicleSeats EMPTY = new NativeVehicleSeats(Map.of(), Map.of());

    private final Map<BlockPos, Seat> roots;
    private final Map<BlockPos, Seat> clickTargets;

    /**
     * cells are every position the seat occupies, cushion is the seat's cushion point placed
     * relative to the root, and facing comes from the root block's FACING property.
     */
    record Seat(BlockPos root, boolean pilot, Set<BlockPos> cells, Vec3 cushion, Direction facing) {}

    private NativeVehicleSeats(Map<BlockPos, Seat> roots, Map<BlockPos, Seat> clickTargets) {
        this.roots = roots;
        this.clickTargets = clickTargets;
    }

    Seat at(BlockPos root) {
        return roots.get(root);
    }

    Seat clicked(BlockPos cell) {
        return clickTargets.get(cell);
    }

    static NativeVehicleSeats build(
            Map<BlockPos, BlockState> states, Map<BlockPos, CompoundTag> settings,
            Map<BlockPos, List<AABB>> collision, Set<BlockPos> driven) {
        var roots = new HashMap<BlockPos, Seat>();
        var clicked = new HashMap<BlockPos, Seat>();
        for (var entry : states.entrySet()) {
            BlockPos root = entry.getKey();
            BlockState state = entry.getValue();
            if (!NativeCarriedSeat.root(state)) {
                continue;
            }
            var raw = settings.get(root);
            // Where two seats claim the same cell, whichever is processed later replaces the
            // earlier one in clicked.
            var occupied = Set.copyOf(NativeCarriedSeat.cells(root, state, raw));
            // The cushion is shifted by the root minus half a block horizontally; a cushion of
            // (0.5, 0.4, 0.5) at root (10, 64, -3) gives (10.0, 64.4, -3.0).
            var cushion = NativeCarriedSeat.cushion(state, raw)
                    .add(root.getX() - 0.5, root.getY(), root.getZ() - 0.5);
            // A seat is the pilot seat only when its root is in driven and its state is a pilot
            // seat.
            var seat = new Seat(root, driven.contains(root) && NativeCarriedSeat.pilot(state),
                    occupied, cushion, state.getValue(NativeSeatBlock.FACING));
            roots.put(root, seat);
            for (var at : occupied) {
                clicked.put(at, seat);
                var member = states.get(at);
                // Cells without a supported seat state still act as click targets but get no
                // collision box; boxes are computed with the root's settings.
                if (!NativeCarriedSeat.supports(member)) {
                    continue;
                }
                var box = NativeCarriedSeat.collision(member, raw);
                if (box != null) {
                    collision.put(at, box);
                }
            }
        }
        return new NativeVehicleSeats(Map.copyOf(roots), Map.copyOf(clicked));
    }

    static CompoundTag readAssignments(CompoundTag data, BlockPos reference, Set<BlockPos> roots) {
        // The legacy pilot is mapped to the reference position without checking roots, and data
        // with no legacy id yields an empty tag, meaning no riders.
        if (!data.contains(ASSIGNMENTS)) {
            // Older data only stored the pilot, seated at the reference seat
            var migrated = new CompoundTag();
            if (data.hasUUID("PilotAssignment")) {
                migrated.putLong(data.getUUID("PilotAssignment").toString(), reference.asLong());
            }
            return migrated;
        }
        // More riders than seat roots cannot fit, so that is rejected before any entry is read.
        if (!(data.get(ASSIGNMENTS) instanceof CompoundTag assignments)
                || assignments.size() > roots.size()) {
            throw new IllegalArgumentException("Invalid vehicle seat assignments");
        }
        var occupied = new HashSet<BlockPos>();
        for (String rider : assignments.getAllKeys()) {
            // The round-trip compare rejects UUID text that parses but is not in canonical
            // lower-case form, and tag type 4 is the NBT long type holding the packed seat.
            if (!UUID.fromString(rider).toString().equals(rider) || !assignments.contains(rider, 4)) {
                throw new IllegalArgumentException("Invalid vehicle seat rider");
            }
            var seat = BlockPos.of(assignments.getLong(rider));
            // Each seat must be a known root and hold at most one rider.
            if (!roots.contains(seat) || !occupied.add(seat)) {
                throw new IllegalArgumentException("Invalid or duplicate occupied vehicle seat");
            }
        }
        // A copy is returned so later changes to it do not alter the tag inside data.
        return assignments.copy();
    }

    static void writeAssignments(
            CompoundTag data, CompoundTag assignments, NativeTransferSnapshot hull, BlockPos offset) {
        var roots = new HashSet<BlockPos>();
        for (var cell : hull.cells()) {
            if (NativeCarriedSeat.root(cell.state)) {
                roots.add(cell.pos);
            }
        }
        var translated = new CompoundTag();
        for (String rider : assignments.getAllKeys()) {
            // Subtracting offset moves each seat into the hull's frame, so (12, 64, 5) minus (10,
            // 64, 0) gives (2, 0, 5); riders whose seat lands off a seat root are dropped.
            var local = BlockPos.of(assignments.getLong(rider)).subtract(offset);
            if (roots.contains(local)) {
                translated.putLong(rider, local.asLong());
            }
        }
        // An empty result removes the assignments key instead of storing an empty tag, and with
        // the legacy key also gone, readAssignments next returns an empty tag.
        data.remove("PilotAssignment");
        if (translated.isEmpty()) {
            data.remove(ASSIGNMENTS);
        } else {
            data.put(ASSIGNMENTS, translated);
        }
    }

    /**
     * A seat is free unless another rider holds it, so the rider's own current seat counts as
     * free; the check scans every assignment.
     */
    static boolean available(CompoundTag assignments, BlockPos seat, String rider) {
        long encoded = seat.asLong();
        for (String key : assignments.getAllKeys()) {
            if (assignments.getLong(key) == encoded && !key.equals(rider)) {
                return false;
            }
        }
        return true;
    }
}
