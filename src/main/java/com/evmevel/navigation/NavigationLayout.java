/*
 * Joins navigation tables into one assembly and works out its screen geometry. build checks that a
 * set of cells fills a single rectangle in its facing's local frame. It then chooses the origin
 * and the chip-owner cell, and records each cell's column, row and neighbour mask. mapScreen turns
 * an assembly's size into a world-space screen quad, and displayPatch cuts out one table's
 * rectangle of that quad with its u and v values. Facing converts between the local and world
 * frames: modulePoint and cell go from local to world, and local goes back.
 */
package com.evmevel.navigation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How navigation tables join into one rectangular map screen. An assembly is laid out in the frame
 * of its facing: local x runs across the width (east for a north-facing table), local z runs back
 * across the depth (south for a north-facing table), from the origin cell at local (0, 0).
 */
public final class NavigationLayout {
    /**
     * build refuses more cells than this.
     */
    public static final int MAX_TABLES = 256;
    /** Height of a flat table's screen above its cell. */
    private static final double FLAT_HEIGHT = 0.8125;
    /** The slanted screen of an angled table, from its front bottom edge to its back top edge. */
    private static final double ANGLED_FRONT = 0.0625, ANGLED_BACK = 0.9375, ANGLED_LOW = 0.375, ANGLED_HIGH = 0.875;

    private NavigationLayout() {
    }

    public enum Kind { FLAT, ANGLED }

    /** Horizontal facings with the model turn of each, north being the authored one. */
    public enum Facing {
        /**
         * The model turn of each facing is in degrees about the vertical axis.
         */
        NORTH(0), SOUTH(180), WEST(270), EAST(90);

        public final int modelYRotation;

        Facing(int modelYRotation) {
            this.modelYRotation = modelYRotation;
        }

        /** A direction authored for a north-facing model, turned to this facing. */
        public Vec3 rotateDirection(Vec3 d) {
            // For example, the north model's forward direction (0, 0, -1) turned to EAST gives (1,
            // 0, 0), which is east.
            switch (this) {
                case EAST: return new Vec3(-d.z, d.y, d.x);
                case SOUTH: return new Vec3(-d.x, d.y, -d.z);
                case WEST: return new Vec3(d.z, d.y, -d.x);
                default: return d;
            }
        }

        /** A point in the assembly's local frame, in world coordinates, from the origin cell. */
        public Vec3 modulePoint(Cell origin, Vec3 local) {
            // The 1 - terms keep the turned frame inside the origin cell's square. For EAST, local
            // (0.5, 0, 0.5) stays at the cell's centre, while local (1.5, 0, 0.5) lands one cell
            // south, so an east-facing assembly's columns run south.
            double x, z;
            switch (this) {
                case EAST: x = 1 - local.z; z = local.x; break;
                case SOUTH: x = 1 - local.x; z = 1 - local.z; break;
                case WEST: x = local.z; z = 1 - local.x; break;
                default: x = local.x; z = local.z; break;
            }
            return new Vec3(origin.x + x, origin.y + local.y, origin.z + z);
        }

        /** The local cell (column, row) of a world cell, the inverse of modulePoint. */
        int[] local(Cell origin, Cell cell) {
            // This is the inverse of modulePoint. For EAST, a cell one block south (dz 1) gives
            // column 1, row 0.
            int dx = cell.x - origin.x, dz = cell.z - origin.z;
            switch (this) {
                case EAST: return new int[] {dz, -dx};
                case SOUTH: return new int[] {-dx, -dz};
                case WEST: return new int[] {-dz, dx};
                default: return new int[] {dx, dz};
            }
        }

        Cell cell(Cell origin, int column, int row) {
            // The cell's centre is mapped rather than its corner, so flooring picks the right
            // block whatever the facing's offsets.
            Vec3 p = modulePoint(origin, new Vec3(column + 0.5, 0, row + 0.5));
            return new Cell((int) Math.floor(p.x), origin.y, (int) Math.floor(p.z));
        }
    }

    public static final class Vec3 {
        public final double x, y, z;

        public Vec3(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Vec3 add(Vec3 o, double scale) {
            return new Vec3(x + o.x * scale, y + o.y * scale, z + o.z * scale);
        }

        @Override
        public boolean equals(Object other) {
            // Vectors compare by exact double values, with no tolerance.
            return other instanceof Vec3 v && v.x == x && v.y == y && v.z == z;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ", " + z + ")";
        }
    }

    public static final class Cell {
        public final int x, y, z;

