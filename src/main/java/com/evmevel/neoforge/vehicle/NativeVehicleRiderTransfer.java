/*
 * Captures who sits in which seat as a tag mapping each rider's UUID string to a seat offset from
 * an anchor. Such tags are checked against the seat blocks of both a vehicle's own snapshot and
 * the destination terrain. stationary and read produce and consume the same encoding. allows and
 * permitsAssembly check live entities against the decoded map, and targets turns that map into the
 * Target values NativeVehicleRiderReceipts.checkpoint stores.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeChairMount;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;

/**
 * Records and validates which player occupies which seat, so that riders are restored to exactly
 * the seat they held and never to another one.
 */
final class NativeVehicleRiderTransfer {
    static final String RIDERS = "Riders";

    /**
     * Searches chairs within the terrain bounds grown by 1 block sideways and 3 vertically,
     * keeping only occupied chairs on a seat root. The whole capture is aborted if one of them is
     * not ridden by exactly one live, connected, non-spectator server player, or if two chairs
     * share a root.
     */
    static CompoundTag stationary(ServerLevel world, NativeTransferSnapshot terrain, BlockPos anchor) {
        var seats = roots(terrain);
        var bounds = NativeVehicleScan.bounds(terrain).inflate(1.0, 3.0, 1.0);
        var riders = new CompoundTag();
        var occupied = new HashSet<BlockPos>();
        for (var chair : world.getEntitiesOfClass(NativeChairMount.class, bounds)) {
            var root = chair.chairPos();
            if (!seats.contains(root) || chair.getPassengers().isEmpty()) continue;
            if (chair.getPassengers().size() != 1 || !(chair.getFirstPassenger() instanceof ServerPlayer rider)
                    || !rider.isAlive() || rider.isSpectator() || rider.hasDisconnected() || !occupied.add(root))
                throw new IllegalArgumentException("Could not preserve an occupied stationary chair");
            // The value is the root relative to the anchor, packed as a long; for example, root
            // (105,64,200) with anchor (100,64,200) stores offset (5,0,0).
            riders.putLong(rider.getStringUUID(), root.subtract(anchor).asLong());
        }
        return riders;
    }

    /**
     * Rejects an empty tag, more riders than the snapshot has seats, and any mismatch with the
     * vehicle's saved seat assignments. When parking, those assignments must equal the tag
     * exactly; otherwise the vehicle must carry none.
     */
    static Map<UUID, BlockPos> read(
            CompoundTag encoded,
            NativeGroundVehicle.SavedVehicle actor,
            NativeTransferSnapshot terrain,
            BlockPos anchor,
            Rotation rotation,
            boolean parking
    ) {
        var localSeats = roots(actor.snapshot());
        var worldSeats = roots(terrain);
        if (encoded.isEmpty() || encoded.size() > localSeats.size()
                || parking && !encoded.equals(actor.seatAssignments())
                || !parking && !actor.seatAssignments().isEmpty())
            throw new IllegalArgumentException("Vehicle rider receipt differs from its seat assignments");
        var result = new HashMap<UUID, BlockPos>();
        var occupied = new HashSet<BlockPos>();
        for (var key : encoded.getAllKeys()) {
            var id = UUID.fromString(key);
            var seat = BlockPos.of(encoded.getLong(key));
            // Each key must be canonical UUID text (UUID.fromString also throws
            // IllegalArgumentException on bad text). Each value must be a long naming a snapshot
            // seat root whose rotated position from the anchor is also a terrain seat root, and no
            // two riders may share a seat.
            if (!id.toString().equals(key) || !encoded.contains(key, Tag.TAG_LONG)
                    || !localSeats.contains(seat) || !worldSeats.contains(anchor.offset(seat.rotate(rotation)))
                    || !occupied.add(seat))
                throw new IllegalArgumentException("Invalid occupied vehicle seat receipt");
            result.put(id, seat);
        }
        return Map.copyOf(result);
    }

    /**
     * Collects, in the snapshot's own coordinates, the cells whose block state NativeCarriedSeat
     * treats as a seat root.
     */
    private static HashSet<BlockPos> roots(NativeTransferSnapshot hull) {
        var seats = new HashSet<BlockPos>();
        for (var cell : hull.cells())
            if (NativeCarriedSeat.root(cell.state)) seats.add(cell.pos);
        return seats;
    }

    /**
     * With no craft, a chair passes only if its player passenger's recorded offset equals the
     * chair's offset from the anchor. A player passes only if listed and riding either the given
     * craft or a chair at anchor plus the recorded seat. A chair given together with a craft, and
     * every other entity, is refused.
     */
    static boolean allows(
            Entity entity,
            @Nullable NativeGroundVehicle craft,
            Map<UUID, BlockPos> riders,
            BlockPos anchor
    ) {
        if (entity instanceof NativeChairMount chair && craft == null) {
            var at = chair.chairPos();
            return at != null && chair.getFirstPassenger() instanceof ServerPlayer rider
                    && at.subtract(anchor).equals(riders.get(rider.getUUID()));
        }
        if (entity instanceof ServerPlayer player) {
            var seat = riders.get(player.getUUID());
            if (seat == null) return false;
            return craft != null
                    ? player.getVehicle() == craft
                    : player.getVehicle() instanceof NativeChairMount chair
                    && anchor.offset(seat).equals(chair.chairPos());
        }
        return false;
    }

    /**
     * Assembly is refused if any listed rider is offline or the craft refuses that rider's seat.
     */
    static boolean permitsAssembly(ServerLevel world, NativeGroundVehicle craft, Map<UUID, BlockPos> riders) {
        for (var entry : riders.entrySet()) {
            var rider = world.getServer().getPlayerList().getPlayer(entry.getKey());
            if (rider == null || !craft.mayRestoreTransferSeat(rider, entry.getValue())) return false;
        }
        return true;
    }

    /**
     * Stationary targets get a null vehicle and the seat rotated and offset into world
     * coordinates. Vehicle targets keep the local seat and the vehicle id, and the result map is
     * immutable.
     */
    static Map<UUID, NativeVehicleRiderReceipts.Target> targets(
            Map<UUID, BlockPos> riders,
            UUID vehicle,
            BlockPos anchor,
            Rotation rotation,
            boolean stationary
    ) {
        var targets = new HashMap<UUID, NativeVehicleRiderReceipts.Target>();
        riders.forEach((id, seat) -> targets.put(id, stationary
                ? new NativeVehicleRiderReceipts.Target(null, anchor, anchor.offset(seat.rotate(rotation)))
                : new NativeVehicleRiderReceipts.Target(vehicle, anchor, seat)));
        return Map.copyOf(targets);
    }

    private NativeVehicleRiderTransfer() {}
}
