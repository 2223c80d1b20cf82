/*
 * Tracks which canopy hosts need their connection topology refreshed, and computes each host's
 * connection and roof masks. Neighbour-change and chunk-load events call queue, which records the
 * 16-block section origin only when canopy hosts sit inside that section. The post-tick handler
 * then takes that level's pending set and marks drawing hosts in a box around each section. A
 * level with 8192 or more queued sections switches to a single whole-level pass. The pending map
 * is shared across threads under the class lock, and the actual visiting happens outside that
 * lock.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.canopy.CanopyConnections;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Maintains mutual span metadata, queueing dirty sections only near existing canopy hosts. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeCanopyTopology {
    /**
     * Connectivity mask and roof mask; bits 1, 2, 4 and 8 stand for counter-clockwise, clockwise,
     * facing and opposite of the host's facing.
     */
    public record Masks(int mask, int roof) {
    }

    /**
     * The logicalAt endpoint search scans directions in this order, so it returns the first
     * qualifying candidate met in this sequence.
     */
    private static final Direction[] HORIZONTAL = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    /**
     * Holds one level's pending work. Once all is true the section set is emptied, and every later
     * queue call for that level returns early until the tick consumes the entry.
     */
    private static final class Dirty {
        final Set<BlockPos> sections = new HashSet<>();

        boolean all;
    }

    /**
     * Weak keys let an unloaded level be collected. Every read and write goes through the class
     * lock: queue and unload are synchronized, and tick removes the entry inside a synchronized
     * block.
     */
    private static final Map<Level, Dirty> PENDING = new WeakHashMap<>();

    private NativeCanopyTopology() {
    }

    /**
     * Only these two kinds count as opening hosts, and only opening hosts can own released
     * endpoint cells in logicalAt.
     */
    private static boolean opening(NativeCanopyEntity host) {
        return host.kind().equals("canopy") || host.kind().equals("long_canopy");
    }

    /**
     * Reads the span length from the built-in model dimensions. resolve uses it as the reach to
     * the opposite-side peer.
     */
    private static int length(NativeCanopyEntity host) {
        return NativeCanopyModels.builtin()
            .dimensions(host.kind())
            .length();
    }

    /** Resolves a direct host or extended endpoint to the logical canopy owning its recorded cell. */
    static NativeCanopyEntity logicalAt(Level level, BlockPos pos) {
        // A host stored directly at pos always wins over an extended endpoint.
        var direct = NativeCanopyLifecycle.at(level, pos);
        if (direct != null) {
            return direct;
        }
        // Otherwise it looks one and two blocks away in each horizontal direction. For example,
        // pos (0,64,0) with SOUTH at distance 2 tests a candidate at (0,64,2).
        for (var direction : HORIZONTAL) {
            for (int distance = 1; distance <= 2; distance++) {
                var candidate = NativeCanopyLifecycle.at(level, pos.relative(direction, distance));
                // A candidate is kept only if it is available, is an opening kind, and is its own
                // constituent, so only logical owners can claim endpoint cells.
                if (candidate == null || !candidate.available()
                    || !opening(candidate)
                    || NativeCanopyLifecycle.constituent(candidate) != candidate) {
                    continue;
                }
                // indexOf gives the position of pos in the candidate's footprint, or -1 when pos
                // is outside it. The candidate claims pos only when that index is in its released
                // set.
                var cells = NativeCanopyFootprint.cells(
                    candidate.kind(),
                    candidate.getBlockPos(),
                    candidate.facing(),
                    candidate.settings(),
                    candidate.links());
                if (candidate.links()
                    .released()
                    .contains(cells.indexOf(pos))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** Resolves the current logical mask and roof-suppressed render mask. */
    public static Masks resolve(NativeCanopyEntity host) {
        var level = host.getLevel();
        // A host with no level, or one that is unavailable or not installed, has no connections
        // and no roof bits.
        if (level == null || !host.available() || !NativeCanopyLifecycle.installed(host)) {
            return new Masks(0, 0);
        }
        int mask = 0;
        int roof = 0;
        var pos = host.getBlockPos();
        var facing = host.facing();
        // Bits 1, 2, 4 and 8 are visited in turn, and each maps to the side named in the Masks
        // comment, relative to the host's facing.
        for (int bit = 1; bit <= 8; bit <<= 1) {
            var direction = bit == 1
                ? facing.getCounterClockWise()
                : bit == 2 ? facing.getClockWise()
                    : bit == 4 ? facing : facing.getOpposite();
            // Only the opposite side reaches past the host's own span. For example, a north-facing
            // host of length 3 checks 3 blocks south for bit 8, while the other sides check one
            // block away.
            var peer = logicalAt(
                level,
                pos.relative(direction, bit == 8 ? length(host) : 1));
            // Glass hosts always connect to the logical owner rather than to an endpoint part.
            if (peer != null && host.kind().equals("regular_canopy_glass")) {
                peer = NativeCanopyLifecycle.constituent(peer);
            }
            // An opening host whose opposite-side peer faces back toward it is likewise resolved
            // to that peer's constituent.
            if (peer != null && opening(host)
                && bit == 8
                && peer.facing() == facing.getOpposite()) {
                peer = NativeCanopyLifecycle.constituent(peer);
            }
            if (peer == null || !peer.available()) {
                continue;
            }
            var other = peer.getBlockPos();
            // The connection rule gets both hosts' kind, length, facing and mount, the peer's
            // offset relative to this host, and whether the peer is its own constituent.
            if (!CanopyConnections.connects(
                bit,
                host.kind(),
                length(host),
                facing.get3DDataValue(),
                host.settings().data().mount,
                peer.kind(),
                length(peer),
                peer.facing().get3DDataValue(),
                peer.settings().data().mount,
                other.getX() - pos.getX(),
                other.getY() - pos.getY(),
                other.getZ() - pos.getZ(),
                NativeCanopyLifecycle.constituent(peer) == peer)) {
                continue;
            }
            // Connection and roof are tracked separately, so a side can be connected but still
            // have its roof suppressed.
            mask |= bit;
            // The roof bit is set unless the block one step toward that side resolves to an
            // available host whose constituent kind cuts the roof. This is one step even for bit
            // 8.
            var above = logicalAt(level, pos.relative(direction));
            if (above == null
                || !above.available()
                || !CanopyConnections.cutsRoof(NativeCanopyLifecycle.constituent(above)
                    .kind())) {
                roof |= bit;
            }
        }
        return new Masks(mask, roof);
    }

    /**
     * Records the section holding pos for the next tick of that level. Any thread may call it,
     * since it is synchronized on the class.
     */
    static synchronized void queue(Level level, BlockPos pos) {
        // Levels with no canopy members never collect pending work.
        if (level == null || !NativeCanopyTargets.hasMembers(level)) {
            return;
        }
        // Shifting right then left floors each coordinate to a multiple of 16, negatives included.
        // For example, (-1, 70, 33) becomes (-16, 64, 32).
        var section = new BlockPos(pos.getX() >> 4 << 4, pos.getY() >> 4 << 4, pos.getZ() >> 4 << 4);
        var dirty = PENDING.get(level);
        // A repeated section, or a level already marked all, needs no further work, so this check
        // runs before the costlier nearby test.
        if (dirty != null && (dirty.all || dirty.sections.contains(section))) {
            return;
        }
        // The nearby test covers exactly the 16-block cube of the section, so changes far from any
        // host are dropped.
        if (!NativeCanopyTargets.nearby(
            level,
            new AABB(
                section.getX(),
                section.getY(),
                section.getZ(),
                section.getX() + 16,
                section.getY() + 16,
                section.getZ() + 16))) {
            return;
        }
        if (dirty == null) {
            dirty = new Dirty();
            PENDING.put(level, dirty);
        }
        // Too many dirty sections: fall back to refreshing the whole level.
        if (dirty.sections.size() >= 8192) {
            // When the set is already at 8192, the incoming section is not added. The stored
            // sections are cleared because the whole-level flag covers them.
            dirty.sections.clear();
            dirty.all = true;
            return;
        }
        dirty.sections.add(section);
    }

    @SubscribeEvent
    public static void neighbors(BlockEvent.NeighborNotifyEvent event) {
        // Event level accessors that are not a Level are ignored.
        if (event.getLevel() instanceof Level level) {
            queue(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof Level level) {
            var pos = event.getChunk()
                .getPos();
            // Queues the minimum corner of every 16-block vertical slice of the loaded chunk
            // column, from the minimum build height up to, but not including, the maximum.
            for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y += 16) {
                queue(level, new BlockPos(pos.getMinBlockX(), y, pos.getMinBlockZ()));
            }
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        var level = event.getLevel();
        Dirty dirty;
        // Removing the entry under the lock means later queue calls start a fresh Dirty for the
        // next tick, while the visiting below runs without holding the lock.
        synchronized (NativeCanopyTopology.class) {
            dirty = PENDING.remove(level);
        }
        if (dirty == null) {
            return;
        }
        // Only available hosts whose current publication draws are told their topology changed.
        Consumer<NativeCanopyEntity> mark = host -> {
            if (host.available() && host.publication()
                .draws()) {
                host.topologyDirty();
            }
        };
        if (dirty.all) {
            // A box of ±30,000,000 blocks horizontally over the full build height stands in for
            // the whole level.
            NativeCanopyTargets.visit(
                level,
                new AABB(-3.0D * 10_000_000, level.getMinBuildHeight(), -3.0D * 10_000_000, 3.0D * 10_000_000,
                    level.getMaxBuildHeight(), 3.0D * 10_000_000),
                mark);
            return;
        }
        for (var section : dirty.sections) {
            // Each section's box is widened by 8 blocks on every side, giving a 32-block cube.
            // This way hosts just outside the section, whose connections may depend on it, are
            // marked too.
            NativeCanopyTargets.visit(
                level,
                new AABB(
                    section.getX() - 8,
                    section.getY() - 8,
                    section.getZ() - 8,
                    section.getX() + 24,
                    section.getY() + 24,
                    section.getZ() + 24),
                mark);
        }
    }

    @SubscribeEvent
    public static synchronized void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            // Pending work for an unloaded level is dropped at once rather than waiting for
            // weak-key collection.
            PENDING.remove(level);
        }
    }
}
