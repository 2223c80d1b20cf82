/*
 * Tracks which block entities depend on which cached groups, keyed by owner and slot, and
 * invalidates those groups when blocks or chunks inside their watched boxes change or when the
 * owner goes away. Owners are held weakly, so each entry point first calls prepare, which rebuilds
 * the per-group reference counts and the running cell total whenever the map has shrunk unseen.
 * Group cell counts are re-read after every invalidation. observe enforces two caps: it refuses
 * new owners past MAX_OWNERS, and it invalidates groups until the total falls within MAX_CELLS.
 * All public methods synchronize on the class, so the shared static state is only touched under
 * that one lock.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.fluid.ContainedFluidHost;
import com.evmevel.neoforge.fluid.NativeFluidWorld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NativeJoinDependencies {
    public static final int MAX_OWNERS = 8192;
    public static final int MAX_CELLS = 131072;

    /**
     * Inclusive axis-aligned box that starts inverted, with the minimum at MAX_VALUE and the
     * maximum at MIN_VALUE, so it overlaps ordinary boxes only after include has widened it.
     */
    public static final class Bounds {
        private int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0, x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;

        public void include(BlockPos pos) {
            x0 = Math.min(x0, pos.getX());
            y0 = Math.min(y0, pos.getY());
            z0 = Math.min(z0, pos.getZ());
            x1 = Math.max(x1, pos.getX());
            y1 = Math.max(y1, pos.getY());
            z1 = Math.max(z1, pos.getZ());
        }

        public boolean contains(BlockPos pos) {
            return intersects(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
        }

        /**
         * Inclusive overlap test on all three axes: with x0..x1 = 0..10, a query spanning 10..20
         * overlaps because the faces touch at 10.
         */
        public boolean intersects(int ax, int ay, int az, int bx, int by, int bz) {
            return x0 <= bx && x1 >= ax && y0 <= by && y1 >= ay && z0 <= bz && z1 >= az;
        }
    }

    public interface Group {
        int retainedCells();
        void invalidateDependency();
    }

    private record Watch(Bounds bounds, Group group) {}

    /**
     * Maps each owner to its watches by slot, and a new watch on the same slot replaces the old
     * one. Weak keys let block entities disappear without forget being called, which is what
     * prepare detects.
     */
    private static final Map<BlockEntity, Map<Integer, Watch>> OWNERS = new WeakHashMap<>();

    /**
     * references counts the (owner, slot) watches that point at a group; cells is the group's last
     * reported size, already included in retainedCells.
     */
    private static final class Weight {
        int references;
        int cells;
    }

    /**
     * Identity keys, so distinct group objects are counted separately even if they compare equal.
     */
    private static final Map<Group, Weight> WEIGHTS = new IdentityHashMap<>();
    private static int retainedCells;
    /**
     * Owner count as of the last reconciliation; when OWNERS.size() differs, entries were
     * collected and the weights are stale.
     */
    private static int accountedOwners;

    private static void add(Group group) {
        WEIGHTS.computeIfAbsent(group, ignored -> new Weight()).references++;
    }

    /**
     * When the last watch goes, its cells leave the total and the weight is dropped; unknown
     * groups are ignored.
     */
    private static void release(Group group) {
        Weight weight = WEIGHTS.get(group);
        if (weight == null || --weight.references != 0) return;
        retainedCells -= weight.cells;
        WEIGHTS.remove(group);
    }

    /**
     * Adds only the change since the last read: a group that went from 40 to 25 cells lowers
     * retainedCells by 15. Untracked groups are skipped, so they never enter the total.
     */
    private static void refresh(Group group) {
        Weight weight = WEIGHTS.get(group);
        if (weight == null) return;
        int cells = group.retainedCells();
        retainedCells += cells - weight.cells;
        weight.cells = cells;
    }

    private static void invalidate(Group group) {
        group.invalidateDependency();
        refresh(group);
    }

    // Rebuilds the weights whenever weakly held owners were collected behind our back.
    private static void prepare() {
        // Loops because more owners can be collected during a rebuild; accountedOwners is set to
        // the size seen at the start of the pass, so any further shrink forces another pass.
        while (OWNERS.size() != accountedOwners) {
            int before = OWNERS.size();
            WEIGHTS.clear();
            retainedCells = 0;
            for (Map<Integer, Watch> watches : OWNERS.values()) {
                for (Watch watch : watches.values()) add(watch.group);
            }
            for (Group group : WEIGHTS.keySet()) refresh(group);
            accountedOwners = before;
        }
    }

    public static synchronized boolean observe(BlockEntity owner, int slot, Bounds bounds, Group group) {
        return observe(List.of(owner), slot, bounds, group);
    }

    public static synchronized boolean observe(
        Collection<? extends BlockEntity> owners,
        int slot,
        Bounds bounds,
        Group group
    ) {
        prepare();
        Set<BlockEntity> added = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockEntity owner : owners) {
            if (!OWNERS.containsKey(owner)) added.add(owner);
        }
        // Only owners not yet present count against the cap: with 8191 stored and two new ones,
        // 8193 exceeds 8192, so nothing is recorded and the group is invalidated instead.
        if (OWNERS.size() + added.size() > MAX_OWNERS) {
            invalidate(group);
            return false;
        }
        for (BlockEntity owner : owners) {
            Watch previous = OWNERS.computeIfAbsent(owner, ignored -> new HashMap<>())
                .put(slot, new Watch(bounds, group));
            // Reusing a slot with the same group leaves its count alone; a different group
            // releases the old one before the new one is counted.
            if (previous == null || previous.group != group) {
                if (previous != null) release(previous.group);
                add(group);
            }
        }
        accountedOwners += added.size();
        // A second prepare catches owners collected during the puts, before the new group's cells
        // are read.
        prepare();
        refresh(group);
        if (retainedCells <= MAX_CELLS) return true;
        // Evicts in identity-map order, which may include the group just observed; observe still
        // returns true because the watches were recorded.
        for (Group candidate : WEIGHTS.keySet()) {
            if (retainedCells <= MAX_CELLS) break;
            invalidate(candidate);
        }
        return true;
    }

    public record Stats(int owners, int cells) {}

    public static synchronized Stats stats() {
        prepare();
        return new Stats(OWNERS.size(), retainedCells);
    }

    public static synchronized void changed(Level level, BlockPos pos) {
        invalidate(level, pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
    }

    public static synchronized void chunk(Level level, int x, int z) {
        // Chunk coordinates become block columns over the whole height: chunk x = 2 covers blocks
        // 32..47, and chunk x = -1 covers -16..-1.
        invalidate(level, x << 4, Integer.MIN_VALUE, z << 4,
            (x << 4) + 15, Integer.MAX_VALUE, (z << 4) + 15);
    }

    private static void invalidate(Level level, int x0, int y0, int z0, int x1, int y1, int z1) {
        prepare();
        List<ContainedFluidHost> queued = new ArrayList<>();
        for (Map.Entry<BlockEntity, Map<Integer, Watch>> owner : OWNERS.entrySet()) {
            BlockEntity key = owner.getKey();
            if (key == null || key.getLevel() != level) continue;
            boolean changed = false;
            for (Watch watch : owner.getValue().values()) {
                if (!watch.bounds.intersects(x0, y0, z0, x1, y1, z1)) continue;
                invalidate(watch.group);
                changed = true;
            }
            // Hosts are gathered and queued only after the walk over OWNERS ends, once per owner
            // however many of its watches matched.
            if (changed && key instanceof ContainedFluidHost host && !key.isRemoved()) queued.add(host);
        }
        for (ContainedFluidHost host : queued) NativeFluidWorld.queue(host);
    }

    public static synchronized void forget(BlockEntity owner) {
        prepare();
        Map<Integer, Watch> removed = OWNERS.remove(owner);
        if (removed != null) {
            // Keeps the tally in step so the following prepare does not rebuild.
            accountedOwners--;
            for (Watch watch : removed.values()) {
                // Invalidating before releasing lets refresh still find the weight, so release
                // subtracts the group's current cell count.
                invalidate(watch.group);
                release(watch.group);
            }
        }
        prepare();
    }

    public static synchronized void unload(Level level) {
        prepare();
        Iterator<Map.Entry<BlockEntity, Map<Integer, Watch>>> owners = OWNERS.entrySet().iterator();
        while (owners.hasNext()) {
            Map.Entry<BlockEntity, Map<Integer, Watch>> owner = owners.next();
            // Entries whose key is null are dropped along with those of the unloading level.
            if (owner.getKey() != null && owner.getKey().getLevel() != level) continue;
            for (Watch watch : owner.getValue().values()) {
                invalidate(watch.group);
                release(watch.group);
            }
            owners.remove();
            accountedOwners--;
        }
        prepare();
    }

    private NativeJoinDependencies() {}
}
