/*
 * Validates a proposed set of foot cells hanging under an extender column and, on success,
 * packages them as an immutable Assembly. Every successful result passes through validateContact.
 * It checks height, kind, count, the shared foot plane and span limits, and that the contact cell
 * under the column is a foot. It then flood-fills from that contact to prove the feet form one
 * face-connected group. Failures come back as a Result carrying a message and no assembly, not as
 * an exception, and the Assembly answers per-cell neighbour masks built from the NORTH, EAST,
 * SOUTH and WEST bit flags.
 */
package com.evmevel.gear.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Pure topology and validation policy for extender-column foot assemblies. */
public final class GearTopology {
    public enum FootKind {
        PLATE,
        SKI,
        WHEEL,
        TRACK,
        NONE;

        /**
         * Every kind except NONE reports a configurable facing.
         */
        public boolean configurableFacing() { return this != NONE; }
    }

    public static final int MAX_COLUMN_HEIGHT = 8;
    public static final int MAX_FEET = 64;
    public static final int MAX_HORIZONTAL_SPAN = 16;
    /**
     * Single-bit flags so connectionMask can OR several neighbours into one int; NORTH is the -z
     * neighbour and EAST the +x neighbour.
     */
    public static final int NORTH = 1 << 0;
    public static final int EAST = 1 << 1;
    public static final int SOUTH = 1 << 2;
    public static final int WEST = 1 << 3;

    private GearTopology() {}

