/*
 * Checks that the occupied platform cells on a two-axis grid, bounded by arm tips, form one
 * face-connected piece covering every tip. It returns that piece as an unmodifiable set, or throws
 * IllegalArgumentException for the first rule broken.
 */
package com.evmevel.gear.core;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Pure occupancy rule for a joined-arm platform. The platform blocks must
 * form one face-connected component touching every arm tip.
 */
public final class JoinedPlatform {
    public static final int MAX_SPAN = 64;
    public static final int MAX_RANGE = 32;

    /**
     * hashCode mixes both coordinates consistently with equals, so cells serve as HashSet keys.
     */
    public static final class Cell {
        public final int u;
        public final int v;

        public Cell(int u, int v) {
            this.u = u;
            this.v = v;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).u == u && ((Cell) o).v == v;
        }

        @Override
        public int hashCode() {
            return 31 * u + v;
        }
    }

    /** Validate the supported rectangle and return the platform's face-connected component. */
    public static Set<Cell> connected(Collection<Cell> supports, Collection<Cell> occupied) {
        // Requires between 2 and MAX_SPAN supports; duplicate supports still count toward this
        // size.
        if (supports.size() < 2 || supports.size() > MAX_SPAN) {
            throw new IllegalArgumentException("Join between two and " + MAX_SPAN + " arms");
        }
        int minU = Integer.MAX_VALUE;
        int minV = Integer.MAX_VALUE;
        int maxU = Integer.MIN_VALUE;
        int maxV = Integer.MIN_VALUE;
        for (Cell c : supports) {
            minU = Math.min(minU, c.u);
            minV = Math.min(minV, c.v);
            maxU = Math.max(maxU, c.u);
            maxV = Math.max(maxV, c.v);
        }
        // Limits the coordinate difference rather than the cell count, in long arithmetic so
        // extreme coordinates cannot overflow.
        if ((long) maxU - minU > MAX_SPAN || (long) maxV - minV > MAX_SPAN) {
            throw new IllegalArgumentException("Joined platform span exceeds " + MAX_SPAN + " blocks");
        }
        Set<Cell> anchors = new HashSet<>(supports);
        // Each corner of the supports' bounding rectangle must itself be a support. Example: tips
        // (0,0) and (3,2) alone fail because (0,2) is missing, while tips (0,0) and (4,0) pass
        // because the corners collapse onto them.
        for (Cell corner : Arrays.asList(
                new Cell(minU, minV), new Cell(minU, maxV),
                new Cell(maxU, minV), new Cell(maxU, maxV))) {
            if (!anchors.contains(corner)) {
                throw new IllegalArgumentException("Place an enabled arm at every platform corner");
            }
        }

        Set<Cell> cells = new HashSet<>();
        // Duplicate occupied cells collapse in the set, and any cell outside the rectangle fails.
        for (Cell c : occupied) {
            if (c.u < minU || c.u > maxU || c.v < minV || c.v > maxV) {
                throw new IllegalArgumentException("Platform cell outside the supported rectangle");
            }
            cells.add(c);
        }
        if (!cells.containsAll(anchors)) {
            throw new IllegalArgumentException("Connect the platform to every arm tip");
        }

        Set<Cell> seen = new HashSet<>();
        ArrayDeque<Cell> pending = new ArrayDeque<>();
        // Any support works as the start, since all supports were just shown to be occupied.
        Cell first = supports.iterator().next();
        seen.add(first);
        pending.add(first);
        while (!pending.isEmpty()) {
            Cell c = pending.removeFirst();
            for (Cell next : Arrays.asList(
                    new Cell(c.u - 1, c.v), new Cell(c.u + 1, c.v),
                    new Cell(c.u, c.v - 1), new Cell(c.u, c.v + 1))) {
                if (cells.contains(next) && seen.add(next)) {
                    pending.addLast(next);
                }
            }
        }
        // Runs before the size test, so a gap between tips reports the corner message rather than
        // the loose-block one.
        if (!seen.containsAll(anchors)) {
            throw new IllegalArgumentException("Connect all platform corners with face-adjacent blocks");
        }
        // Every occupied cell must belong to the connected component.
        if (seen.size() != cells.size()) {
            throw new IllegalArgumentException("Connect loose platform blocks before moving");
        }
        return Collections.unmodifiableSet(seen);
    }

    private JoinedPlatform() {}
}
