/*
 * Builds a convex window outline in window pixels, either from given vertices or from one of four
 * shapes inset from the window's edges, and cuts it up per 16-pixel cell. A cell's Slice holds
 * frame and glass quads made from horizontal bands between vertex heights, rim segments clipped to
 * the cell, the outline clipped to the cell as a polygon, and the stretch where the opening
 * crosses each cell side. Every value in a Slice is shifted into that cell's own 0..16 pixels.
 */
package com.evmevel.surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * The opening of a window (porthole) spanning columns x rows cells of 16 pixels: a convex outline
 * in window pixels, y up, cut per cell into frame, glass and rim pieces. Shapes: 0 hexagon,
 * 1 octagon, 2 square, 3 round; an extra border widens the frame by 2 pixels.
 */
public abstract class WindowOutline {
    public static final int SHAPES = 4;
    /**
     * MARGIN and EXTRA_BORDER are in window pixels; EPSILON is the tolerance below which a length,
     * width or parameter counts as zero.
     */
    private static final double MARGIN = 2.0, EXTRA_BORDER = 2.0, EPSILON = 1.0E-9;
    private static final int ROUND_SEGMENTS = 32;

    /** Outline vertices, counterclockwise. */
    protected final double[][] vertices;

    protected WindowOutline(double[][] vertices) {
        if (vertices == null || vertices.length < 3) {
            throw new IllegalArgumentException("Window outline needs three vertices");
        }
        // Only x and y of each vertex are copied, into new arrays.
        this.vertices = new double[vertices.length][];
        for (int i = 0; i < vertices.length; i++) {
            this.vertices[i] = new double[] {vertices[i][0], vertices[i][1]};
        }
    }

    protected WindowOutline(int columns, int rows) {
        this(columns, rows, 0);
    }

    protected WindowOutline(int columns, int rows, int shape) {
        this(columns, rows, shape, 0);
    }

    protected WindowOutline(int columns, int rows, int shape, int border) {
        this(shape(columns, rows, shape, border));
    }

    public static boolean validShape(int shape) {
        return shape >= 0 && shape < SHAPES;
    }

