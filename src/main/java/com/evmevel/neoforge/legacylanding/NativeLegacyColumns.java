/*
 * Resolves which entity controls a vertical column of legacy landing entities that share the same
 * block. Non-ski kinds control themselves. For ski kinds the code walks down to the lowest member,
 * then up from the starting entity, and gives every entity visited the lowest one as its
 * controller. The current epoch is stamped on each member, so later calls return early until the
 * epoch changes or the controller is removed.
 */
package com.evmevel.neoforge.legacylanding;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

final class NativeLegacyColumns {
    private NativeLegacyColumns() {}

    static void refresh(NativeLegacyLandingEntity physical) {
        // The cached controller holds until the level epoch changes or the controller is removed.
        // The client keeps no epoch, so it resolves the column on every call.
        long epoch = physical.getLevel() instanceof ServerLevel level ? NativeLegacyUpdates.epoch(level) : physical.columnEpoch + 1;
        if (physical.columnEpoch == epoch && physical.controller() != null && !physical.controller().isRemoved()) return;
        // Non-ski kinds never form columns, so each entity is its own controller.
        if (!physical.kind().ski) { physical.controller(physical); physical.columnEpoch = epoch; return; }

        Level world = physical.getLevel();
        LinkedHashSet<NativeLegacyLandingEntity> visited = new LinkedHashSet<>();
        NativeLegacyLandingEntity cursor = physical;
        NativeLegacyLandingEntity leader = cursor;
        visited.add(leader);
        // The lowest member of the column becomes its controller.
        for (int n = 0; n < 255; n++) {
            BlockPos below = cursor.getBlockPos().below();
            if (!NativeLegacyLandingBlock.loaded(world, below)
                    || !world.getBlockState(below).is(physical.getBlockState().getBlock())) break;
            NativeLegacyLandingEntity next = NativeLegacyLandingBlock.owner(world, below);
            // The owner must sit strictly below the cursor and must not have been visited yet;
            // otherwise the walk stops, so a cycle or a non-descending owner cannot extend it.
            if (next == null || next.getBlockPos().getY() >= cursor.getBlockPos().getY() || !visited.add(next)) break;
            leader = cursor = next;
        }

        cursor = physical;
        // The upward walk counts on from the entities already visited, so both walks together
        // cover at most 256. With 10 visited going down, at most 246 more are added going up.
        for (int n = visited.size(); n < 256; n++) {
            BlockPos above = cursor.getBlockPos().above();
            if (!NativeLegacyLandingBlock.loaded(world, above)
                    || !world.getBlockState(above).is(physical.getBlockState().getBlock())) break;
            NativeLegacyLandingEntity next = NativeLegacyLandingBlock.owner(world, above);
            // Going up, the owner must sit strictly above the cursor, which mirrors the downward
            // check.
            if (next == null || next.getBlockPos().getY() <= cursor.getBlockPos().getY() || !visited.add(next)) break;
            cursor = next;
        }
        // Members above the starting entity get the same leader and epoch, so they skip the walk
        // until the epoch changes.
        for (NativeLegacyLandingEntity member : visited) {
            member.controller(leader);
            member.columnEpoch = epoch;
        }
    }
}
