/*
 * Collects the distinct owners reachable from a clicked cell through a breadth-first search of all
 * 26 neighbours. The caller supplies, through Access, how to find a cell's owner, how to step to a
 * neighbour and whether a step is allowed. The returned Result keeps the owners in discovery
 * order.
 */
package com.evmevel.items;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Flood-fills owners over the full 3x3x3 neighbourhood; more than MAX_CELLS cells yields no owners. */
public final class ConnectedCopySelection {
    public static final int MAX_CELLS = 4096;

    public interface Access<P> {
        P matchingOwner(P cell);
        P offset(P cell, int dx, int dy, int dz);
        // Whether the search may step from one cell to a neighbour; always by default.
        default boolean connects(P from, P next) { return true; }
    }

    public static final class Result<P> {
        public final List<P> owners;
        public final int cells;
        public final boolean exceeded;

        private Result(Set<P> owners, int cells, boolean exceeded) {
            this.owners = Collections.unmodifiableList(new ArrayList<P>(owners));
            this.cells = cells;
            this.exceeded = exceeded;
        }
    }

    public static <P> Result<P> discover(P clicked, P origin, Access<P> access) {
        Set<P> visited = new HashSet<P>();
        Set<P> owners = new LinkedHashSet<P>();
        ArrayDeque<P> pending = new ArrayDeque<P>();
        // Both the clicked cell and the origin seed the search; if they are equal, the second is
        // dropped by the visited check.
        pending.add(clicked); pending.add(origin);
        int cells = 0;
        while (!pending.isEmpty()) {
            P cell = pending.removeFirst();
            // Cells are deduplicated through visited, so P needs consistent equals and hashCode.
            if (!visited.add(cell)) continue;
            P owner = access.matchingOwner(cell);
            // Cells without a matching owner are neither counted nor expanded, so the search stops
            // at them.
            if (owner == null) continue;
            // The 4097th matched cell aborts with no owners, cells = 4097 and exceeded set.
            if (++cells > MAX_CELLS) return new Result<P>(
                    Collections.<P>emptySet(), cells, true);
            // Owners seen through several cells are kept once, in the order first found.
            owners.add(owner);
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) continue;
                    P next = access.offset(cell, x, y, z);
                    if (access.connects(cell, next)) pending.add(next);
                }
        }
        return new Result<P>(owners, cells, false);
    }

    private ConnectedCopySelection() {}
}
