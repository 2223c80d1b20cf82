/*
 * Builds display quads for screen blocks in block sixteenths and hands out shared instances: fixed
 * displays are cached in small arrays filled on first use, while input boxes, derived halves and
 * framed areas are cached in weak maps. A Quad stores its corners and a unit normal taken from its
 * top and left edges; at and region map fractions of it to new quads, and inset, half and
 * framedSplit build on them. The cached lookups are synchronized on the class because the arrays
 * and maps are shared.
 */
package com.evmevel.render;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The display surfaces of screen blocks as quads in sixteenths of a block, for a block facing
 * north (front at z = 0). A quad's top edge runs along x from topLeft to topRight; its normal faces
 * the viewer. Quads lie exactly on their housing faces; renderers lift what they draw. Quads of the same inputs are shared instances; derived halves and framed areas are
 * kept only while their source quad is in use.
 */
public final class ScreenSurface {
    /** The inner margin of a framed split display, as a fraction of each side. */
    private static final double SPLIT_FRAME = 1.0 / 16.0;
    /**
     * WeakHashMap holds its keys weakly, so an entry goes away once nothing else refers to its
     * quad; Quad does not override equals, so only the same instance finds an entry.
     */
    private static final Map<Quad, Quad[]> HALVES = new WeakHashMap<>();
    private static final Map<Quad, Quad> FRAMED = new WeakHashMap<>();
    private static final Map<InputSurfaceLayout.Box, Quad> INPUTS = new WeakHashMap<>();
    /**
     * Filled on first request at index kind.ordinal() * 2 + (inverted ? 1 : 0), so an inverted
     * CONSOLE lands in slot 3.
     */
    private static final Quad[] KINDS = new Quad[6];
    /**
     * Index is (inverted ? 1 : 0) + (shallow ? 2 : 0); HALF_DIAGONALS below uses 1 for the upper
     * half.
     */
    private static final Quad[] DIAGONALS = new Quad[4];
    private static final Quad[] HALF_DIAGONALS = new Quad[2];

    private ScreenSurface() {
    }

    public enum Kind { FLAT, CONSOLE, DIAGONAL }

    public static final class Vertex {
        public final double x, y, z;

