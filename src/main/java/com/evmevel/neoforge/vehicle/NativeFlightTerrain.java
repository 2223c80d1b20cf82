/*
 * Keeps chunks loaded ahead of a moving craft by placing short-lived region tickets keyed by the
 * craft's entity id. update samples chunks along the current horizontal heading, and arrivalReady
 * samples around a destination point and reports whether those chunks are loaded. Both pass their
 * set to request, which reconciles it with the held set: unwanted tickets are removed, held ones
 * are refreshed, and unloaded chunks get new tickets under a per-level budget of two per game
 * tick. Each call replaces the held set, so the latest caller decides which tickets survive, and
 * close releases them all.
 */
package com.evmevel.neoforge.vehicle;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Terrain prediction for flying crafts. It requests chunk tickets along the craft's current
 * horizontal motion, with a per-level budget on new requests each tick.
 */
final class NativeFlightTerrain {
    /**
     * Ticket values are the craft's entity id, so each craft's tickets stay distinct; the 40-tick
     * timeout means a ticket expires unless request re-adds it.
     */
    private static final TicketType<Integer> FLIGHT = TicketType.create(
            "evmevel.flight", Comparator.naturalOrder(), 40);
    private static final int TICKET_RADIUS = 0;
    private static final int TICKS_AHEAD = 120;
    private static final int MAX_REQUESTS_PER_TICK = 2;
    /**
     * Weak keys let an unloaded level and its budget be collected; one budget is shared by every
     * craft in that level.
     */
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    private final NativeGroundVehicle craft;
    /**
     * Chunks this craft holds a FLIGHT ticket for; required chunks that were already loaded get no
     * ticket and are not added here.
     */
    private final Set<ChunkPos> held = new HashSet<>();

    NativeFlightTerrain(NativeGroundVehicle craft) {
        this.craft = craft;
    }

    void update() {
        // Runs only server side and on even ticks; multiples of 10 are even, so the refresh in
        // request is still reached.
        if (!(craft.level() instanceof ServerLevel level) || craft.tickCount % 2 != 0) return;
        Vec3 motion = craft.getDeltaMovement();
        double speed = motion.horizontalDistance();
        // Below 0.05 blocks per tick there is no usable heading, so every ticket is dropped
        // instead.
        if (speed < 0.05) {
            close();
            return;
        }

        double dx = motion.x / speed, dz = motion.z / speed;
        // Lookahead in chunks covers 120 ticks of travel, clamped to at least 3 and at most view
        // distance plus 4; e.g. speed 0.5 gives ceil(3.75) = 4, so steps 2 to 4 are sampled.
        int range = Mth.clamp(Mth.ceil(TICKS_AHEAD * speed / 16.0), 3,
                level.getServer().getPlayerList().getViewDistance() + 4);
        Set<ChunkPos> required = new LinkedHashSet<>();
        for (int step = 2; step <= range; step++)
            for (int lane :new int[] {0, -1, 1}) {
                // Each step moves one chunk width along the heading and each lane one chunk width
                // sideways along (-dz, dx); insertion order puts nearer steps and the centre lane
                // first, so they claim the budget first.
                int x = Mth.floor(craft.getX() + 16.0 * (step * dx - lane * dz)) >> 4;
                int z = Mth.floor(craft.getZ() + 16.0 * (step * dz + lane * dx)) >> 4;
                var chunk = new ChunkPos(x, z);
                if (level.getWorldBorder().isWithinBounds(chunk)) required.add(chunk);
            }

        request(level, required);
    }

    /**
     * Returns true only when every needed chunk is already loaded: the chunk 32 blocks ahead, the
     * chunk at (x, z), every chunk under the hull footprint and the chunk 16 blocks ahead. Below
     * 0.05 speed both ahead points collapse onto the centre chunk. The ahead chunks are skipped
     * outside the border, while centre and hull chunks are always included. Its request replaces
     * the held set, dropping tickets that update placed.
     */
    boolean arrivalReady(ServerLevel level, double x, double z, AABB hull, Vec3 motion) {
        LinkedHashSet<ChunkPos> required = new LinkedHashSet<>();
        var before = new ChunkPos(BlockPos.containing(hull.minX, 0, hull.minZ));
        var after = new ChunkPos(BlockPos.containing(hull.maxX, 0, hull.maxZ));
        double speed = motion.horizontalDistance();
        double dx = speed < 0.05 ? 0 : motion.x / speed;
        double dz = speed < 0.05 ? 0 : motion.z / speed;
        var lead = new ChunkPos(BlockPos.containing(x + 32.0 * dx, 0, z + 32.0 * dz));
        var center = new ChunkPos(BlockPos.containing(x, 0, z));
        if (level.getWorldBorder().isWithinBounds(lead)) required.add(lead);
        required.add(center);
        for (int chunkX = before.x; chunkX <= after.x; chunkX++)
            for (int chunkZ = before.z; chunkZ <= after.z; chunkZ++) required.add(new ChunkPos(chunkX, chunkZ));
        var next = new ChunkPos(BlockPos.containing(x + 16.0 * dx, 0, z + 16.0 * dz));
        if (level.getWorldBorder().isWithinBounds(next)) required.add(next);
        request(level, required);
        ServerChunkCache chunks = level.getChunkSource();
        return required.stream().allMatch(chunk -> chunks.getChunkNow(chunk.x, chunk.z) != null);
    }

    private void request(ServerLevel level, Set<ChunkPos> required) {
        ServerChunkCache chunks = level.getChunkSource();
        // Releasing first means chunks left out of the new set lose their ticket even when the
        // budget is exhausted.
        held.removeIf(chunk -> {
            if (required.contains(chunk)) return false;
            chunks.removeRegionTicket(FLIGHT, chunk, TICKET_RADIUS, craft.getId());
            return true;
        });
        var budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        // Held chunks get their ticket re-added every 10 ticks to beat the 40-tick timeout; a new
        // ticket is placed only for a chunk not yet loaded and only while the level's budget
        // allows.
        for (var chunk : required) if (held.contains(chunk)) {
            if (craft.tickCount % 10 == 0)
                chunks.addRegionTicket(FLIGHT, chunk, TICKET_RADIUS, craft.getId());
        } else if (chunks.getChunkNow(chunk.x, chunk.z) == null && budget.take(level.getGameTime())) {
            chunks.addRegionTicket(FLIGHT, chunk, TICKET_RADIUS, craft.getId());
            held.add(chunk);
        }
    }

    void close() {
        if (held.isEmpty() || !(craft.level() instanceof ServerLevel level)) return;
        ServerChunkCache chunks = level.getChunkSource();
        for (var chunk : held)
            chunks.removeRegionTicket(FLIGHT, chunk, TICKET_RADIUS, craft.getId());
        held.clear();
    }

    private static final class Budget {
        private long tick = Long.MIN_VALUE;
        private int used;

        /**
         * The count resets on the first call in each new game tick, and the Long.MIN_VALUE start
         * forces that reset on the very first call; after two grants in a tick it returns false.
         */
        boolean take(long now) {
            if (tick != now) {
                tick = now;
                used = 0;
            }
            if (used >= MAX_REQUESTS_PER_TICK) return false;
            used++;
            return true;
        }
    }
}