        public Cell(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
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

    /** One table's place: its column and row and which world neighbours join it (1 N, 2 E, 4 S, 8 W). */
    public static final class Tile {
        /**
         * The connection bits are in world directions, not in the assembly's local frame.
         */
        public final int column, row, connections;

        Tile(int column, int row, int connections) {
            this.column = column;
            this.row = row;
            this.connections = connections;
        }
    }

    public static final class Layout {
        public final Kind kind;
        public final Facing facing;
        public final Cell originCell, chipOwner;
        public final int width, depth;
        /**
         * The map is keyed by world cell, follows the input collection's order and cannot be
         * modified.
         */
        public final Map<Cell, Tile> tiles;

        Layout(Kind kind, Facing facing, Cell originCell, Cell chipOwner, int width, int depth, Map<Cell, Tile> tiles) {
            this.kind = kind;
            this.facing = facing;
            this.originCell = originCell;
            this.chipOwner = chipOwner;
            this.width = width;
            this.depth = depth;
            this.tiles = Collections.unmodifiableMap(tiles);
        }
    }

    /**
     * The screen quad of an assembly in world coordinates. basisU is the unit step to the right,
     * basisV the unit step up the screen; u runs 0..1 left to right and v 0..1 top to bottom.
     */
    public static final class Screen {
        public final Vec3 topLeft, topRight, bottomLeft, bottomRight, normal, basisU, basisV;
        public final double widthBlocks, heightBlocks;

        Screen(Vec3 topLeft, Vec3 topRight, Vec3 bottomLeft, Vec3 bottomRight) {
            this.topLeft = topLeft;
            this.topRight = topRight;
            this.bottomLeft = bottomLeft;
            this.bottomRight = bottomRight;
            // Width and height are the edge lengths from the bottom-left corner. The normal is the
            // cross product of basisU and basisV.
            Vec3 across = new Vec3(bottomRight.x - bottomLeft.x, bottomRight.y - bottomLeft.y, bottomRight.z - bottomLeft.z);
            Vec3 up = new Vec3(topLeft.x - bottomLeft.x, topLeft.y - bottomLeft.y, topLeft.z - bottomLeft.z);
            widthBlocks = length(across);
            heightBlocks = length(up);
            basisU = scale(across, 1 / widthBlocks);
            basisV = scale(up, 1 / heightBlocks);
            normal = new Vec3(basisU.y * basisV.z - basisU.z * basisV.y, basisU.z * basisV.x - basisU.x * basisV.z,
                    basisU.x * basisV.y - basisU.y * basisV.x);
        }

        public Vec3 overlayPoint(double u, double v) {
            // v grows downward, so it steps against basisV from the top-left corner.
            return topLeft.add(basisU, u * widthBlocks).add(basisV, -v * heightBlocks);
        }
    }

    /** This table's share of the screen: four world points with their screen u and v, and the normal. */
    public static final class DisplayPatch {
        /** Top left, bottom left, bottom right, top right. */
        public final Vec3[] points;
        public final double[] u, v;
        public final Vec3 normal;

        DisplayPatch(Vec3[] points, double[] u, double[] v, Vec3 normal) {
            this.points = points;
            this.u = u;
            this.v = v;
            this.normal = normal;
        }
    }

    private static double length(Vec3 v) {
        return Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
    }

    private static Vec3 scale(Vec3 v, double s) {
        return new Vec3(v.x * s, v.y * s, v.z * s);
    }

    /**
     * Lays cells of one facing out as a full rectangle: flat tables in any width and depth, angled
     * tables in a single row across their facing. Anything else, cells on more than one level or
     * more than MAX_TABLES, is refused with IllegalArgumentException. The chip owner is the front
     * cell in the middle column (left of centre for an even width). A partly scanned assembly is
     * laid out by the same rules.
     */
    public static Layout build(Kind kind, Facing facing, Collection<Cell> cells, boolean complete) {
        // Refuses an empty set, more than MAX_TABLES cells, or duplicates (detected when the
        // HashSet is smaller than the collection).
        if (cells.isEmpty() || cells.size() > MAX_TABLES || new HashSet<>(cells).size() != cells.size()) {
            throw new IllegalArgumentException("Navigation table count " + cells.size());
        }
        // Columns and rows are first measured from an arbitrary cell, so they may be negative.
        Cell any = cells.iterator().next();
        int minColumn = Integer.MAX_VALUE, maxColumn = Integer.MIN_VALUE, minRow = Integer.MAX_VALUE, maxRow = Integer.MIN_VALUE;
        for (Cell cell : cells) {
            if (cell.y != any.y) throw new IllegalArgumentException("Navigation tables on different levels");
            int[] local = facing.local(any, cell);
            minColumn = Math.min(minColumn, local[0]);
            maxColumn = Math.max(maxColumn, local[0]);
            minRow = Math.min(minRow, local[1]);
            maxRow = Math.max(maxRow, local[1]);
        }
        int width = maxColumn - minColumn + 1, depth = maxRow - minRow + 1;
        // Since there are no duplicates, a bounding box whose area equals the count must be
        // filled. For example, three cells spanning 2 by 2 give an area of 4, which is not 3, so
        // they are refused. The long product avoids overflow for cells far apart. Angled tables
        // must also be one row deep.
        if ((long) width * depth != cells.size() || kind == Kind.ANGLED && depth != 1) {
            throw new IllegalArgumentException("Navigation tables do not form a rectangle");
        }
        // The origin is the world cell at the smallest column and row. Every stored Tile is
        // measured from it, so columns and rows run from 0.
        Cell origin = facing.cell(any, minColumn, minRow);
        Map<Cell, Tile> tiles = new LinkedHashMap<>();
        for (Cell cell : cells) {
            int[] local = facing.local(origin, cell);
            int connections = 0;
            // The steps in world x and z match the bit order: north is z - 1, east x + 1, south z
            // + 1 and west x - 1.
            int[][] steps = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
            for (int bit = 0; bit < 4; bit++) {
                if (cells.contains(new Cell(cell.x + steps[bit][0], cell.y, cell.z + steps[bit][1]))) {
                    connections |= 1 << bit;
                }
            }
            tiles.put(cell, new Tile(local[0], local[1], connections));
        }
        // Row 0 is the front row. With width 4, (4 - 1) / 2 gives column 1, left of the centre;
        // with width 3 it gives the middle column, 1.
        return new Layout(kind, facing, origin, facing.cell(origin, (width - 1) / 2, 0), width, depth, tiles);
    }

    /** Flat tables may face different ways; the assembly takes the facing of its first cell. */
    public static Layout mixedFlat(Map<Cell, Facing> facings, boolean complete) {
        if (facings.isEmpty()) throw new IllegalArgumentException("No navigation tables");
        // The facing comes from whichever entry the map yields first, and the other cells' facings
        // are not checked.
        return build(Kind.FLAT, facings.values().iterator().next(), facings.keySet(), complete);
    }

    /**
     * The screen over an assembly: level with the table tops for flat tables, slanted from front to
     * back for angled ones, seen from the front.
     */
    public static Screen mapScreen(Kind kind, Facing facing, Cell origin, int width, int depth) {
        // Front and back are local depths and low and high are heights. A flat screen spans the
        // whole depth at one height; an angled one rises from 0.375 at its front to 0.875 at its
        // back.
        double front = kind == Kind.FLAT ? 0 : ANGLED_FRONT, back = kind == Kind.FLAT ? depth : ANGLED_BACK;
        double low = kind == Kind.FLAT ? FLAT_HEIGHT : ANGLED_LOW, high = kind == Kind.FLAT ? FLAT_HEIGHT : ANGLED_HIGH;
        // Standing in front, the viewer's left is the far end of the width.
        return new Screen(facing.modulePoint(origin, new Vec3(width, high, back)),
                facing.modulePoint(origin, new Vec3(0, high, back)),
                facing.modulePoint(origin, new Vec3(width, low, front)),
                facing.modulePoint(origin, new Vec3(0, low, front)));
    }

    /** The part of the assembly's screen that lies over the table at the given cell. */
    public static DisplayPatch displayPatch(Kind kind, Facing facing, Cell at, int connections, Facing display,
            Cell origin, int width, int depth) {
        Screen screen = mapScreen(kind, display, origin, width, depth);
        int[] local = display.local(origin, at);
        // Clamping gives a cell outside the rectangle the patch of the nearest edge cell.
        int column = Math.max(0, Math.min(width - 1, local[0])), row = Math.max(0, Math.min(depth - 1, local[1]));
        // u is reversed because column 0 sits at the screen's right: with width 3, column 0 covers
        // u from 2/3 to 1. Row 0 is the front, at the bottom, so with depth 2 it covers v from 0.5
        // to 1.
        double u0 = (double) (width - column - 1) / width, u1 = (double) (width - column) / width;
        double v0 = (double) (depth - row - 1) / depth, v1 = (double) (depth - row) / depth;
        // The pairs (u0, v0), (u0, v1), (u1, v1) and (u1, v0) follow the corner order of
        // DisplayPatch.points.
        double[] u = {u0, u0, u1, u1}, v = {v0, v1, v1, v0};
        Vec3[] points = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            points[i] = screen.overlayPoint(u[i], v[i]);
        }
        return new DisplayPatch(points, u, v, screen.normal);
    }
}
