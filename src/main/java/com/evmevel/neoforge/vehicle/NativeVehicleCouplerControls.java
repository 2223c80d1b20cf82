/*
 * Drives a vehicle's coupler blocks from redstone. It builds one head per driven coupler from a
 * transfer snapshot, samples each head's input every tick, and asks the vehicle transfer code to
 * couple or uncouple a head whose request differs from its paired state. Heads keep snapshot
 * order, and pairing is fixed when the object is built. Transfers are tried at most once every 10
 * game ticks and run as the vehicle owner, who must be online in the same level.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.coupler.CouplerInput;
import com.evmevel.neoforge.coupler.NativeCouplerBlock;
import com.evmevel.neoforge.coupler.NativeCouplerEntity;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

final class NativeVehicleCouplerControls {
    /**
     * paired is true when the coupler directly ahead is also driven and NativeCouplerBlock.pair
     * accepts the two.
     */
    private record Head(ChannelList channels, CouplerInput input, boolean inverted, boolean paired) {}

    private final Map<BlockPos, Head> heads = new LinkedHashMap<>();
    private long retryAt;

    NativeVehicleCouplerControls(NativeTransferSnapshot snapshot, Set<BlockPos> driven) {
        HashMap<BlockPos, BlockState> states = new HashMap<>();
        // A first pass collects every driven coupler, so the second pass can find the neighbour a
        // head faces regardless of cell order.
        for (NativeRawCell cell : snapshot.cells()) if (driven.contains(cell.pos)
                && cell.state.getBlock() instanceof NativeCouplerBlock) states.put(cell.pos, cell.state);
        for (NativeRawCell cell : snapshot.cells()) {
            if (!states.containsKey(cell.pos)) continue;
            CompoundTag settings = cell.tile();
            Direction face = NativeCouplerBlock.facing(cell.state);
            BlockState opposing = states.get(cell.pos.relative(face));
            heads.put(cell.pos, new Head(NativeCouplerEntity.readChannels(settings),
                    NativeCouplerEntity.readInput(settings), NativeCouplerEntity.inverted(settings),
                    opposing != null && NativeCouplerBlock.pair(cell.state, opposing, face)));
        }
    }

    boolean requested(NativeGroundVehicle craft, BlockPos pos) {
        Head head = heads.get(pos);
        return head != null && head.input.requested(powered(craft, craft.resources(), pos, head), head.inverted);
    }

    private static boolean powered(NativeGroundVehicle craft, NativeVehicleResources resources, BlockPos pos, Head head) {
        // A head is powered by any local signal at its position or by any of its channels on the
        // vehicle.
        return resources.localLevel(pos) > 0 || resources.channelLevel(craft, pos, head.channels) > 0;
    }

    void tick(NativeGroundVehicle craft, NativeVehicleResources resources) {
        if (heads.isEmpty() || !(craft.level() instanceof ServerLevel world)) return;
        long now = world.getGameTime();
        boolean tryTransfer = now >= retryAt;
        ArrayList<BlockPos> changes = null;
        for (var entry : heads.entrySet()) {
            BlockPos pos = entry.getKey();
            Head head = entry.getValue();
            boolean powered = powered(craft, resources, pos, head);
            // Reading the override before sampling lets a manual override that just ended be
            // cleared from the vehicle resources.
            boolean manual = head.input.overridden();
            // Every head is sampled each tick, even between transfer attempts.
            boolean requested = head.input.sample(powered, head.inverted);
            if (manual && !head.input.overridden()) resources.expireCouplerOverride(pos);
            if (tryTransfer && requested != head.paired) {
                if (changes == null) changes = new ArrayList<>();
                changes.add(pos);
            }
        }
        // With no changes or no owner the retry time is not advanced, so an attempt can happen on
        // the next tick.
        if (changes == null || craft.owner() == null) return;
        // The 10-tick wait starts even if the owner turns out to be offline below.
        retryAt = now + 10L;
        ServerPlayer actor = world.getServer().getPlayerList().getPlayer(craft.owner());
        if (actor == null || actor.serverLevel() != world || actor.hasDisconnected()) return;
        // Uncouple paired heads first, then couple the rest; one transfer per tick.
        for (BlockPos head : changes) if (heads.get(head).paired
                && NativeVehicleTransfer.signalCoupler(actor, craft, head, false)) return;
        // Reached only when no uncouple succeeded; the first successful couple ends the tick.
        for (BlockPos head : changes) if (!heads.get(head).paired
                && NativeVehicleTransfer.signalCoupler(actor, craft, head, true)) return;
    }
}
