/*
 * Computes redstone power for screens that may be joined into rectangles. Each ServerLevel has an
 * Epoch revision: changed increments it, which makes every Group built earlier in that level
 * stale. level(tile) rebuilds stale groups through NativeScreenGroups.discover, giving each
 * discovered rectangle one Group shared by all its members. A Group caches its members' highest
 * power once per game tick. Queries must run on the server thread.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.screen.ScreenJoinGeometry;
import com.evmevel.screen.ScreenRectangleGroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class NativeScreenJoinedPower {
    private NativeScreenJoinedPower() {}

    /**
     * Weak keys let an unloaded level be collected together with its epoch.
     */
    private static final Map<ServerLevel, Epoch> EPOCHS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A per-level counter. A Group is current only while its recorded revision equals this value.
     */
    private static final class Epoch {
        long revision;
    }

    private static Epoch epoch(ServerLevel level) {
        synchronized (EPOCHS) {
            return EPOCHS.computeIfAbsent(level, ignored -> new Epoch());
        }
    }

    /**
     * A snapshot of one joined rectangle, plus the epoch revision that was current when the Group
     * was built.
     */
    static final class Group {
        private final List<NativeScreenEntity> members;
        private final Epoch epoch;
        private final long revision;
        /**
         * Long.MIN_VALUE means no power has been cached yet.
         */
        private long tick = Long.MIN_VALUE;
        private boolean invalid;
        private int power;

        Group(ServerLevel level, List<NativeScreenEntity> members) {
            this.members = new ArrayList<>(members);
            this.epoch = NativeScreenJoinedPower.epoch(level);
            this.revision = epoch.revision;
        }

        /**
         * Emptying members makes knownMembers fall back to the tile alone until the group is
         * rebuilt.
         */
        void invalidate() {
            invalid = true;
            members.clear();
        }

        /**
         * Within one game time the cached value is returned. Otherwise it recomputes the maximum
         * over installed members; for example, powers 3, 0 and 7 give 7, and no members give 0. A
         * member that is no longer installed marks the group invalid but is skipped, so this tick
         * still gets a value. The next level(tile) call then rebuilds the group.
         */
        int level(ServerLevel level) {
            long now = level.getGameTime();
            if (tick == now) {
                return power;
            }
            tick = now;
            int next = 0;
            for (NativeScreenEntity tile : members) {
                if (!NativeScreenGroups.installed(level, tile)) {
                    invalid = true;
                    continue;
                }
                next = Math.max(next, NativeLoadedRedstonePower.level(
                        level, tile.getBlockPos()));
            }
            power = next;
            return next;
        }
    }

    /**
     * Returns null for non-server levels and throws when called from a thread other than the
     * server's.
     */
    private static ServerLevel authority(NativeScreenEntity tile) {
        if (tile.getLevel() instanceof ServerLevel level) {
            if (!level.getServer().isSameThread()) {
                throw new IllegalStateException("Screen power requires the server thread");
            }
            return level;
        }
        return null;
    }

    /**
     * The revision only increases on the server, but the tile's own group is invalidated either
     * way.
     */
    public static void changed(NativeScreenEntity tile) {
        ServerLevel level = authority(tile);
        if (level != null) {
            epoch(level).revision++;
        }
        if (tile.joinedPower != null) {
            tile.joinedPower.invalidate();
        }
    }

    /**
     * authority is called only for its thread check. Resetting tick forces a recompute on the next
     * query while keeping the membership.
     */
    public static void inputChanged(NativeScreenEntity tile) {
        authority(tile);
        if (tile.joinedPower != null) {
            tile.joinedPower.tick = Long.MIN_VALUE;
        }
    }

    static List<NativeScreenEntity> knownMembers(NativeScreenEntity tile) {
        Group group = tile.joinedPower;
        return group == null || group.members.isEmpty()
                ? List.of(tile)
                : List.copyOf(group.members);
    }

    /**
     * A negative activation mode falls back to 1 when redstone is enabled and to 0 otherwise. Mode
     * 0, or geometry that cannot join, leaves the tile alone. Otherwise level(tile) is called only
     * for its side effect of rebuilding groups, and its result is ignored.
     */
    static List<NativeScreenEntity> members(NativeScreenEntity tile) {
        NativeScreenSettings settings = tile.screenSettings();
        int mode = settings.activation().data().mode < 0
                ? (settings.scalar().redstoneEnabled ? 1 : 0)
                : settings.activation().data().mode;
        if (mode == 0 || !ScreenJoinGeometry.supports(tile.family(), settings.scalar().smallInput)) {
            return List.of(tile);
        }
        level(tile);
        return knownMembers(tile);
    }

    /**
     * Returns 0 off the server or when the tile is not installed. An unjoined tile reads power at
     * its own position only.
     */
    public static int level(NativeScreenEntity tile) {
        ServerLevel level = authority(tile);
        if (level == null || !NativeScreenGroups.installed(level, tile)) {
            return 0;
        }
        NativeScreenSettings settings = tile.screenSettings();
        int mode = settings.activation().data().mode < 0
                ? (settings.scalar().redstoneEnabled ? 1 : 0)
                : settings.activation().data().mode;
        if (mode == 0 || !ScreenJoinGeometry.supports(
                tile.family(), settings.scalar().smallInput)) {
            return NativeLoadedRedstonePower.level(level, tile.getBlockPos());
        }
        Group group = tile.joinedPower;
        // A Group is rebuilt when it is missing, has been invalidated, or was created under an
        // older epoch revision.
        if (group == null || group.invalid || group.revision != group.epoch.revision) {
            ScreenRectangleGroups.Result<NativeScreenEntity> discovered =
                    NativeScreenGroups.discover(tile, true);
            if (discovered == null) {
                return 0;
            }
            // Each discovered rectangle gets its own Group, so the neighbours found in the same
            // pass are regrouped as well.
            for (List<NativeScreenEntity> rectangle : discovered.rectangles) {
                Group next = new Group(level, rectangle);
                for (NativeScreenEntity member : rectangle) {
                    member.joinedPower = next;
                }
            }
            // Read again because the loop above replaced the tile's group.
            group = tile.joinedPower;
        }
        return group.level(level);
    }
}
