/*
 * Finds connected groups of compatible panels in one vertical plane and splits them into
 * rectangles. capture() floods breadth-first from an origin along right, left, up and down,
 * stopping once LIMIT members are found. partition() then projects the members to 2D cells, splits
 * them with JoinedRectangles and gives each member a NativePanelLayout keyed by its packed
 * position. neighborMask encodes which of the four in-plane neighbours pass a predicate.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.surface.JoinedRectangles;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

final class NativePanelGroups {
    /**
     * Largest group size; groups that reach it are treated as capped.
     */
    static final int LIMIT = 4096;

    enum Mode {
        MATERIAL,
        APERTURE,
        GLASS;

        /**
         * MATERIAL needs equal main and layout values; the other modes need both sides to allow
         * joining and to share a shape value.
         */
        boolean sameSettings(int mainA, int layoutA, boolean joinA, int shapeA,
                             int mainB, int layoutB, boolean joinB, int shapeB) {
            return this == MATERIAL
                    ? mainA == mainB && layoutA == layoutB
                    : joinA && joinB && shapeA == shapeB;
        }
    }

    record Capture<T>(Map<BlockPos, T> members, Map<Long, NativePanelLayout> layouts, boolean capped) {}

    static <T> Capture<T> capture(BlockPos origin, Direction right, T root,
                                  Function<BlockPos, T> compatible) {
        // The default edge predicate allows every step.
        return capture(origin, right, root, compatible, (a, b) -> true);
    }

    static <T> Capture<T> capture(BlockPos origin, Direction right, T root,
                                  Function<BlockPos, T> compatible,
                                  BiPredicate<BlockPos, BlockPos> edge) {
        Map<BlockPos, T> members = new LinkedHashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        members.put(origin, root);
        queue.add(origin);
        // Only in-plane steps are taken, so the group never spreads along the panel's depth axis.
        Direction[] steps = {right, right.getOpposite(), Direction.UP, Direction.DOWN};
        while (!queue.isEmpty() && members.size() < LIMIT) {
            BlockPos pos = queue.remove();
            for (Direction direction : steps) {
                BlockPos next = pos.relative(direction);
                // Visited and disallowed steps are skipped; compatible returns null for positions
                // that don't belong.
                if (members.containsKey(next) || !edge.test(pos, next)) continue;
                T other = compatible.apply(next);
                if (other == null) continue;
                members.put(next, other);
                queue.add(next);
                // Stops the inner loop at the cap; the outer loop condition then ends the search.
                if (members.size() >= LIMIT) break;
            }
        }
        // A group of exactly LIMIT members also counts as capped.
        boolean capped = members.size() >= LIMIT;
        return new Capture<>(members,
                partition(members.keySet(), right, Direction.UP, capped,
                        pos -> false, pos -> false), capped);
    }

    static Map<Long, NativePanelLayout> partition(Set<BlockPos> members, Direction right, Direction up,
                                                  boolean capped, Predicate<BlockPos> flipU,
                                                  Predicate<BlockPos> flipV) {
        Map<Long, NativePanelLayout> layouts = new HashMap<>();
        // Capped groups are not partitioned: every member gets the UNIT layout.
        if (capped) {
            for (BlockPos pos : members) layouts.put(pos.asLong(), NativePanelLayout.UNIT);
            return Map.copyOf(layouts);
        }
        Map<Long, BlockPos> cells = new HashMap<>();
        for (BlockPos pos : members) {
            // Each position becomes a 2D cell of its right and up coordinates; with right = EAST,
            // (5, 70, -3) maps to (5, 70).
            cells.put(JoinedRectangles.cell(axis(pos, right), axis(pos, up)), pos);
        }
        for (JoinedRectangles.Rect rect : JoinedRectangles.partition(cells.keySet())) {
            // Each cell in a rectangle gets its column and row within it, plus the rectangle's
            // size and the flips.
            for (int y = 0; y < rect.height; y++) for (int x = 0; x < rect.width; x++) {
                BlockPos pos = cells.get(JoinedRectangles.cell(rect.x + x, rect.y + y));
                layouts.put(pos.asLong(), new NativePanelLayout(x, y, rect.width, rect.height, flipU.test(pos), flipV.test(pos)));
            }
        }
        return Map.copyOf(layouts);
    }

    private static int axis(BlockPos pos, Direction direction) {
        // The dot product with the direction's step; for WEST, x = 5 gives -5.
        return pos.getX() * direction.getStepX()
                + pos.getY() * direction.getStepY()
                + pos.getZ() * direction.getStepZ();
    }

    static int neighborMask(BlockPos pos, Direction right, Predicate<BlockPos> compatible) {
        // Bits are left 1, right 2, below 4 and above 8; for example, left plus above gives 9.
        int mask = 0;
        if (compatible.test(pos.relative(right.getOpposite()))) mask |= 1;
        if (compatible.test(pos.relative(right))) mask |= 2;
        if (compatible.test(pos.below())) mask |= 4;
        if (compatible.test(pos.above())) mask |= 8;
        return mask;
    }

    private NativePanelGroups() {}
}
