/*
 * Computes the stored energy and fuel shown on a vehicle reserves panel. For a parked structure,
 * `parked` is called each tick with the screen position. It flood-fills breadth-first from the
 * screen across faces that connect, visiting at most 512 positions per tick. Along the way it
 * records Rack and builder positions and the first vehicle controller it finds. When the walk
 * ends, it sums rack battery energy and formed Maxwell Drive fuel into a cached Reading. `carried`
 * builds a Reading from a moving vehicle's own readouts.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.rack.NativeRackBlock;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.screen.VehicleReservesPanel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reserve aggregation. A parked structure is walked incrementally from the screen,
 * summing Rack batteries and formed Maxwell Drives; a moving vehicle reports its own readout.
 */
public final class NativeVehicleReserves {
    /**
     * Queue of positions still to visit; a walk is in progress while it is non-empty.
     */
    private final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    /**
     * Every position ever queued in the current walk, so no position is queued twice; its size is
     * also checked against the structure cell limit.
     */
    private final Set<BlockPos> seen = new HashSet<>();
    /**
     * Positions of Rack blocks and builder entities that are summed after each walk and on later
     * refreshes.
     */
    private final List<BlockPos> sources = new ArrayList<>();
    /**
     * Game time of the last call; MIN_VALUE means never called, which forces the first walk to
     * start.
     */
    private long visitedAt = Long.MIN_VALUE;
    private long finished;
    /**
     * Set when an unloaded chunk or the cell limit cut the walk short; the Reading is then marked
     * incomplete.
     */
    private boolean partial;
    private BlockPos controller;

    public BlockPos controller() { return controller; }
    private VehicleReservesPanel.Reading value = new VehicleReservesPanel.Reading();

    /**
     * Until the first walk finishes, callers get an empty Reading marked incomplete.
     */
    public NativeVehicleReserves() { value.complete = false; }

    public VehicleReservesPanel.Reading parked(Level world, BlockPos screen) {
        long now = world.getGameTime();
        // A second call in the same tick returns the cached Reading, so the 512-step budget is
        // spent at most once per tick.
        if (now == visitedAt) return value;
        // Starts a new walk on the first call, when game time went backwards, or 40 ticks after
        // the last walk ended; for example, a walk that finished at 100 restarts at 140.
        if (now < visitedAt || visitedAt == Long.MIN_VALUE
                || (pending.isEmpty() && now - finished >= 40L)) {
            seen.clear();
            pending.clear();
            sources.clear();
            partial = false;
            controller = null;
            pending.add(screen);
            seen.add(screen);
        }
        visitedAt = now;
        boolean scanning = !pending.isEmpty();
        // With no walk running, sources are re-summed only on ticks divisible by 5; otherwise the
        // cached Reading is returned.
        if (!scanning && now % 5L != 0L) return value;
        for (int budget = 0; budget < 512 && !pending.isEmpty(); ++budget) {
            BlockPos at = pending.removeFirst();
            // A queued position whose chunk has since unloaded cannot be inspected, so it is
            // dropped and the result is marked partial.
            if (!world.hasChunkAt(at)) {
                partial = true;
                continue;
            }
            BlockState state = world.getBlockState(at);
            if (state.isAir()) continue;
            if (controller == null && state.getBlock() instanceof NativeVehicleControllerBlock)
                controller = at;
            if (state.getBlock() instanceof NativeRackBlock
                    || world.getBlockEntity(at) instanceof NativeBuilderEntity) sources.add(at);
            for (var side : Direction.values()) {
                if (!NativeVehicleStructure.connectingFace(state, side)) continue;
                BlockPos next = at.relative(side);
                if (seen.contains(next) || world.isOutsideBuildHeight(next)) continue;
                if (!world.hasChunkAt(next)) { partial = true; continue; }
                BlockState other = world.getBlockState(next);
                if (other.isAir() || !NativeVehicleStructure.touches(state, other, side)) continue;
                // Once the seen set reaches the structure cell limit, further neighbours are not
                // queued and the walk is marked partial.
                if (seen.size() >= NativeVehicleStructure.LIMITS.cells()) partial = true;
                else { seen.add(next); pending.add(next); }
            }
        }
        // While the walk is still running, the previous Reading is kept, so the panel shows the
        // last full sums rather than a partial total.
        if (!pending.isEmpty()) return value;
        // Only a tick that actually walked updates `finished`, so the 5-tick re-sums do not push
        // back the 40-tick restart.
        if (scanning) finished = now;
        var next = new VehicleReservesPanel.Reading();
        next.complete = !partial;
        for (BlockPos pos : sources) {
            // A source in an unloaded chunk is skipped, and the Reading is marked incomplete.
            if (!world.hasChunkAt(pos)) { next.complete = false; continue; }
            BlockEntity owner = world.getBlockEntity(pos);
            if (owner instanceof NativeRackEntity rack && !rack.inert())
                next.rack(rack.batteryEnergy(), rack.batteryCapacity());
            if (owner instanceof NativeBuilderEntity drive
                    && drive.maxwell() && drive.formed())
                next.drive(drive.maxwellFuel(), drive.maxwellCapacity());
        }
        value = next;
        return next;
    }

    /**
     * Drive count, fuel and tank capacity are always copied; rack count, charge and battery
     * capacity are filled only when the vehicle has a visual, and otherwise keep the Reading's
     * defaults.
     */
    public static VehicleReservesPanel.Reading carried(NativeGroundVehicle craft) {
        var value = new VehicleReservesPanel.Reading();
        var flight = craft.flightReadout();
        value.drives = flight.drives();
        value.fuel = flight.fuel();
        value.tankCapacity = flight.capacity();
        NativeVehicleVisual view = craft.visual();
        if (view != null) {
            value.racks = view.rackCount;
            value.charge = craft.batteryCharge();
            value.batteryCapacity = view.batteryCapacity;
        }
        return value;
    }
}
