/*
 * Checks that a copied selection holds a vehicle only as a whole, and adjusts vehicle tags for the
 * copy. `validate` counts controllers and collects seat cells. It then requires a chip, exactly
 * one controller, a pilot root, and that every seat cell belongs to exactly one root's assembly.
 * `assign` runs per cell from `NativeCopyTiles.at`.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.vehicle.NativeVehicleBindings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

final class NativeCopyVehicle {
    private NativeCopyVehicle() {
    }

    static boolean supportsSeat(BlockEntity tile) {
        return tile instanceof NativeChairEntity seat && NativeCarriedSeat.carries(seat);
    }

    static void validate(List<NativeRawCell> source, boolean chip) {
        HashMap<BlockPos, NativeRawCell> station = new HashMap<>();
        ArrayList<NativeRawCell> roots = new ArrayList<>();
        int controllers = 0;
        for (NativeRawCell cell : source) {
            if (cell.state.is(NativeVehicleBindings.CONTROLLER)) {
                controllers++;
            }
            if (!NativeCarriedSeat.supports(cell.state)) {
                continue;
            }
            station.put(cell.pos, cell);
            if (NativeCarriedSeat.root(cell.state)) {
                roots.add(cell);
            }
        }
        // A selection with no controller and no seat cell is not a vehicle, and passes unchecked.
        if (controllers == 0 && station.isEmpty()) {
            return;
        }
        // Fails, for example, with two controllers, with no chip while any vehicle part is
        // present, or when no root is a pilot station.
        if (!chip || controllers != 1 || roots.stream().noneMatch(candidate -> NativeCarriedSeat.pilot(candidate.state))) {
            throw incomplete();
        }
        for (NativeRawCell root : roots) {
            // Each claimed cell is taken out of `station`. A cell missing from the selection, or
            // already claimed by an earlier root, makes `remove` return null and fails.
            for (BlockPos pos : NativeCarriedSeat.cells(root.pos, root.state, root.tile())) {
                NativeRawCell member = station.remove(pos);
                if (member == null || (member != root
                        && !NativeCarriedSeat.sameAssembly(root.pos, root.state, member.pos, member.state))) {
                    throw incomplete();
                }
            }
        }
        // Seat cells that no root claimed make the vehicle incomplete.
        if (!station.isEmpty()) {
            throw incomplete();
        }
    }

    private static IllegalArgumentException incomplete() {
        return new IllegalArgumentException(
                "Use a Vehicle Chip containing one Controller, a pilot station and complete seats");
    }

    static void assign(NativeRawCell source, CompoundTag output, UUID actor) {
        if (source.state.is(NativeVehicleBindings.CONTROLLER)) {
            // The controller is assigned to the acting player, and its pending waypoint departure
            // is cleared.
            output.putUUID("VehicleOwner", actor);
            output.remove("WaypointDeparture");
        } else if (NativeCarriedSeat.cockpit(source.state)) {
            NativeCarriedSeat.settleCopiedPose(output);
        }
    }
}