        Vertex(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static final class Quad {
        public final Vertex topLeft, topRight, bottomRight, bottomLeft;
        /** Top left, top right, bottom right, bottom left. */
        public final Vertex[] vertices;
        public final float nx, ny, nz;

        Quad(Vertex topLeft, Vertex topRight, Vertex bottomRight, Vertex bottomLeft) {
            this.topLeft = topLeft;
            this.topRight = topRight;
            this.bottomRight = bottomRight;
            this.bottomLeft = bottomLeft;
            vertices = new Vertex[] {topLeft, topRight, bottomRight, bottomLeft};
            double ax = topRight.x - topLeft.x, ay = topRight.y - topLeft.y, az = topRight.z - topLeft.z;
            double bx = bottomLeft.x - topLeft.x, by = bottomLeft.y - topLeft.y, bz = bottomLeft.z - topLeft.z;
            // The normal is (topRight - topLeft) x (bottomLeft - topLeft); for the flat front,
            // (16, 0, 0) x (0, -16, 0) = (0, 0, -256), which normalises to (0, 0, -1), toward a
            // viewer in front of z = 0.
            double cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
            double length = Math.sqrt(cx * cx + cy * cy + cz * cz);
            nx = length == 0 ? 0 : (float) (cx / length);
            ny = length == 0 ? 0 : (float) (cy / length);
            // A zero-area quad gets the fallback normal (0, 0, -1).
            nz = length == 0 ? -1 : (float) (cz / length);
        }

        Vertex at(double u, double v) {
            // Affine in u along the top edge and v along the left edge, both from topLeft;
            // bottomRight is never read, so the quad is treated as a parallelogram.
            double x = topLeft.x + (topRight.x - topLeft.x) * u + (bottomLeft.x - topLeft.x) * v;
            double y = topLeft.y + (topRight.y - topLeft.y) * u + (bottomLeft.y - topLeft.y) * v;
            double z = topLeft.z + (topRight.z - topLeft.z) * u + (bottomLeft.z - topLeft.z) * v;
            return new Vertex(x, y, z);
        }

        Quad region(double u0, double v0, double u1, double v1) {
            // region(0, 0.5, 1, 1), for example, is the bottom half.
            return new Quad(at(u0, v0), at(u1, v0), at(u1, v1), at(u0, v1));
        }
    }

    /** A quad spanning x0..x1 with its bottom edge at (yBottom, zBottom) and its top edge at (yTop, zTop). */
    public static Quad quad(double x0, double x1, double yBottom, double zBottom, double yTop, double zTop) {
        // The top edge is built first so that topLeft sits at x0, matching the vertex order Quad
        // expects.
        return new Quad(new Vertex(x0, yTop, zTop), new Vertex(x1, yTop, zTop), new Vertex(x1, yBottom, zBottom),
                new Vertex(x0, yBottom, zBottom));
    }

    /**
     * The display of each kind: the full front face, the slanted upper panel of a console, or the
     * slope of a diagonal screen. Inverted turns the surface upside down (mirrored in y).
     */
    public static synchronized Quad quad(Kind kind, boolean inverted) {
        int index = kind.ordinal() * 2 + (inverted ? 1 : 0);
        if (KINDS[index] == null) {
            Quad q;
            switch (kind) {
                // The panel is inset 1 on each side and runs from depth 8.5 at a height of about
                // 8.54 to depth 14.5 at a height of about 14.96.
                case CONSOLE: q = quad(1, 15, consoleSlope(8.5), 8.5, consoleSlope(14.5), 14.5); break;
                case DIAGONAL: q = quad(0, 16, 0, 0, 16, 16); break;
                default: q = quad(0, 16, 0, 0, 16, 0); break;
            }
            // An inverted quad is mirrored once and kept in its own slot, so each kind and
            // orientation always returns the same instance.
            KINDS[index] = inverted ? mirror(q) : q;
        }
        return KINDS[index];
    }

    /** Height of the console's display panel (ScreenHousingMesh.console) at depth z. */
    private static double consoleSlope(double z) {
        // Rises 7.5 for every 7 of depth from height 8 at z 8; z 15 gives 15.5.
        return 8 + (z - 8) * 7.5 / 7;
    }

    /**
     * The full diagonal screen on the plane y = z. The shallow profile keeps the same slope on the
     * plane y = z - 4 over z 4..15, and keeps the full screen's proportions (11 wide, centred).
     */
    public static synchronized Quad diagonal(boolean inverted, boolean shallow) {
        int index = (inverted ? 1 : 0) + (shallow ? 2 : 0);
        if (DIAGONALS[index] == null) {
            // The shallow quad runs from (y 0, z 4) at the bottom to (y 11, z 15) at the top, 11
            // wide at x 2.5..13.5; the full one is the uninverted DIAGONAL instance from KINDS.
            Quad q = shallow ? quad(2.5, 13.5, 0, 4, 11, 15) : quad(Kind.DIAGONAL, false);
            DIAGONALS[index] = inverted ? mirror(q) : q;
        }
        return DIAGONALS[index];
    }

    /** The half diagonal over the back half of the block, in its lower or upper half. */
    public static synchronized Quad halfDiagonal(boolean upper) {
        int index = upper ? 1 : 0;
        if (HALF_DIAGONALS[index] == null) {
            double base = upper ? 8 : 0;
            // The lower half spans y 0..8 over z 8..16 (plane y = z - 8); the upper spans y 8..16
            // over the same depths (plane y = z).
            HALF_DIAGONALS[index] = quad(0, 16, base, 8, base + 8, 16);
        }
        return HALF_DIAGONALS[index];
    }

    public static synchronized Quad input(InputSurfaceLayout.Box box) {
        // The box's y0 at depth z0 becomes the bottom edge and y1 at z1 the top, across x0..x1.
        return INPUTS.computeIfAbsent(box, b -> quad(b.x0, b.x1, b.y0, b.z0, b.y1, b.z1));
    }

    /** Takes fractions of the quad's width (left, right) and height (top, bottom) off its sides. */
    public static Quad inset(Quad quad, double left, double right, double top, double bottom) {
        // inset(q, 0.25, 0, 0, 0) is region(0.25, 0, 1, 1), which drops the left quarter.
        return quad.region(left, top, 1.0 - right, 1.0 - bottom);
    }

    /** The top or bottom half of a quad; the halves meet exactly. */
    public static synchronized Quad half(Quad quad, boolean top) {
        // Both halves are built together from the same at(..., 0.5) points, so their shared edge
        // has identical coordinates, and later calls return the cached pair.
        Quad[] halves = HALVES.computeIfAbsent(quad, q -> new Quad[] {q.region(0, 0, 1, 0.5), q.region(0, 0.5, 1, 1)});
        return halves[top ? 0 : 1];
    }

    /** The inner area a framed split display uses, inside its frame. */
    public static synchronized Quad framedSplit(Quad quad) {
        // Takes 1/16 off every side, which is region(1/16, 1/16, 15/16, 15/16).
        return FRAMED.computeIfAbsent(quad, q -> inset(q, SPLIT_FRAME, SPLIT_FRAME, SPLIT_FRAME, SPLIT_FRAME));
    }

    private static Quad mirror(Quad q) {
        // Flipping y turns the quad upside down, and taking the old bottom row as the new top
        // keeps topLeft at the upper left; only the normal's y changes sign, so the diagonal's (0,
        // 0.71, -0.71) becomes (0, -0.71, -0.71).
        return new Quad(flip(q.bottomLeft), flip(q.bottomRight), flip(q.topRight), flip(q.topLeft));
    }

    private static Vertex flip(Vertex v) {
        return new Vertex(v.x, 16 - v.y, v.z);
    }
}
