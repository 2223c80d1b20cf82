/*
 * Covers a set of packed grid cells with non-overlapping rectangles using a greedy row-first scan.
 * cell, x and y convert between coordinates and the packed long, and Rect compares by position and
 * size.
 */
package com.evmevel.surface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Comparator;

/**
 * Splits a joined group of grid cells into rectangles, so each rectangle can carry one stretched
 * artwork. Cells are packed into a long by cell(x, y).
 */
public abstract class JoinedRectangles {
    protected JoinedRectangles() {
    }

    public static final class Rect {
        public final int x, y, width, height;

        public Rect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Rect r && r.x == x && r.y == y && r.width == width && r.height == height;
        }

        @Override
        public int hashCode() {
            return ((x * 31 + y) * 31 + width) * 31 + height;
        }

        @Override
        public String toString() {
            return "Rect[" + x + "," + y + " " + width + "x" + height + "]";
        }
    }

    /** x in the high 32 bits, y in the low 32. */
    public static long cell(int x, int y) {
        // The mask stops a negative y from filling the high half, so cell(3, -1) is
        // 0x00000003FFFFFFFF.
        return (long) x << 32 | y & 0xFFFFFFFFL;
    }

    public static int x(long cell) {
        // The arithmetic shift keeps the sign of x, and the int cast of the low half gives y back.
        return (int) (cell >> 32);
    }

    public static int y(long cell) {
        return (int) cell;
    }

    /**
     * Greedy cover, deterministic for a given set: from the lowest row and leftmost free cell, take
     * the longest run along the row, then grow it down while every cell below the run is free.
     */
    public static List<Rect> partition(Set<Long> cells) {
        // The scan visits cells by y and then by x, whatever order the input set has.
        TreeSet<Long> order = new TreeSet<>(Comparator.comparingInt(JoinedRectangles::y).thenComparingInt(JoinedRectangles::x));
        order.addAll(cells);
        Set<Long> free = new HashSet<>(cells);
        List<Rect> result = new ArrayList<>();
        for (long start : order) {
            // Cells already taken by an earlier rectangle are skipped.
            if (!free.contains(start)) continue;
            int x0 = x(start), y0 = y(start), width = 0;
            while (free.contains(cell(x0 + width, y0))) width++;
            int height = 1;
            grow:
            while (true) {
                for (int dx = 0; dx < width; dx++) {
                    // Leaving grow keeps height at the last row that was fully free.
                    if (!free.contains(cell(x0 + dx, y0 + height))) break grow;
                }
                height++;
            }
            for (int dy = 0; dy < height; dy++) {
                for (int dx = 0; dx < width; dx++) free.remove(cell(x0 + dx, y0 + dy));
            }
            // Cells (0,0), (1,0), (0,1), (1,1), (0,2) give 0,0 2x2 and then 0,2 1x1; an empty set
            // gives an empty list.
            result.add(new Rect(x0, y0, width, height));
        }
        return result;
    }
}
