/*
 * Collects the blocks that make up a vehicle hull by a breadth-first walk from a start block,
 * checking each block and saving it as a raw cell, and derives the snapshots and positions the
 * vehicle code works from. scan, trailer and controllerFromCockpit all go through capture, which
 * calls requireLoaded and requireStorageAccess for each visited block. scan then moves the
 * captured hull so the controller sits at the origin and validates it with the pilot seat found
 * there. requireBoundary and bounds work on a finished physical snapshot. scan and capture refuse
 * to run off the server thread, and failures surface as exceptions carrying a player-facing
 * message.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.gear.NativeCarriedArmOwnership;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

final class NativeVehicleScan {
    /**
     * physical holds cells at their world positions; local holds the same hull after arm capture
     * and translation so the controller is at the origin, and pilot and facing are taken from that
     * local copy.
     */
    record Result(NativeTransferSnapshot physical, NativeTransferSnapshot local, BlockPos pilot, Direction facing) {}

    /**
     * Scans with no writer mount, so no neighbouring position is excluded from the walk.
     */
    static Result scan(ServerLevel world, BlockPos controller, UUID actor) {
        return scan(world, controller, actor, null);
    }

    static Result scan(ServerLevel world, BlockPos controller, UUID actor, BlockPos writerMount) {
        if (!world.getServer().isSameThread()) {
            throw new IllegalStateException("Vehicle scan requires its server thread");
        }
        // The controller's chunk must already be loaded before its block entity is read;
        // requireLoaded also rejects positions outside build height or the world border.
        requireLoaded(world, controller);
        if (!(world.getBlockEntity(controller) instanceof NativeVehicleControllerEntity root)) {
            throw new IllegalArgumentException("Missing Vehicle Controller");
        }
        // The walk starts at the controller itself, and storage checks use the owner recorded on
        // the controller alongside the acting player.
        var physical = capture(world, controller, controller, root.ownerId(), actor, writerMount);
        // Subtracting the controller from the origin gives the offset that puts the controller at
        // 0,0,0; a controller at (100, 64, -20) shifts every cell by (-100, -64, 20).
        var local = NativeVehicleStructure.translate(
                NativeVehicleArms.capture(physical, world.registryAccess()),
                BlockPos.ZERO.subtract(controller), Rotation.NONE,
                world.registryAccess());
        var pilot = NativeVehicleCouplings.pilot(local);
        NativeVehicleStructure.validate(local, pilot.seat(), pilot.facing(), world.registryAccess());
        return new Result(physical, local, pilot.seat(), pilot.facing());
    }

    /**
     * Captures a hull reached from a mate block, bounding its extent against the given controller
     * position and checking storage against the supplied owner instead of one read from a block
     * entity.
     */
    static NativeTransferSnapshot trailer(
            ServerLevel world, BlockPos mate, BlockPos controller, UUID owner, UUID actor) {
        return capture(world, mate, controller, owner, actor, null);
    }

    /**
     * Walks the hull from a seat, using the actor as both owner and actor, and accepts it only
     * when exactly one controller block is among the captured cells; none or several both fail.
     */
    static BlockPos controllerFromCockpit(ServerLevel world, BlockPos seat, UUID actor) {
        var hull = capture(world, seat, seat, actor, actor, null);
        var controllers = hull.cells().stream()
                .filter(cell -> cell.state.is(NativeVehicleBindings.CONTROLLER)).toList();
        if (controllers.size() != 1) {
            throw new IllegalArgumentException("Connect one Vehicle Controller to this cockpit");
        }
        return controllers.getFirst().pos;
    }

    /**
     * Flood-fills from start and throws on the first block that fails a check, so no partial
     * snapshot is ever returned.
     */
    private static NativeTransferSnapshot capture(ServerLevel world, BlockPos start, BlockPos controller,
                                                  UUID owner, UUID actor, BlockPos writerMount) {
        if (!world.getServer().isSameThread()) {
            throw new IllegalStateException("Vehicle scan requires its server thread");
        }
        // positions records every block ever queued, so each block is visited once even when
        // several links reach it; pending is a FIFO queue, and arms holds the gear owners already
        // checked.
        var positions = new HashSet<BlockPos>();
        var pending = new ArrayDeque<BlockPos>();
        var cells = new ArrayList<NativeRawCell>();
        var arms = new HashSet<BlockPos>();
        // Cells owned exclusively by a carried Arm's payload
        var arm = new HashSet<BlockPos>();
        long storageBytes = 0;
        positions.add(start);
        pending.add(start);
        while (!pending.isEmpty()) {
            var cursor = pending.removeFirst();
            // The count is checked as each further block is dequeued, so a hull of exactly
            // LIMITS.cells() blocks passes but any block beyond it fails; the extent is measured
            // from the controller, not from start.
            if (!NativeVehicleStructure.within(cursor.subtract(controller))
                    || cells.size() == NativeVehicleStructure.LIMITS.cells()) {
                throw new IllegalArgumentException("Disconnect the hull from terrain or reduce its size");
            }
            var chunk = requireLoaded(world, cursor);

            var state = chunk.getBlockState(cursor);
            // Payload cells of a carried Arm may be air, which is simply skipped, and they bypass
            // the supported-block check.
            boolean owned = arm.contains(cursor);
            if (state.isAir() && owned) {
                continue;
            }
            if (!owned) {
                NativeVehicleStructure.requireSupported(state);
            }
            // A negative destroy speed marks a block that cannot be broken, so it cannot be lifted
            // into the vehicle.
            if (state.getDestroySpeed(world, cursor) < 0f) {
                throw new IllegalArgumentException("The hull contains an immovable block at " + cursor.toShortString());
            }
            var tile = world.getBlockEntity(cursor);
            if (tile instanceof NativeGearEntity gear) {
                var root = gear.owner();
                // Because of short-circuiting, canCarryWithVehicle is consulted only for the first
                // gear block seen for each owner root; later blocks of the same Arm need only be
                // non-inert with an owner.
                if (gear.inert() || root == null || arms.add(root) && !gear.canCarryWithVehicle()) {
                    throw new IllegalArgumentException("Settle the mounted Arm and its attachment at " + cursor.toShortString());
                }
            }
            if (tile != null && !owned && !NativeVehicleStructure.supportsTile(tile)) {
                throw new IllegalArgumentException("Unsupported or retained vehicle data at " + cursor.toShortString());
            }
            // Access is checked before the tile is saved, so a refused storage block aborts the
            // scan before its data is copied.
            requireStorageAccess(world, cursor, state, tile, owner, actor);
            var raw = tile == null ? null : tile.saveWithFullMetadata(world.registryAccess());
            if (NativeVehicleRftoolsCell.supports(state)) {
                NativeVehicleRftoolsCell.contents(raw);
            }
            // The byte total accumulates over the whole hull, while the per-tile bound given to
            // NativeRawCell applies to each cell on its own.
            storageBytes += raw == null ? 0 : raw.sizeInBytes();
            if (storageBytes > NativeVehicleStructure.LIMITS.bytes()) {
                throw new IllegalArgumentException("Vehicle storage exceeds the capture byte bound");
            }
            var cell = new NativeRawCell(cursor, state, raw, NativeVehicleStructure.LIMITS.tileBytes());
            // Staging failures are rethrown with the block's name and position put before the
            // original message, keeping the original as the cause.
            try {
                if (owned) {
                    NativeCarriedArmOwnership.stagePayload(world, cell);
                } else {
                    NativeVehicleStructure.stage(cell, world);
                }
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Cannot carry " + state.getBlock().getName().getString()
                        + " at " + cursor.toShortString() + ". " + exception.getMessage(), exception);
            }
            cells.add(cell);
            if (tile instanceof NativeGearEntity gear && gear.controller()) {
                // Payload cells are visited next so they are known as owned before any neighbour reaches them
                for (var payload : NativeCarriedArmOwnership.nativePayloadCells(gear)) {
                    arm.add(payload);
                    if (positions.add(payload)) {
                        pending.addFirst(payload);
                    }
                }
                // Column links are followed only where the block is not air, and each is checked
                // as loaded before it is read.
                for (var link : NativeVehicleArms.columnLinks(cell)) {
                    if (!requireLoaded(world, link).getBlockState(link).isAir() && positions.add(link)) {
                        pending.add(link);
                    }
                }
            }
            // Required parts, canopy links and mechanism links are queued without any face-contact
            // test, so blocks joined only by these links still join the hull.
            for (var link : NativeVehicleStructure.requiredParts(cursor, state, raw)) {
                if (positions.add(link)) {
                    pending.add(link);
                }
            }
            for (var link : NativeVehicleCanopies.links(cell, true)) {
                if (positions.add(link)) {
                    pending.add(link);
                }
            }
            for (var link : NativeVehicleMechanisms.links(cell)) {
                if (positions.add(link)) {
                    pending.add(link);
                }
            }
            // Canopy helpers and payload cells do not spread to face neighbours; they join the
            // hull only through the explicit links above.
            if (NativeVehicleCanopies.helper(cell) || arm.contains(cursor)) {
                continue;
            }
            for (var direction : Direction.values()) {
                if (!NativeVehicleStructure.connectingFace(state, direction)) {
                    continue;
                }
                var adjacent = cursor.relative(direction);
                // The writer mount is never pulled in through face contact; with a null mount,
                // equals is false and nothing is skipped.
                if (adjacent.equals(writerMount) || positions.contains(adjacent)) {
                    continue;
                }
                var other = requireLoaded(world, adjacent).getBlockState(adjacent);
                // A neighbour joins only if it is not air and the two blocks touch across this
                // face according to NativeVehicleStructure.touches.
                if (other.isAir() || !NativeVehicleStructure.touches(state, other, direction)) {
                    continue;
                }
                if (positions.add(adjacent)) {
                    pending.add(adjacent);
                }
            }
        }
        return new NativeTransferSnapshot(cells, NativeVehicleStructure.LIMITS);
    }

    /**
     * The owner is always checked, and the actor too only when it differs, with Objects.equals
     * treating two null ids as equal; blocks other than the listed storage kinds need no access
     * check.
     */
    static void requireStorageAccess(ServerLevel world, BlockPos position, BlockState state,
                                     BlockEntity tile, UUID owner, UUID actor) {
        if (NativeVehicleRftoolsCell.supports(state)) {
            NativeVehicleRftoolsCell.requireAccess(tile, owner);
            if (!Objects.equals(owner, actor)) {
                NativeVehicleRftoolsCell.requireAccess(tile, actor);
            }
        } else if (NativeVehicleMekanismTank.supports(state) || NativeVehicleMekanismCube.supports(state)) {
            NativeVehicleMekanismAccess.require(owner, world, position, state, tile);
            if (!Objects.equals(owner, actor)) {
                NativeVehicleMekanismAccess.require(actor, world, position, state, tile);
            }
        }
    }

    /**
     * Applies the same connecting-face and touches tests capture uses to grow the hull, failing on
     * the first outside block that would join it; canopy helper cells are not tested.
     */
    static void requireBoundary(ServerLevel world, NativeTransferSnapshot physical, Set<BlockPos> hull) {
        for (var cell : physical.cells()) {
            if (NativeVehicleCanopies.helper(cell)) {
                continue;
            }
            for (var direction : Direction.values()) {
                if (!NativeVehicleStructure.connectingFace(cell.state, direction)) {
                    continue;
                }
                var at = cell.pos.relative(direction);
                if (hull.contains(at)) {
                    continue;
                }
                var state = requireLoaded(world, at).getBlockState(at);
                if (!state.isAir() && NativeVehicleStructure.touches(cell.state, state, direction)) {
                    throw new IllegalArgumentException("The vehicle hull connected to another block at "
                            + at.toShortString());
                }
            }
        }
    }

    /**
     * getChunkNow returns only a chunk that is already loaded, so this never loads terrain; >> 4
     * turns block coordinates into chunk coordinates, flooring negatives, so x = -1 gives chunk -1
     * and x = 17 gives chunk 1.
     */
    static LevelChunk requireLoaded(ServerLevel world, BlockPos position) {
        if (world.isOutsideBuildHeight(position) || !world.getWorldBorder().isWithinBounds(position)) {
            throw new IllegalArgumentException("Vehicle exceeds the world bounds at " + position.toShortString());
        }
        var chunk = world.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
        if (chunk == null) {
            throw new IllegalArgumentException("Load the complete vehicle and its boundary first");
        }
        return chunk;
    }

    /**
     * Needs at least one cell, since the first cell seeds the box; each further unit block box is
     * merged in, so cells at (0,0,0) and (2,1,0) give a box from (0,0,0) to (3,2,1).
     */
    static AABB bounds(NativeTransferSnapshot physical) {
        var cells = physical.cells();
        var result = new AABB(cells.getFirst().pos);
        for (int index = 1; index < cells.size(); index++) {
            result = result.minmax(new AABB(cells.get(index).pos));
        }
        return result;
    }

    private NativeVehicleScan() {}
}
