package com.evmevel.blocks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.util.math.BlockPos;

/**
 * Flood fill over four-neighbour connections in one plane.
 *
 * <p>The caller reports which neighbours are loaded. A scan that reaches an
 * unloaded neighbour is reported as incomplete.</p>
 */
public final class LoadedPlaneConnections {

    /** Default bound for the flood fill. */
    public static final int LIMIT = 4096;

    private LoadedPlaneConnections() {
    }

    /**
     * Collect a loaded, eligible four-neighbour connected component in one plane.
     *
     * @param loaded whether the neighbour is currently loaded
     * @param eligible whether that loaded neighbour takes part in the component
     */
    public static Set<BlockPos> collect(BlockPos start, PanelPlane plane,
                                        Predicate<BlockPos> loaded,
                                        Predicate<BlockPos> eligible) {
        // Drops the complete flag. Use scan to tell a partial set from a whole one.
        return scan(start, plane, loaded, eligible, LIMIT).members;
    }

    /**
     * The same fill with an extra predicate on each step from a member to a neighbour.
     */
    public static Set<BlockPos> collect(BlockPos start, PanelPlane plane,
                                        Predicate<BlockPos> loaded,
                                        Predicate<BlockPos> eligible,
                                        BiPredicate<BlockPos, BlockPos> edge) {
        return scan(start, plane, loaded, eligible, LIMIT, edge).members;
    }

    /** A lateral scan result. */
    public static final class Scan {
        /** Always non-empty; contains {@code start}. */
        public final Set<BlockPos> members;
        /** False when the limit was reached or a connectable neighbour was unloaded. */
        public final boolean complete;

        private Scan(Set<BlockPos> members, boolean complete) {
            this.members = members;
            this.complete = complete;
        }
    }

    /**
     * Collect connections without treating an unloaded neighbour as evidence that no
     * connection exists.
     */
    public static Scan scan(BlockPos start, PanelPlane plane,
                            Predicate<BlockPos> loaded,
                            Predicate<BlockPos> eligible,
                            int limit) {
        return scan(start, plane, loaded, eligible, limit, (from, to) -> true);
    }

    public static Scan scan(BlockPos start, PanelPlane plane,
                            Predicate<BlockPos> loaded,
                            Predicate<BlockPos> eligible,
                            int limit,
                            BiPredicate<BlockPos, BlockPos> edge) {
        // Insertion order keeps members breadth-first, with start first.
        Set<BlockPos> members = new LinkedHashSet<>();
        boolean complete = true;
        Deque<BlockPos> queue = new ArrayDeque<>();
        // start is added without testing loaded or eligible.
        members.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (int i = 0; i < 4; i++) {
                BlockPos next = current.func_177972_a(plane.neighbor(i));
                // The edge test runs before the load test, so an unloaded cell behind a rejected
                // edge does not make the scan incomplete.
                if (members.contains(next) || !edge.test(current, next)) continue;
                // An unloaded neighbour might connect, so it marks the result incomplete rather
                // than ending the fill.
                if (!loaded.test(next)) {
                    complete = false;
                    continue;
                }
                // Ineligible cells are not recorded and may be tested again from another member.
                if (!eligible.test(next)) continue;
                members.add(next);
                // Hitting the limit reports incomplete even if the component has exactly limit
                // members.
                if (members.size() >= limit) return new Scan(members, false);
                queue.addLast(next);
            }
        }
        return new Scan(members, complete);
    }
}
