/*
 * Gives each block of a joined Light plane the rectangle of the plane its artwork spans, and works
 * out which faces of a Light block stay visible. regions reads plane coordinates through two
 * caller-supplied functions. It makes a single region when the members exactly fill their bounding
 * box, and otherwise partitions the cells with JoinedRectangles.
 */
package com.evmevel.light;

import com.evmevel.surface.JoinedRectangles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/** Splits a joined Light plane into rectangular artwork regions. */
public final class ProgrammableLightArtwork {
    private ProgrammableLightArtwork() {}

    public static final class Region {
        public final int minRight;
        public final int minUp;
        public final int columns;
        public final int rows;

        Region(int right, int up, int width, int height) {
            minRight = right;
            minUp = up;
            columns = width;
            rows = height;
        }

        /**
         * Texture spans in 0..16 for the block at a plane coordinate, with rows counted down from
         * the top. Example: columns 4, minRight 10, axis 12 gives left 8 and right 12; rows 2,
         * minUp 5, axis 5 gives top 8 and bottom 16.
         */
        public double left(int axis) { return (axis - minRight) * 16.0 / columns; }
        public double right(int axis) { return (axis - minRight + 1) * 16.0 / columns; }
        public double top(int axis) { return (rows - 1 - (axis - minUp)) * 16.0 / rows; }
        public double bottom(int axis) { return (rows - (axis - minUp)) * 16.0 / rows; }
    }

    public static <P> Map<P, Region> regions(List<P> members,
                                             ToIntFunction<P> rightOf, ToIntFunction<P> upOf) {
        // Empty memberships and those of 4096 or more members are rejected.
        if (members.isEmpty() || members.size() >= 0x1000)
            throw new IllegalArgumentException("Invalid bounded Light artwork membership");
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        Map<Long, P> positions = new HashMap<>();
        for (P pos : members) {
            int right = rightOf.applyAsInt(pos);
            int up = upOf.applyAsInt(pos);
            x0 = Math.min(x0, right);
            x1 = Math.max(x1, right);
            y0 = Math.min(y0, up);
            y1 = Math.max(y1, up);
            if (positions.put(JoinedRectangles.cell(right, up), pos) != null)
                throw new IllegalArgumentException("Duplicate Light plane coordinate");
        }
        Map<P, Region> result = new HashMap<>();
        // Long arithmetic keeps widely spread coordinates from overflowing. Because duplicates
        // were already rejected, a count equal to the member count means the box is full, as with
        // six members covering 3 by 2.
        long boundingCells = (long) (x1 - x0 + 1) * (y1 - y0 + 1);
        if (boundingCells == members.size()) {
            Region region = new Region(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
            for (P pos : members) result.put(pos, region);
        } else for (JoinedRectangles.Rect rect : JoinedRectangles.partition(positions.keySet())) {
            Region region = new Region(rect.x, rect.y, rect.width, rect.height);
            for (int y = rect.y; y < rect.y + rect.height; y++) for (int x = rect.x;
                    x < rect.x + rect.width; x++) result.put(positions.get(JoinedRectangles.cell(x, y)), region);
        }
        // A partition cell without a member stores under a null key, and an uncovered member
        // leaves the size short; either case fails here.
        if (result.size() != members.size() || result.containsKey(null))
            throw new IllegalStateException("Incomplete Light artwork partition");
        return result;
    }

    public static int visibleFaces(boolean small, int loaded, int sameBlock,
                                   int smallNeighbors, int mismatchedHalf) {
        if (((loaded | sameBlock | smallNeighbors
                | mismatchedHalf) & ~ALL_FACES) != 0)
            throw new IllegalArgumentException("Invalid Light coverage bits");
        // A face is hidden only when its bit is set in both loaded and sameBlock and clear in both
        // smallNeighbors and mismatchedHalf; small lights show all six. Example: loaded 3,
        // sameBlock 1 and the others 0 gives 62.
        return small ? ALL_FACES : ALL_FACES & ~(loaded & sameBlock
                & ~smallNeighbors & ~mismatchedHalf);
    }

    private static final int ALL_FACES = (1 << 6) - 1;
}
