/*
 * Checks whether a collection of track nodes forms one valid connected track, and if it does,
 * builds an Assembly that describes each cell's connections in the track's own frame. analyze
 * returns a message for empty, oversized, mixed, duplicated or disconnected input. Otherwise it
 * picks a leader cell by world order, measures each cell's front-to-back run and derives chassis
 * and belt masks from its four same-height neighbours. Facing supplies the front and right
 * vectors, which are used both to find neighbours and to turn world offsets into local coordinates
 * relative to the leader. A valid Result carries an empty error string.
 */
package com.evmevel.gear.track.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TrackTopology {
    public enum Style { COMPACT, ARMOURED, BOGIE }
    /**
     * Each facing stores its forward and right unit vectors in world x and z; NORTH faces -z with
     * +x on its right.
     */
    public enum Facing {
        NORTH(0, -1, 1, 0), EAST(1, 0, 0, 1), SOUTH(0, 1, -1, 0), WEST(-1, 0, 0, -1);

        public final int frontX, frontZ, rightX, rightZ;
        Facing(int frontX, int frontZ, int rightX, int rightZ) {
            this.frontX = frontX; this.frontZ = frontZ; this.rightX = rightX; this.rightZ = rightZ;
        }

        public int localX(int dx, int dz) {
            // localX projects an offset onto the right vector, and the exact-arithmetic calls
            // throw ArithmeticException instead of wrapping.
            return Math.addExact(Math.multiplyExact(dx, this.rightX), Math.multiplyExact(dz, this.rightZ));
        }

        public int localZ(int dx, int dz) {
            // localZ is the negated forward projection, so cells ahead get negative values. Facing
            // NORTH, dz = -2 gives -2, and facing EAST, dx = 3 gives -3.
            return Math.addExact(Math.multiplyExact(dx, -this.frontX), Math.multiplyExact(dz, -this.frontZ));
        }
    }

    public static final int MAX_TRACKS = 64;
    public static final int MAX_HORIZONTAL_SPAN = 16;
    /**
     * These are the Part mask bits, 1 << side, with sides numbered as in neighbor.
     */
    public static final int FRONT = 1, RIGHT = 2, BACK = 4, LEFT = 8;

    public static final class Cell {
        public final int x, y, z;
        public Cell(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Cell)) return false;
            Cell cell = (Cell) other; return x == cell.x && y == cell.y && z == cell.z;
        }
        @Override public int hashCode() { return 31 * (31 * (31 + x) + y) + z; }
        @Override public String toString() { return "(" + x + "," + y + "," + z + ")"; }
    }

    public static final class Node {
        public final Cell cell;
        public final Style style;
        public final Facing facing;
        public Node(Cell cell, Style style, Facing facing) {
            this.cell = cell; this.style = style; this.facing = facing;
        }
        public Node(int x, int y, int z, Style style, Facing facing) {
            this(new Cell(x, y, z), style, facing);
        }
    }

    /**
     * localX and localZ are the cell's offset from the leader in the track frame. runMinZ and
     * runMaxZ are the local Z of the front and rear ends of its column, so runLength counts that
     * column's cells.
     */
    public static final class Part {
        private final Cell cell;
        private final int beltMask, chassisMask, localX, localZ, runMinZ, runMaxZ;
        private Part(Cell cell, int beltMask, int chassisMask,
                     int localX, int localZ, int minZ, int maxZ) {
            this.cell = cell; this.beltMask = beltMask; this.chassisMask = chassisMask;
            this.localX = localX; this.localZ = localZ; this.runMinZ = minZ; this.runMaxZ = maxZ;
        }
        public Cell cell() { return cell; }
        public int beltMask() { return beltMask; }
        public int chassisMask() { return chassisMask; }
        public int localX() { return localX; }
        public int localZ() { return localZ; }
        public int runMinZ() { return runMinZ; }
        public int runMaxZ() { return runMaxZ; }
        public int runLength() { return runMaxZ - runMinZ + 1; }
    }

    /**
     * parts keeps analyze's world order, and byCell indexes the same parts, so partAt returns null
     * for any cell outside the track.
     */
    public static final class Assembly {
        private final Cell leader;
        private final Style style;
        private final Facing facing;
        private final List<Part> parts;
        private final Map<Cell, Part> byCell;
        private Assembly(Cell leader, Style style, Facing facing, List<Part> parts) {
            this.leader = leader; this.style = style; this.facing = facing;
            this.parts = java.util.Collections.unmodifiableList(new ArrayList<>(parts));
            Map<Cell, Part> index = new LinkedHashMap<>();
            for (Part part : parts) index.put(part.cell(), part);
            this.byCell = java.util.Collections.unmodifiableMap(index);
        }
        public Cell leader() { return leader; }
        public Style style() { return style; }
        public Facing facing() { return facing; }
        public List<Part> parts() { return parts; }
        public Part partAt(Cell cell) { return byCell.get(cell); }
        public int size() { return parts.size(); }
    }

    public static final class Result {
        private final Assembly assembly;
        private final String error;
        private Result(Assembly assembly, String error) { this.assembly = assembly; this.error = error; }
        public boolean isValid() { return assembly != null; }
        public Assembly assembly() { return assembly; }
        public String error() { return error; }
    }

    /**
     * Cells sort by z, then x, then y. The first cell becomes the leader, so the leader depends on
     * world position only and not on facing.
     */
    private static final Comparator<Cell> WORLD_ORDER = new Comparator<Cell>() {
        @Override public int compare(Cell a, Cell b) {
            int result = Integer.compare(a.z, b.z);
            if (result == 0) result = Integer.compare(a.x, b.x);
            if (result == 0) result = Integer.compare(a.y, b.y);
            return result;
        }
    };

    private TrackTopology() {}

    public static Result analyze(Collection<Node> supplied) {
        // Size is checked before iterating, and null entries count toward the limit.
        if (supplied == null || supplied.isEmpty()) return invalid("No track blocks were supplied.");
        if (supplied.size() > MAX_TRACKS)
            return invalid("A connected track may contain at most " + MAX_TRACKS + " blocks.");
        Map<Cell, Node> nodes = new HashMap<>();
        Style style = null;
        Facing facing = null;
        int y = 0, minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (Node node : supplied) {
            if (node == null || node.cell == null || node.style == null || node.facing == null)
                return invalid("Every track requires a position, style and facing.");
            // The first node fixes the style, facing and height that every later node must match.
            if (nodes.isEmpty()) { style = node.style; facing = node.facing; y = node.cell.y; }
            else if (node.style != style || node.facing != facing || node.cell.y != y)
                return invalid("Connected tracks must share style, facing and height.");
            // Cells compare by value, so two nodes at the same position are rejected even when
            // they are distinct objects.
            if (nodes.put(node.cell, node) != null) return invalid("A track cell was supplied twice.");
            if (nodes.size() > MAX_TRACKS)
                return invalid("A connected track may contain at most " + MAX_TRACKS + " blocks.");
            minX = Math.min(minX, node.cell.x); maxX = Math.max(maxX, node.cell.x);
            minZ = Math.min(minZ, node.cell.z); maxZ = Math.max(maxZ, node.cell.z);
            // The span is computed in long so that extreme coordinates cannot overflow. With minX
            // 0, a maxX of 16 gives a span of 17 and is rejected, while 15 gives 16 and passes.
            if ((long) maxX - minX + 1 > MAX_HORIZONTAL_SPAN
                    || (long) maxZ - minZ + 1 > MAX_HORIZONTAL_SPAN)
                return invalid("The track footprint may span at most "
                        + MAX_HORIZONTAL_SPAN + " blocks in either horizontal direction.");
        }
        List<Cell> ordered = new ArrayList<>(nodes.keySet());
        Collections.sort(ordered, WORLD_ORDER);
        Cell leader = ordered.get(0);

        // A breadth-first search from the leader crosses the four same-height neighbours; any cell
        // it does not reach means the input has more than one component.
        Set<Cell> connected = new HashSet<>();
        ArrayDeque<Cell> pending = new ArrayDeque<>();
        connected.add(leader); pending.add(leader);
        while (!pending.isEmpty()) {
            Cell cell = pending.removeFirst();
            for (int side = 0; side < 4; side++) {
                Cell next = neighbor(cell, facing, side);
                if (next != null && nodes.containsKey(next) && connected.add(next)) pending.addLast(next);
            }
        }
        if (connected.size() != nodes.size())
            return invalid("Tracks must form one face-connected horizontal component.");

        // Each cell walks forward and back through present neighbours to the ends of its column
        // and stores their local Z. Facing NORTH with cells at z = 0, 1 and 2 and the leader at z
        // = 0, every cell gets {0, 2}.
        Map<Cell, int[]> runs = new HashMap<>();
        for (Cell cell : ordered) {
            Cell front = cell, rear = cell;
            Cell next;
            while ((next = neighbor(front, facing, 0)) != null && nodes.containsKey(next)) front = next;
            while ((next = neighbor(rear, facing, 2)) != null && nodes.containsKey(next)) rear = next;
            int first = localZ(front, leader, facing), last = localZ(rear, leader, facing);
            runs.put(cell, new int[] {first, last});
        }

        List<Part> parts = new ArrayList<>();
        for (Cell cell : ordered) {
            int chassis = 0, belt = 0;
            int[] run = runs.get(cell);
            for (int side = 0; side < 4; side++) {
                Cell neighbor = neighbor(cell, facing, side);
                if (neighbor == null || !nodes.containsKey(neighbor)) continue;
                int bit = 1 << side;
                // chassis marks every present neighbour.
                chassis |= bit;
                int[] neighborRun = runs.get(neighbor);
                // Front and back neighbours always join the belt, but left and right neighbours
                // join only when their column spans the same local Z range.
                if (((side & 1) == 0) || (run[0] == neighborRun[0] && run[1] == neighborRun[1]))
                    belt |= bit;
            }
            // The span limit keeps these differences within 15, so the cast back to int cannot
            // truncate.
            int dx = (int) ((long) cell.x - leader.x), dz = (int) ((long) cell.z - leader.z);
            parts.add(new Part(cell, belt, chassis,
                    facing.localX(dx, dz), facing.localZ(dx, dz), run[0], run[1]));
        }
        return new Result(new Assembly(leader, style, facing, parts), "");
    }

    private static int localZ(Cell cell, Cell origin, Facing facing) {
        int dx = (int) ((long) cell.x - origin.x);
        int dz = (int) ((long) cell.z - origin.z);
        return facing.localZ(dx, dz);
    }

    // side: 0 front, 1 right, 2 back, 3 left
    private static Cell neighbor(Cell cell, Facing facing, int side) {
        // Back and left are the negated front and right vectors.
        int dx = side == 0 ? facing.frontX : side == 1 ? facing.rightX : side == 2 ? -facing.frontX : -facing.rightX;
        int dz = side == 0 ? facing.frontZ : side == 1 ? facing.rightZ : side == 2 ? -facing.frontZ : -facing.rightZ;
        // Stepping past the int range returns null, and every caller treats that as no neighbour.
        long nx = (long) cell.x + dx, nz = (long) cell.z + dz;
        if (nx < Integer.MIN_VALUE || nx > Integer.MAX_VALUE
                || nz < Integer.MIN_VALUE || nz > Integer.MAX_VALUE) return null;
        return new Cell((int) nx, cell.y, (int) nz);
    }

    private static Result invalid(String message) { return new Result(null, message); }
}