    /** The outline of the given shape, inset from the window's edges. */
    public static double[][] shape(int columns, int rows, int shape, int border) {
        if (columns < 1 || rows < 1 || !validShape(shape) || border < 0) {
            throw new IllegalArgumentException("Window outline " + columns + "x" + rows + " shape " + shape);
        }
        // A 1x1 window with border 0 has inset 2, so its outline box is 2..14 on both axes, 12
        // wide.
        double inset = MARGIN + border * EXTRA_BORDER;
        double x0 = inset, y0 = inset, x1 = columns * 16.0 - inset, y1 = rows * 16.0 - inset;
        double w = x1 - x0, h = y1 - y0, cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
        switch (shape) {
            case 0: {
                // Points left and right; the slanted sides rise at 60 degrees where room allows.
                double run = Math.min(w / 2 - EPSILON, h / 2 / Math.sqrt(3.0));
                return new double[][] {{x0, cy}, {x0 + run, y0}, {x1 - run, y0}, {x1, cy}, {x1 - run, y1}, {x0 + run, y1}};
            }
            case 1: {
                // Dividing by 2 + sqrt 2 makes the octagon regular in a square box: for 12, cut is
                // about 3.51, and both the straight and the cut sides are about 4.97.
                double cut = Math.min(w, h) / (2 + Math.sqrt(2.0));
                return new double[][] {{x0 + cut, y0}, {x1 - cut, y0}, {x1, y0 + cut}, {x1, y1 - cut},
                        {x1 - cut, y1}, {x0 + cut, y1}, {x0, y1 - cut}, {x0, y0 + cut}};
            }
            case 2:
                return new double[][] {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
            default: {
                double[][] ring = new double[ROUND_SEGMENTS][];
                for (int i = 0; i < ROUND_SEGMENTS; i++) {
                    // Starts at -90 degrees, the bottom centre with y up, and runs
                    // counterclockwise around an ellipse that fills the box.
                    double angle = -Math.PI / 2 + 2 * Math.PI * i / ROUND_SEGMENTS;
                    ring[i] = new double[] {cx + Math.cos(angle) * w / 2, cy + Math.sin(angle) * h / 2};
                }
                return ring;
            }
        }
    }

    /** One cell's share of a window outline, in cell pixels 0..16. */
    public static final class Slice {
        /** Frame and glass pieces as quads: x0, y0 ... x3, y3, counterclockwise. */
        public final List<double[]> frameQuads, glassQuads;
        /** Rim segments of the outline inside the cell: x0, y0, x1, y1 along the outline. */
        public final List<double[]> hexEdges;
        /** The opening inside the cell as a convex polygon of (x, y) points, counterclockwise. */
        public final List<double[]> polygon;
        /**
         * Four entries, index axis * 2 + side, for x = 0, x = 16, y = 0 and y = 16; an entry is
         * null where the opening does not reach that side.
         */
        private final double[][] openings;

        Slice(List<double[]> frameQuads, List<double[]> glassQuads, List<double[]> hexEdges, List<double[]> polygon,
                double[][] openings) {
            this.frameQuads = Collections.unmodifiableList(frameQuads);
            this.glassQuads = Collections.unmodifiableList(glassQuads);
            this.hexEdges = Collections.unmodifiableList(hexEdges);
            this.polygon = Collections.unmodifiableList(polygon);
            this.openings = openings;
        }

        /**
         * Where the opening meets a cell side: axis 0 is the side x = boundary, axis 1 the side
         * y = boundary (boundary 0 or 16). Returns {low, high} along the side, or null.
         */
        public double[] edgeOpening(int axis, double boundary) {
            // A boundary below 8 picks side 0, any other axis returns null, and the returned array
            // is a copy.
            int side = boundary < 8 ? 0 : 1;
            double[] opening = axis < 0 || axis > 1 ? null : openings[axis * 2 + side];
            return opening == null ? null : opening.clone();
        }
    }

    public Slice slice(int column, int row) {
        return slice(vertices, column, row);
    }

    public static Slice localSlice(int columns, int rows, int shape, int border, int column, int row) {
        return slice(shape(columns, rows, shape, border), column, row);
    }

    private static Slice slice(double[][] outline, int column, int row) {
        // The cell origin in window pixels; column 1, row 2 starts at (16, 32).
        double ox = column * 16.0, oy = row * 16.0;
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (double[] v : outline) {
            low = Math.min(low, v[1]);
            high = Math.max(high, v[1]);
        }
        // Bands between every vertex height inside the cell, so both outline sides are straight in each.
        TreeSet<Double> cuts = new TreeSet<>();
        cuts.add(oy);
        cuts.add(oy + 16);
        for (double[] v : outline) {
            // Only heights strictly inside the cell are added, so a vertex lying on a cell line
            // adds no empty band.
            if (v[1] > oy && v[1] < oy + 16) cuts.add(v[1]);
        }
        List<double[]> frame = new ArrayList<>(), glass = new ArrayList<>(), rim = new ArrayList<>();
        Double previous = null;
        for (double y : cuts) {
            if (previous != null) {
                double ya = previous, yb = y, mid = (ya + yb) / 2;
                // A band wholly below or above the outline is all frame.
                if (mid <= low || mid >= high) {
                    frame.add(quad(ox, ya, ox + 16, ya, ox + 16, yb, ox, yb, ox, oy));
                } else {
                    // Both band ends use the edges that cross the band's middle, so a vertex at ya
                    // or yb does not pull in its neighbouring edge. A square outline 2..14 in cell
                    // 0,0 gives bands 0..2 and 14..16 as all frame, and band 2..14 as frame 0..2,
                    // glass 2..14 and frame 14..16.
                    double[] a = span(outline, ya, mid), b = span(outline, yb, mid);
                    // Spans are clamped to the cell, so an opening that runs past a cell side
                    // leaves no frame on that side.
                    double la = clamp(a[0], ox), ra = clamp(a[1], ox), lb = clamp(b[0], ox), rb = clamp(b[1], ox);
                    // A side piece or glass is kept if it has width at either end of the band,
                    // which makes a triangle when one end has none.
                    if (la > ox + EPSILON || lb > ox + EPSILON) frame.add(quad(ox, ya, la, ya, lb, yb, ox, yb, ox, oy));
                    if (ra < ox + 16 - EPSILON || rb < ox + 16 - EPSILON) {
                        frame.add(quad(ra, ya, ox + 16, ya, ox + 16, yb, rb, yb, ox, oy));
                    }
                    if (ra - la > EPSILON || rb - lb > EPSILON) glass.add(quad(la, ya, ra, ya, rb, yb, lb, yb, ox, oy));
                }
            }
            previous = y;
        }
        for (int i = 0; i < outline.length; i++) {
            // The modulo closes the outline from the last vertex back to the first.
            double[] edge = clipSegment(outline[i], outline[(i + 1) % outline.length], ox, oy);
            if (edge != null) rim.add(edge);
        }
        double[][] openings = new double[4][];
        for (int axis = 0; axis < 2; axis++) {
            for (int side = 0; side < 2; side++) {
                // Vertical sides are the lines x = ox and x = ox + 16, measured from oy;
                // horizontal sides are y = oy and y = oy + 16, measured from ox.
                openings[axis * 2 + side] = opening(outline, axis, axis == 0 ? ox + side * 16 : oy + side * 16,
                        axis == 0 ? oy : ox);
            }
        }
        return new Slice(frame, glass, rim, clipToCell(outline, ox, oy), openings);
    }

    /** The outline clipped to the cell, in cell pixels. */
    private static List<double[]> clipToCell(double[][] outline, double ox, double oy) {
        List<double[]> points = new ArrayList<>();
        // Points are shifted into cell pixels first, so every clip line sits at 0 or 16.
        for (double[] v : outline) points.add(new double[] {v[0] - ox, v[1] - oy});
        // Each plane a, b, c keeps points with a x + b y <= c, giving x <= 16, x >= 0, y <= 16 and
        // y >= 0 in turn.
        double[][] planes = {{1, 0, 16}, {-1, 0, 0}, {0, 1, 16}, {0, -1, 0}};
        for (double[] plane : planes) {
            List<double[]> kept = new ArrayList<>();
            for (int i = 0; i < points.size(); i++) {
                double[] p = points.get(i), q = points.get((i + 1) % points.size());
                double dp = plane[0] * p[0] + plane[1] * p[1] - plane[2], dq = plane[0] * q[0] + plane[1] * q[1] - plane[2];
                // Sutherland-Hodgman step: p is kept if it is inside, and the crossing point is
                // added whenever the edge p-q changes side.
                if (dp <= 0) kept.add(p);
                if (dp < 0 && dq > 0 || dp > 0 && dq < 0) {
                    double t = dp / (dp - dq);
                    kept.add(new double[] {p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t});
                }
            }
            points = kept;
            // An outline with no part inside the cell gives an empty list.
            if (points.isEmpty()) break;
        }
        return points;
    }

    private static double clamp(double x, double ox) {
        return Math.max(ox, Math.min(ox + 16, x));
    }

    private static double[] quad(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3,
            double ox, double oy) {
        return new double[] {x0 - ox, y0 - oy, x1 - ox, y1 - oy, x2 - ox, y2 - oy, x3 - ox, y3 - oy};
    }

    /** Left and right x of the outline at height y, using the edges that cross the band around mid. */
    private static double[] span(double[][] outline, double y, double mid) {
        double left = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < outline.length; i++) {
            double[] a = outline[i], b = outline[(i + 1) % outline.length];
            // Edges that do not cross mid are skipped, horizontal ones included; for a convex
            // outline two edges remain.
            if ((a[1] - mid) * (b[1] - mid) >= 0) continue;
            // The crossing is taken at y rather than mid, extending the band's edge out to the
            // band's end.
            double x = a[0] + (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]);
            left = Math.min(left, x);
            right = Math.max(right, x);
        }
        return new double[] {left, right};
    }

    /** Liang-Barsky clip of one outline edge to the cell, in cell pixels, or null. */
    private static double[] clipSegment(double[] a, double[] b, double ox, double oy) {
        double t0 = 0, t1 = 1, dx = b[0] - a[0], dy = b[1] - a[1];
        double[] p = {-dx, dx, -dy, dy}, q = {a[0] - ox, ox + 16 - a[0], a[1] - oy, oy + 16 - a[1]};
        for (int i = 0; i < 4; i++) {
            // An edge parallel to a cell side lies wholly outside it when q is negative.
            if (Math.abs(p[i]) < EPSILON) {
                if (q[i] < 0) return null;
            } else {
                double t = q[i] / p[i];
                // Sides the edge enters through raise t0, and sides it leaves through lower t1.
                if (p[i] < 0) t0 = Math.max(t0, t);
                else t1 = Math.min(t1, t);
            }
        }
        // A remaining piece shorter than EPSILON in the edge's parameter is dropped.
        if (t1 - t0 < EPSILON) return null;
        return new double[] {a[0] + dx * t0 - ox, a[1] + dy * t0 - oy, a[0] + dx * t1 - ox, a[1] + dy * t1 - oy};
    }

    /** The part of the line (x = at for axis 0, y = at for axis 1) inside the outline, clipped to the cell side. */
    private static double[] opening(double[][] outline, int axis, double at, double origin) {
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < outline.length; i++) {
            double[] a = outline[i], b = outline[(i + 1) % outline.length];
            double ca = a[axis], cb = b[axis];
            // Edges wholly on one side of the line are skipped, and so are edges parallel to it;
            // an edge touching the line at a vertex still counts.
            if ((ca - at) * (cb - at) > 0 || Math.abs(cb - ca) < EPSILON) continue;
            double other = a[1 - axis] + (b[1 - axis] - a[1 - axis]) * (at - ca) / (cb - ca);
            low = Math.min(low, other);
            high = Math.max(high, other);
        }
        // The result is clamped to the cell side; with no crossing, low stays infinite and the
        // result is null.
        low = Math.max(low, origin);
        high = Math.min(high, origin + 16);
        // Values are returned relative to the side's start, and a width of EPSILON or less counts
        // as no opening.
        return high - low > EPSILON ? new double[] {low - origin, high - origin} : null;
    }
}
