/*
 * Holds the per-tick transfer state of one resource port and answers its host's questions about
 * which faces may move resources and how much. Redstone gating is cached once per game tick. The
 * output budget, per-face spending and fair shares reset lazily whenever a call sees a new game
 * time. Transfer code asks boundedOutput or allocate for limits, moves resources, then reports
 * each move through transferred. Neighbour handlers are cached per face and re-resolved at most
 * every 40 ticks unless the neighbour changes, and tick() drives the host's transfer step plus a
 * lit/connected mask refresh every fifth tick.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.ports.PortOutputBalance;
import com.evmevel.ports.ResourcePortSettings;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class NativePortRuntime {

    private final Host host;
    /**
     * Filled by the transfer code with each face's simulated acceptance before allocate; allocate
     * trims these in place and writes the split into grants.
     */
    private final long[] capacities;
    private final long[] grants;
    /**
     * Amount each face has sent out during the current budget tick, compared against fairLimits,
     * which are stored as totals that already include it.
     */
    private final long[] faceSpent = new long[6];
    private final long[] fairLimits = new long[6];
    private final long[] fairCapacities = new long[6];
    /**
     * Game time at which each face last asked to extract through boundedOutput(side, ...);
     * Long.MIN_VALUE means no request, and it is checked before subtracting so the age never
     * overflows.
     */
    private final long[] pullRequests = {
            Long.MIN_VALUE,
            Long.MIN_VALUE,
            Long.MIN_VALUE,
            Long.MIN_VALUE,
            Long.MIN_VALUE,
            Long.MIN_VALUE
    };
    /**
     * Game time of each face's latest reported transfer in either direction, read by the
     * TRANSFERRING texture.
     */
    private final long[] transferTicks = {
            Long.MIN_VALUE,
            Long.MIN_VALUE,
            Long.MIN_VALUE,
            Long.MIN_VALUE,
            Long.MIN_VALUE,
            Long.MIN_VALUE
    };
    private final Neighbor[] neighbors = new Neighbor[6];

    /**
     * False from onLoad until beforeChannelRegistration and again after unload; while false
     * nothing transfers or ticks.
     */
    private boolean loaded;
    private boolean channelPowered;
    private boolean active;
    private boolean fairPrepared;
    private long signalTick = Long.MIN_VALUE;
    private long budgetTick = Long.MIN_VALUE;
    private long spent;
    /**
     * Face at which the fair split starts; prepareFair moves it past the current start each time
     * it splits with at least one eligible face.
     */
    private int roundRobin;
    private int lit;
    private int connected;
    private int visualCooldown;

    public NativePortRuntime(Host host, long[] capacities, long[] grants) {
        this.host = host;
        this.capacities = capacities;
        this.grants = grants;

        for (int i = 0; i < 6; i++) {
            // Index i always matches Direction.from3DDataValue(i), and the positions are fixed
            // here at construction.
            neighbors[i] = new Neighbor(host.tile().getBlockPos().relative(Direction.from3DDataValue(i)));
        }
    }

    public ResourcePortSettings settings() {
        return host.configuration().settings();
    }

    public boolean input(int side) {
        return settings().face(side) == ResourcePortSettings.Face.INPUT;
    }

    public boolean output(int side) {
        return settings().face(side) == ResourcePortSettings.Face.OUTPUT;
    }

    public boolean transferAllowed() {
        if (!loaded || host.inert() || !host.installed()) {
            return false;
        }

        NativePortData.Configuration config = host.configuration();

        // Mode 0 ignores redstone entirely, so no level lookup happens.
        if (config.redstoneMode() == 0) {
            return true;
        }

        Level level = host.tile().getLevel();
        long tick = level.getGameTime();

        // The redstone state is evaluated at most once per game tick.
        if (signalTick != tick) {
            signalTick = tick;

            // With no channels the block's own redstone power decides; otherwise the last value
            // pushed through signal() does.
            boolean signal = config.channels().isEmpty()
                    ? NativeLoadedRedstonePower.level(level, host.tile().getBlockPos()) > 0
                    : channelPowered;

            // Parsed as (mode == 1) == signal: mode 1 runs only while powered, any other nonzero
            // mode only while unpowered.
            active = config.redstoneMode() == 1 == signal;
        }

        return active;
    }

    public long availableOutput() {
        long tick = host.tile().getLevel().getGameTime();

        // A new tick resets the output budget.
        if (tick != budgetTick) {
            budgetTick = tick;
            spent = 0L;
            fairPrepared = false;
            Arrays.fill(faceSpent, 0L);
        }

        // A throughput of 0 means unlimited. Example: throughput 1000 with 300 spent this tick
        // leaves 700; the result is clamped so it never goes negative.
        return settings().throughput == 0L
                ? Long.MAX_VALUE
                : Math.max(0L, settings().throughput - spent);
    }

    public int boundedOutput(int maximum) {
        // Clamps the request to 0..available, and to Integer.MAX_VALUE so the unlimited budget
        // fits in an int.
        return (int) Math.min(Math.max(0, maximum), Math.min(Integer.MAX_VALUE, availableOutput()));
    }

    public int boundedOutput(int side, int maximum) {
        prepareFair(side);
        // Also caps by the face's fair limit minus what it already spent this tick; prepareFair
        // records this face as pulling.
        return (int) Math.min(boundedOutput(maximum), Math.max(0L, fairLimits[side] - faceSpent[side]));
    }

    public void transferred(int side, long amount, boolean outgoing) {
        if (amount <= 0L) {
            return;
        }

        if (outgoing) {
            // Called first so a transfer in a new tick clears the previous tick's totals before
            // adding, rather than being wiped by a later reset.
            availableOutput();
            // Saturating add keeps spent at Long.MAX_VALUE instead of wrapping negative.
            spent = spent > Long.MAX_VALUE - amount ? Long.MAX_VALUE : spent + amount;

            if (side >= 0) {
                faceSpent[side] += amount;
            }
        }

        // Incoming moves stamp the face too, so TRANSFERRING lights for both directions; side -1
        // from the unsided handler stamps nothing.
        if (side >= 0) {
            transferTicks[side] = host.tile().getLevel().getGameTime();
        }

        host.tile().setChanged();
    }

    /**
     * Splits this tick's output budget fairly across output faces and advances
     * the round-robin start face.
     */
    private void prepareFair(int requested) {
        long tick = host.tile().getLevel().getGameTime();
        availableOutput();

        if (requested >= 0) {
            pullRequests[requested] = tick;
        }

        if (fairPrepared) {
            return;
        }

        int units = host.storedUnits();
        int mask = 0;

        for (int i = 0; i < 6; i++) {
            fairCapacities[i] = 0L;

            if (!output(i)) {
                continue;
            }

            // The host simulates how much the neighbour on this face could take of the whole
            // stored amount.
            int count = host.simulateCapacity(i, units);

            // Faces that pulled recently keep a full share.
            if (i == requested
                    || pullRequests[i] != Long.MIN_VALUE && tick - pullRequests[i] < 40L) {
                count = Math.max(count, units);
            }

            fairCapacities[i] = count;

            if (count > 0) {
                mask |= 1 << i;
            }
        }

        // The amount split is capped by both stored units and the remaining tick budget.
        PortOutputBalance.allocate(
                Math.min(units, availableOutput()),
                mask,
                roundRobin,
                fairCapacities,
                fairLimits);

        // Limits become per-tick totals by adding what each face already spent, so limit minus
        // faceSpent stays the remaining share.
        for (int i = 0; i < 6; i++) {
            fairLimits[i] += faceSpent[i];
        }

        fairPrepared = true;

        // Example: output faces 1 and 4 with roundRobin 2: the first eligible face from 2 is 4,
        // the next one after it is 1, so the next split starts at 1. With a single eligible face
        // the second loop wraps back to that face.
        if (mask != 0) {
            int first = roundRobin;

            for (int n = 0; n < 6; n++) {
                int side = (roundRobin + n) % 6;

                if ((mask & 1 << side) != 0) {
                    first = side;
                    break;
                }
            }

            for (int n = 1; n <= 6; n++) {
                int side = (first + n) % 6;

                if ((mask & 1 << side) != 0) {
                    roundRobin = side;
                    break;
                }
            }
        }
    }

    public void allocate(long units) {
        // Simulated capacities are first cut to each face's remaining fair share, then the stored
        // units are split over the output faces still able to take anything.
        prepareFair(-1);
        int mask = 0;

        for (int i = 0; i < 6; i++) {
            capacities[i] = Math.min(capacities[i], Math.max(0L, fairLimits[i] - faceSpent[i]));

            if (output(i) && capacities[i] > 0L) {
                mask |= 1 << i;
            }
        }

        PortOutputBalance.allocate(Math.min(units, availableOutput()), mask, roundRobin, capacities, grants);
    }

    public int connectedMask() {
        return connected;
    }

    public int litMask() {
        return lit;
    }

    public void neighborChanged() {
        invalidateNeighbors();
        // Forces the redstone state to be re-read on the next transferAllowed call.
        signalTick = Long.MIN_VALUE;
    }

    public void invalidateNeighbors() {
        for (Neighbor neighbor : neighbors) {
            neighbor.clear();
        }

        connected = 0;
    }

    public Object neighbor(int side) {
        Neighbor entry = neighbors[side];
        Level level = host.tile().getLevel();
        // getChunkNow only returns an already-loaded chunk, so an unloaded neighbour yields null
        // without loading it, and its cache and pull request are dropped.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                entry.pos.getX() >> 4,
                entry.pos.getZ() >> 4);

        if (chunk == null) {
            entry.clear();
            pullRequests[side] = Long.MIN_VALUE;
            return null;
        }

        host.lookedUp();

        BlockEntity tile = level.getBlockEntity(entry.pos);
        BlockState state = level.getBlockState(entry.pos);
        long tick = level.getGameTime();

        // Re-resolve when the neighbour block entity or state changed, the block entity was
        // removed, or 40 ticks have passed since the last resolve.
        if (tile != entry.tile
                || state != entry.state
                || tick >= entry.refreshAt
                || tile != null && tile.isRemoved()) {
            // Only a real change forgets the face's pull request; the periodic refresh keeps it.
            if (tile != entry.tile
                    || state != entry.state
                    || tile != null && tile.isRemoved()) {
                pullRequests[side] = Long.MIN_VALUE;
            }

            entry.tile = tile;
            entry.state = state;
            entry.refreshAt = tick + 40L;
            // Looked up from the neighbour's side that faces this port, hence the opposite
            // direction.
            entry.handler = host.resolve(entry.pos, Direction.from3DDataValue(side).getOpposite());
            host.refreshed();
        }

        return entry.handler;
    }

    public void tick() {
        if (!loaded || !host.installed() || host.inert()) {
            return;
        }

        host.ticked();

        if (transferAllowed()) {
            host.transferTick();
        }

        // After cooldown is set to 4, the next four calls count it down and return, so the visual
        // pass runs every fifth tick.
        if (visualCooldown-- > 0) {
            return;
        }

        visualCooldown = 4;
        int adjacent = 0;
        int on = 0;
        long tick = host.tile().getLevel().getGameTime();

        for (int i = 0; i < 6; i++) {
            if (settings().face(i) == ResourcePortSettings.Face.DISABLED) {
                continue;
            }

            // neighbor() also refreshes the cache, so the connected mask reflects handlers found
            // in this pass.
            if (neighbor(i) != null) {
                adjacent |= 1 << i;
            }

            boolean show = switch (settings().onTexture) {
                // In REDSTONE mode every enabled face shows the same gating state.
                case REDSTONE -> host.configuration().redstoneMode() != 0 && transferAllowed();
                case CONNECTED -> (adjacent & 1 << i) != 0;
                case TRANSFERRING -> transferTicks[i] != Long.MIN_VALUE
                        && tick - transferTicks[i] <= 5L;
            };

            if (show) {
                on |= 1 << i;
            }
        }

        connected = adjacent;

        // When the lit mask is unchanged, -1 is passed in its place alongside the current
        // connected mask.
        if (on != lit) {
            lit = on;
            host.appearance(lit, connected);
        } else {
            host.appearance(-1, connected);
        }
    }

    public void onLoad(NativeChannelMember member) {
        // The port stays inactive until channel registration calls beforeChannelRegistration;
        // registration is only queued on a server level.
        loaded = false;

        if (host.tile().getLevel() instanceof ServerLevel) {
            NativeRedstoneChannels.queueRegistration(member);
        }
    }

    public void beforeChannelRegistration() {
        loaded = true;
        invalidateNeighbors();
    }

    public void unload(NativeChannelMember member) {
        loaded = false;
        invalidateNeighbors();

        if (host.tile().getLevel() instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(member);
        }
    }

    public void signal(int level) {
        channelPowered = level > 0;
        // Clearing the cached tick lets the new channel power apply on the next transferAllowed
        // call even within the same tick.
        signalTick = Long.MIN_VALUE;
    }

    public void configurationChanged(NativeChannelMember member) {
        signalTick = Long.MIN_VALUE;
        fairPrepared = false;
        invalidateNeighbors();
        NativeRedstoneChannels.channelsChanged(member);
    }

    /**
     * After saved data is read, every per-tick cache restarts, so the next calls recompute budget,
     * signal and neighbours.
     */
    public void loadedData() {
        budgetTick = Long.MIN_VALUE;
        signalTick = Long.MIN_VALUE;
        fairPrepared = false;
        spent = 0L;
        invalidateNeighbors();
    }

    /**
     * Callbacks the runtime needs from its block entity; ticked, lookedUp and refreshed are
     * optional hooks run on each active tick, each lookup in a loaded chunk and each handler
     * re-resolve.
     */
    public interface Host {
        BlockEntity tile();

        NativePortData.Configuration configuration();

        boolean installed();

        boolean inert();

        int storedUnits();

        int simulateCapacity(int side, int limit);

        Object resolve(BlockPos pos, Direction oppositeSide);

        void transferTick();

        void appearance(int lit, int connected);

        default void ticked() {
        }

        default void lookedUp() {
        }

        default void refreshed() {
        }
    }

    /**
     * Per-face cache of a neighbour handler and the block entity and state it was resolved
     * against; clear() sets refreshAt to Long.MIN_VALUE so the next lookup always re-resolves.
     */
    private static final class Neighbor {
        final BlockPos pos;
        BlockEntity tile;
        BlockState state;
        Object handler;
        long refreshAt;

        Neighbor(BlockPos pos) {
            this.pos = pos.immutable();
        }

        void clear() {
            tile = null;
            state = null;
            handler = null;
            refreshAt = Long.MIN_VALUE;
        }
    }
}