    public static final class Cell {
        public final int x;
        public final int y;
        public final int z;
        public Cell(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        /**
         * Uses Math.addExact, so a step past Integer.MAX_VALUE or Integer.MIN_VALUE throws
         * ArithmeticException instead of wrapping to a distant cell; the flood fill and
         * connectionMask both step through here.
         */
        public Cell add(int dx, int dy, int dz) {
            return new Cell(Math.addExact(x, dx), Math.addExact(y, dy), Math.addExact(z, dz));
        }
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Cell)) return false;
            Cell cell = (Cell) other;
            return x == cell.x && y == cell.y && z == cell.z;
        }
        /**
         * Combines all three coordinates, matching equals, so cells work as HashSet keys.
         */
        @Override public int hashCode() {
            int hash = x;
            hash = 31 * hash + y;
            return 31 * hash + z;
        }
        @Override public String toString() { return "(" + x + "," + y + "," + z + ")"; }
    }

    /**
     * Orders by z, then x, so feet run from the -z row to the +z row and west to east within a
     * row; y is ignored because every validated foot shares one y. Example: (2,-1,0), (0,-1,1),
     * (1,-1,0) sort to (1,-1,0), (2,-1,0), (0,-1,1).
     */
    public static int compareFeet(Cell a, Cell b) {
        int depth = Integer.compare(a.z, b.z);
        return depth != 0 ? depth : Integer.compare(a.x, b.x);
    }

    public static final class Foot {
        public final Cell offset;
        public final FootKind kind;
        public Foot(Cell offset, FootKind kind) { this.offset = offset; this.kind = kind; }
    }

    /**
     * The factories set exactly one outcome: a failure has a null assembly and a message, a
     * success has an assembly and an empty error string.
     */
    public static final class Result {
        private final Assembly assembly;
        private final String error;

        private Result(Assembly assembly, String error) {
            this.assembly = assembly;
            this.error = error;
        }
        public boolean isValid() { return assembly != null; }
        public String error() { return error; }
        public Assembly assembly() { return assembly; }
    }

    public static final class Assembly {
        private final int columnHeight;
        private final FootKind kind;
        /**
         * The sorted list serves iteration, while membership holds the same cells in a hash set
         * for constant-time neighbour lookups.
         */
        private final List<Cell> feet;
        private final Set<Cell> membership;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private final Cell contact;

        private Assembly(int columnHeight, FootKind kind, Set<Cell> feet,
                         int minX, int maxX, int minZ, int maxZ, Cell contact) {
            this.columnHeight = columnHeight;
            this.contact = contact;
            this.kind = kind;
            List<Cell> ordered = new ArrayList<>(feet);
            ordered.sort(GearTopology::compareFeet);
            this.feet = Collections.unmodifiableList(ordered);
            this.membership = Collections.unmodifiableSet(new HashSet<>(feet));
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
        }

        public int columnHeight() { return columnHeight; }
        public FootKind kind() { return kind; }
        public List<Cell> feet() { return feet; }
        public int minX() { return minX; }
        public int maxX() { return maxX; }
        public int minZ() { return minZ; }
        public int maxZ() { return maxZ; }
        /**
         * Bounds are inclusive, so a single foot at x = 3 gives width 3 - 3 + 1 = 1.
         */
        public int width() { return maxX - minX + 1; }
        public int depth() { return maxZ - minZ + 1; }
        public Cell anchorFoot() { return contact; }

        /**
         * Cells outside the assembly get 0. Example: a foot with neighbours at z-1 and x+1 but
         * none at z+1 or x-1 gets NORTH | EAST = 1 | 2 = 3.
         */
        public int connectionMask(Cell cell) {
            if (!membership.contains(cell)) return 0;
            int mask = 0;
            if (membership.contains(cell.add(0, 0, -1))) mask |= NORTH;
            if (membership.contains(cell.add(1, 0, 0))) mask |= EAST;
            if (membership.contains(cell.add(0, 0, 1))) mask |= SOUTH;
            if (membership.contains(cell.add(-1, 0, 0))) mask |= WEST;
            return mask;
        }
    }

    /**
     * Checks the raw foot list before handing on bare offsets: no null entries, one kind shared by
     * all, at most MAX_FEET. The count guard inside the loop stops iteration after 65 entries even
     * if size() reported fewer.
     */
    public static Result validate(int columnHeight, Collection<Foot> feet) {
        if (feet == null) return invalid("Foot collection is missing.");
        if (feet.size() > MAX_FEET) return invalid("An assembly may contain at most 64 feet.");
        FootKind kind = null;
        List<Cell> cells = new ArrayList<>();
        for (Foot foot : feet) {
            if (foot == null || foot.offset == null || foot.kind == null) {
                return invalid("A foot is missing its position or kind.");
            }
            // The first foot fixes the kind and any later foot with another kind fails; an empty
            // collection leaves kind null, which the delegated checks then reject.
            if (kind == null) kind = foot.kind;
            if (kind != foot.kind) return invalid("Plates and skis cannot share one assembly.");
            cells.add(foot.offset);
            if (cells.size() > MAX_FEET) return invalid("An assembly may contain at most 64 feet.");
        }
        return validate(columnHeight, kind, cells);
    }

    /**
     * The contact is the cell straight below the column origin, at (0, -columnHeight, 0).
     */
    public static Result validate(int columnHeight, FootKind kind, Collection<Cell> footOffsets) {
        return validateContact(columnHeight, kind, footOffsets, new Cell(0, -columnHeight, 0));
    }

    /**
     * Track assemblies may move the contact off the column axis, but only within the 3x3 square x,
     * z in [-1, 1] on the foot plane; the long casts stop Math.abs(Integer.MIN_VALUE), which stays
     * negative as an int, from passing the bound.
     */
    public static Result validateTrackContact(int columnHeight, Collection<Cell> footOffsets,
                                              Cell trackContact) {
        if (trackContact == null
                || trackContact.y != -columnHeight
                || Math.abs((long) trackContact.x) > 1L
                || Math.abs((long) trackContact.z) > 1L) {
            return invalid("Track contact is outside the bounded Large mounting footprint.");
        }
        return validateContact(
                columnHeight, FootKind.TRACK, footOffsets, trackContact);
    }

    /**
     * The contact test follows the loop so it runs against the deduplicated set, after every
     * per-cell rule has passed.
     */
    private static Result validateContact(int columnHeight, FootKind kind,
                                          Collection<Cell> footOffsets, Cell contact) {
        if (columnHeight < 1 || columnHeight > MAX_COLUMN_HEIGHT) {
            return invalid("An extender column must contain between 1 and 8 blocks.");
        }
        if (kind == null) return invalid("Choose either plate or ski feet.");
        if (footOffsets == null || footOffsets.isEmpty()) {
            return invalid("An assembly needs at least one foot.");
        }
        if (footOffsets.size() > MAX_FEET) return invalid("An assembly may contain at most 64 feet.");

        Set<Cell> feet = new HashSet<>();
        // Bounds start at the opposite extremes so the first cell sets all four.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Cell cell : footOffsets) {
            if (cell == null) return invalid("A foot position is missing.");
            if (cell.y != -columnHeight) {
                return invalid("All feet must share the plane directly below the extender column.");
            }
            // Set.add returns false for a repeat, so duplicates are caught in the same pass that
            // collects cells.
            if (!feet.add(cell)) return invalid("A foot position occurs more than once.");
            if (feet.size() > MAX_FEET) return invalid("An assembly may contain at most 64 feet.");
            minX = Math.min(minX, cell.x);
            maxX = Math.max(maxX, cell.x);
            minZ = Math.min(minZ, cell.z);
            maxZ = Math.max(maxZ, cell.z);
            // Checked per cell in long arithmetic, so extremes such as Integer.MAX_VALUE and
            // Integer.MIN_VALUE cannot overflow into a small span; feet at x = 0 and x = 16 give
            // 17 and fail.
            if ((long) maxX - minX + 1L > MAX_HORIZONTAL_SPAN
                    || (long) maxZ - minZ + 1L > MAX_HORIZONTAL_SPAN) {
                return invalid("The footprint may span at most 16 blocks along either horizontal axis.");
            }
        }
        if (!feet.contains(contact)) {
            return invalid("A foot must sit directly beneath the fixed extender column.");
        }

        // Flood fill from the contact across horizontal faces; every foot must be reached.
        Set<Cell> reachable = new HashSet<>();
        ArrayDeque<Cell> frontier = new ArrayDeque<>();
        reachable.add(contact);
        frontier.add(contact);
        while (!frontier.isEmpty()) {
            Cell cell = frontier.removeFirst();
            enqueue(cell.add(0, 0, -1), feet, reachable, frontier);
            enqueue(cell.add(1, 0, 0), feet, reachable, frontier);
            enqueue(cell.add(0, 0, 1), feet, reachable, frontier);
            enqueue(cell.add(-1, 0, 0), feet, reachable, frontier);
        }
        // The fill visits only feet, so equal sizes mean every foot was reached; a foot touching
        // the group only at a corner stays unreached and fails.
        if (reachable.size() != feet.size()) {
            return invalid("Every foot must connect by a horizontal face to the same group.");
        }
        return new Result(
                new Assembly(columnHeight, kind, feet, minX, maxX, minZ, maxZ, contact), "");
    }

    private static void enqueue(Cell cell, Set<Cell> feet, Set<Cell> reachable,
                                ArrayDeque<Cell> frontier) {
        // reachable.add returns false for a visited cell, so each foot is queued at most once and
        // the fill terminates.
        if (feet.contains(cell) && reachable.add(cell)) frontier.addLast(cell);
    }

    private static Result invalid(String error) { return new Result(null, error); }
}
