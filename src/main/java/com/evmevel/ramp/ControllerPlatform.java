package com.evmevel.ramp;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The platform a ramp controller moves: which cells it takes, how each cell is cut into treads of
 * treadPixels (a power of two, 1 to 16) along the run, and how far each tread travels. Offsets are
 * in blocks: start at the first tread of the run, end at the last, shaped by the interpolation
 * profile (0 linear, 1 smooth, 2 eased).
 */
public final class ControllerPlatform {
    public static final int MAX_CELLS = 4096, MAX_DURATION = 8192;
    /** Ticks per block of travel by speed: 0 fast, 1 normal, 2 slow. */
    private static final int[] TICKS_PER_BLOCK = {5, 10, 20};

    private ControllerPlatform() {
    }

    public static final class Cell {
        public final int x, y, z;

        public Cell(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Cell offset(int dx, int dy, int dz) {
            return new Cell(x + dx, y + dy, z + dz);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Cell c && c.x == x && c.y == y && c.z == z;
        }

        @Override
        public int hashCode() {
            return (x * 31 + y) * 31 + z;
        }

        @Override
        public String toString() {
            return "Cell[" + x + ", " + y + ", " + z + "]";
        }
    }

    public static boolean validTreadPixels(int pixels) {
        return pixels >= 1 && pixels <= 16 && Integer.bitCount(pixels) == 1;
    }

    /** The next valid tread size up or down, staying within 1..16. */
    public static int stepTreadPixels(int pixels, boolean larger) {
        int value = Math.max(1, Math.min(16, pixels));
        if (larger) {
            return Math.min(16, Integer.highestOneBit(value) * 2);
        }
        return validTreadPixels(value) ? Math.max(1, value / 2) : Integer.highestOneBit(value);
    }

    /** ceil(16 / pixels): 8 gives 2 and 3 gives 6. */
    public static int treadCount(int pixels) {
        return (16 + pixels - 1) / pixels;
    }

    public static double treadStart(int step, int pixels) {
        return Math.min(1.0, step * pixels / 16.0);
    }

    public static double treadEnd(int step, int pixels) {
        return Math.min(1.0, (step + 1) * pixels / 16.0);
    }

    /** Share of the run at 0..1 after the profile: 0 linear, 1 smoothstep, 2 eased out. */
    public static double profile(double section, int interpolation) {
        double s = Math.max(0.0, Math.min(1.0, section));
        switch (interpolation) {
            case 1: return s * s * (3 - 2 * s);
            case 2: return Math.sin(s * Math.PI / 2);
            default: return s;
        }
    }

    /**
     * Travel in blocks of one tread at a pose (0 retracted, 1 deployed). Tread step of row lies
     * at section (row * treads + step) / (length * treads - 1) along the run and deploys to
     * start + (end - start) * profile(section). An elevator moves as one piece to end.
     */
    public static double offsetPixels(int row, int step, int length, int treadPixels, double start, double end,
            double pose, boolean elevator, boolean fast, int interpolation) {
        if (elevator) {
            return pose * end;
        }
        int count = treadCount(treadPixels);
        int total = Math.max(1, length) * count - 1;
        double section = total <= 0 ? 0.0 : (double) (row * count + step) / total;
        return pose * (start + (end - start) * profile(section, interpolation));
    }

    /** Ticks to move the longer of the platform length and the travel, by speed. */
    public static int duration(int length, int blocks, int speed) {
        int perBlock = TICKS_PER_BLOCK[Math.max(0, Math.min(2, speed))];
        long ticks = (long) Math.max(1, Math.max(length, blocks)) * perBlock;
        return (int) Math.max(1, Math.min(MAX_DURATION, ticks));
    }

    /** The pose after elapsed ticks of a move from one pose to another at 1/duration per tick. */
    public static double pose(double from, double target, double elapsed, int duration) {
        if (duration <= 0 || elapsed >= duration * Math.abs(target - from)) {
            return target;
        }
        double moved = Math.max(0.0, elapsed) / duration;
        return target > from ? Math.min(target, from + moved) : Math.max(target, from - moved);
    }

    /**
     * V of a side texture at a box edge: one texture per block of height counted from the source
     * block, moved with the tread's offset, 0 at the top. On a block boundary a top edge gets 0 and
     * a bottom edge 1.
     */
    public static double sideTextureV(int cellY, double boxY, int sourceY, double offset, boolean top) {
        double height = cellY - sourceY + boxY - offset;
        return top ? Math.ceil(height) - height : 1.0 - (height - Math.floor(height));
    }

    /** A horizontal platform: matching cells joined on their four sides at the seed's level. */
    public static Set<Cell> discover(Cell first, RampGeometry.Direction launch, Predicate<Cell> matches) {
        return flood(first, matches, new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}});
    }

    /** A vertical panel across the launch direction: joined sideways and up and down. */
    public static Set<Cell> discoverPanel(Cell first, RampGeometry.Direction launch, Predicate<Cell> matches) {
        boolean alongX = launch == RampGeometry.Direction.EAST || launch == RampGeometry.Direction.WEST;
        return flood(first, matches, alongX ? new int[][] {{0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}}
                : new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}});
    }

    /** A moat: a vertical slice along the launch direction, joined forward, back, up and down. */
    public static Set<Cell> discoverVertical(Cell first, RampGeometry.Direction launch, Predicate<Cell> matches) {
        boolean alongX = launch == RampGeometry.Direction.EAST || launch == RampGeometry.Direction.WEST;
        return flood(first, matches, alongX ? new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}}
                : new int[][] {{0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}});
    }

    /** Breadth-first, in discovery order; stops growing at MAX_CELLS. */
    private static Set<Cell> flood(Cell first, Predicate<Cell> matches, int[][] steps) {
        Set<Cell> found = new LinkedHashSet<>();
        if (!matches.test(first)) {
            return found;
        }
        ArrayDeque<Cell> open = new ArrayDeque<>();
        found.add(first);
        open.add(first);
        while (!open.isEmpty() && found.size() < MAX_CELLS) {
            Cell cell = open.poll();
            for (int[] step : steps) {
                Cell next = cell.offset(step[0], step[1], step[2]);
                if (found.size() < MAX_CELLS && !found.contains(next) && matches.test(next)) {
                    found.add(next);
                    open.add(next);
                }
            }
        }
        return found;
    }
}
