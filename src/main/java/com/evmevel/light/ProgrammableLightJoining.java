/*
 * Collects the Light blocks that join with an origin block by a breadth-first search over four
 * sides per block, through a Graph that supplies neighbours, load state and node data. A neighbour
 * joins when it is loaded and eligible against the root's node. Groups that reach LIMIT collapse
 * back to the origin alone. settle separately merges several signal inputs into one level and
 * powered state.
 */
package com.evmevel.light;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/** Pure same-identity, block-plane BFS for Light artwork. */
public final class ProgrammableLightJoining {
    public static final int LIMIT = 4096;

    public interface Graph<P> {
        P neighbor(P position, int side);
        boolean loaded(P position);
        Node node(P position);
    }

    public static final class Node {
        public final String block;
        public final int facing;
        public final int half;
        public final int face;
        public final boolean slab;
        public final boolean available;
        public final boolean join;
        public final boolean small;

        public final boolean on;

        public Node(String block, int facing, int half, int face, boolean slab,
                    boolean available, boolean join, boolean small, boolean on) {
            this.block = Objects.requireNonNull(block);
            this.facing = facing;
            this.half = half;
            this.face = face;
            this.slab = slab;
            this.available = available;
            this.join = join;
            this.small = small;
            this.on = on;
        }
    }

    /**
     * Candidates are compared against the root, not the current block, so the whole group shares
     * one identity. The slab half matters only for slab roots and the on state only when
     * matchState is set; the candidate itself must be available, joinable and not small.
     */
    public static boolean eligible(Node root, Node candidate, boolean matchState) {
        return candidate != null && root.block.equals(candidate.block)
                && root.facing == candidate.facing
                && (!root.slab || root.half == candidate.half)
                && candidate.available && candidate.join && !candidate.small
                && root.face == candidate.face
                && (!matchState || root.on == candidate.on);
    }

    public static <P> List<P> members(P origin, Node root, Graph<P> graph, boolean matchState) {
        // Non-joining or small roots always form a group of one.
        if (!root.join || root.small) return Collections.singletonList(origin);
        LinkedHashSet<P> result = new LinkedHashSet<>();
        ArrayDeque<P> queue = new ArrayDeque<>();
        result.add(origin);
        queue.add(origin);
        while (!queue.isEmpty()) {
            P current = queue.removeFirst();
            for (int side = 0; side < 4; side++) {
                P next = graph.neighbor(current, side);
                // Already collected positions are skipped before the graph is queried again.
                if (result.contains(next) || !graph.loaded(next)
                        || !eligible(root, graph.node(next), matchState)) continue;
                result.add(next);
                // Groups that reach the limit fall back to the single origin block.
                if (result.size() >= LIMIT) return Collections.singletonList(origin);
                queue.addLast(next);
            }
        }
        // The list is in discovery order, with the origin first.
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    public static final class Input {
        public final boolean numeric;
        public final boolean powered;
        public final int level;
        public Input(boolean numeric, int level, boolean powered) {
            this.numeric = numeric; this.level = level; this.powered = powered;
        }
    }

    public static final class Settlement {
        public final int level; // -1 means binary.
        public final boolean powered;

        private Settlement(int level, boolean powered) {
            this.level = level; this.powered = powered;
        }
    }

    public static Settlement settle(Iterable<Input> inputs) {
        boolean numeric = false, powered = false;
        int level = 0;
        for (Input input : inputs) {
            numeric |= input.numeric;
            powered |= input.powered;
            level = Math.max(level, input.level);
        }
        // Any numeric input makes the result numeric, with the highest level, and powered when
        // that level is above zero. Otherwise the level is -1 and powered is true if any input is.
        // Example: one powered and one unpowered binary input give -1 and true; no inputs give -1
        // and false.
        return new Settlement(numeric ? level : -1, numeric ? level > 0 : powered);
    }
}
