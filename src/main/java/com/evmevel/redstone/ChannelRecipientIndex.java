/*
 * Stores each recipient's snapshotted position and files the recipient in three grids at once, one
 * for each cell size from ChannelSpatialPolicy. A radius query then scans the 27 cells around the
 * source in the single grid whose tier matches that radius, and an exact distance test decides the
 * result. put always removes the old entry first, and remove recomputes keys from the stored
 * position, so the grid entries follow the position map. Counters gets one call per probed cell
 * and one per tested candidate.
 */
package com.evmevel.redstone;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Spatial index of recipient members, kept in three grid tiers of growing cell size.
 */
public abstract class ChannelRecipientIndex<M, P> {
    public interface Counters {
        void bucketVisited();

        void candidateVisited();
    }

    protected abstract P snapshot(P position);

    protected abstract int x(P position);

    protected abstract int y(P position);

    protected abstract int z(P position);

    private final Counters stats;
    /**
     * Identity maps match recipients by reference, not by equals.
     */
    private final Map<M, P> positions = new IdentityHashMap<M, P>();
    /**
     * Indexes 0, 1 and 2 hold cells of size 16, 64 and 256, and every indexed recipient is present
     * in all three.
     */
    private final Map<Long, Set<M>>[] grids = grids();

    protected ChannelRecipientIndex(Counters stats) {
        this.stats = stats;
    }

    private static <M> Map<Long, Set<M>>[] grids() {
        return new Map[]{new HashMap<Long, Set<M>>(), new HashMap<Long, Set<M>>(), new HashMap<Long, Set<M>>()};
    }

    private static <M> Set<M> identitySet() {
        return Collections.<M>newSetFromMap(new IdentityHashMap<M, Boolean>());
    }

    private long key(P pos, int size) {
        return ChannelSpatialPolicy.key(x(pos), y(pos), z(pos), size);
    }

    public final P position(M recipient) {
        return positions.get(recipient);
    }

    public final boolean isEmpty() {
        return positions.isEmpty();
    }

    public final void put(M recipient, P pos) {
        // Without this, a moved recipient would also stay listed in the cells of its previous
        // position.
        remove(recipient);
        positions.put(recipient, snapshot(pos));
        for (int tier = 0; tier < 3; tier++) {
            long key = key(pos, ChannelSpatialPolicy.cellSize(tier));
            Set<M> set = grids[tier].get(key);
            if (set == null) {
                set = identitySet();
                grids[tier].put(key, set);
            }
            set.add(recipient);
        }
    }

    public final void remove(M recipient) {
        P old = positions.remove(recipient);
        if (old == null) {
            return;
        }
        for (int tier = 0; tier < 3; tier++) {
            long key = key(old, ChannelSpatialPolicy.cellSize(tier));
            Set<M> set = grids[tier].get(key);
            if (set == null) {
                continue;
            }
            set.remove(recipient);
            // Empty cell sets are dropped so the grids hold only occupied cells.
            if (set.isEmpty()) {
                grids[tier].remove(key);
            }
        }
    }

    /**
     * Finds every recipient within the given range of a position.
     * Range zero is the explicit unlimited sentinel and therefore returns all recipients.
     */
    public final Set<M> find(P source, int radius) {
        Set<M> found = identitySet();
        // Zero copies every recipient into a fresh set, so callers can change the result without
        // touching the index.
        if (radius == 0) {
            found.addAll(positions.keySet());
            return found;
        }
        if (radius < 0) {
            return found;
        }
        // For radius 40 the tier is 1 with 64-wide cells; a source at x 100 is in cell 1, so cells
        // 0 to 2 cover x 0..191, which contains 60..140.
        int tier = ChannelSpatialPolicy.tier(radius);
        int size = ChannelSpatialPolicy.cellSize(tier);
        int cx = Math.floorDiv(x(source), size);
        int cy = Math.floorDiv(y(source), size);
        int cz = Math.floorDiv(z(source), size);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    stats.bucketVisited();
                    Set<M> bucket = grids[tier].get(ChannelSpatialPolicy.packedCell(cx + dx, cy + dy, cz + dz));
                    if (bucket == null) {
                        continue;
                    }
                    for (M recipient : bucket) {
                        stats.candidateVisited();
                        P recipientPos = positions.get(recipient);
                        // Sharing a cell is only a coarse filter; the Euclidean test decides
                        // membership.
                        if (ChannelSpatialPolicy.finiteContains(x(source), y(source), z(source), x(recipientPos), y(recipientPos), z(recipientPos), radius)) {
                            found.add(recipient);
                        }
                    }
                }
            }
        }
        return found;
    }

}
