/*
 * Generates the vertices of a 16-by-16 panel cell and hands each one to a Sink: front and back
 * faces at depth ±1, edge strips between them, and glass panes at depth 0. The public entry points
 * choose which pieces to emit for a render pass. They then share front and edge. front maps cell
 * coordinates to tile-relative texture coordinates, clips the face at every tile and door-half
 * boundary, and emits the pieces. edge extrudes a 2D segment into a strip. Texture offsets pass
 * between methods as the packed long from tilePhase, and every emitted primitive is a four-vertex
 * quad, triangles included.
 */
package com.evmevel.segmented;

import com.evmevel.render.PanelTextureMapping;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.surface.WindowOutline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public final class SegmentedPanelMesh {
    private SegmentedPanelMesh() {
    }

    /**
     * Textures and aspect ratio of a segmented panel face. A door surface uses an aspect of 0.5
     * and splits each tile into an upper and a lower half.
     */
    public static final class Surface {
        public final Texture lower;
        public final Texture upper;
        public final double aspect;
        public final boolean door;

        public Surface(Texture lower, Texture upper, double aspect, boolean door) {
            this.lower = lower;
            this.upper = upper;
            this.aspect = aspect;
            this.door = door;
        }
    }

    /**
     * Converts a coordinate measured in 16 units per tile to the float texture coordinate that is
     * written out; mapped passes values from 0 to 16, and edge passes the strip length and height.
     */
    public interface Texture {
        float u(double ordinaryCoordinate);

        float v(double ordinaryCoordinate);
    }

    /**
     * Receives one vertex per call; every four consecutive calls form one quad, and the normal
     * passed is already unit length.
     */
    public interface Sink {
        void vertex(double x, double y, double z, float u, float v, float nx, float ny, float nz);
    }

    /**
     * Emits body, edges and glass together with an opaque body; for a window, the outline slice
     * for this cell is computed from the window size and the cell's place in it.
     */
    public static void build(boolean window, int shape, int layout, int column, int row, int width, int height,
                             int wc, int wr, int ww, int wh, int glassLayout, boolean opaqueGlass,
                             int pass, Surface body, Surface pane, Texture edge, Sink out) {
        build(window, shape, layout, column, row, width, height, wc, wr, ww, wh,
                glassLayout, opaqueGlass, pass, body, pane, edge, out,
                window ? WindowOutline.localSlice(ww, wh, shape, 0, wc, wr) : null);
    }

    public static void build(boolean window, int shape, int layout, int column, int row, int width, int height,
                             int wc, int wr, int ww, int wh, int glassLayout, boolean opaqueGlass,
                             int pass, Surface body, Surface pane, Texture edge, Sink out,
                             WindowOutline.Slice slice) {
        buildLayered(window, shape, layout, column, row, width, height, wc, wr, ww, wh,
                glassLayout, opaqueGlass, pass, body, pane, edge, out, slice, false, 3);
    }

    /**
     * Emits the requested components (bit 1: body and edges, bit 2: glass) for the given pass.
     * A translucent body is emitted in pass 1 instead of pass 0; the edges always stay in pass 0.
     */
    public static void buildLayered(boolean window, int shape, int layout, int column, int row, int width, int height,
                             int wc, int wr, int ww, int wh, int glassLayout, boolean opaqueGlass,
                             int pass, Surface body, Surface pane, Texture edge, Sink out,
                             WindowOutline.Slice slice, boolean translucentBody, int components) {
        // Only bits 1 and 2 are meaningful; any other bit, such as 4, is rejected before anything
        // is emitted.
        if ((components & ~3) != 0) {
            throw new IllegalArgumentException("Segmented layer components");
        }
        if ((components & 1) != 0) {
            if (pass == (translucentBody ? 1 : 0)) {
                // A window cell draws only the frame quads around its opening; a plain cell draws
                // one full square, listed counter-clockwise from the origin.
                List<double[]> panels = window ? slice.frameQuads
                        : Collections.singletonList(new double[]{0, 0, 16, 0, 16, 16, 0, 16});
                for (double[] q : panels) {
                    // The front face sits at depth 1 facing +z; the back copy at depth -1 uses
                    // side -1, which reverses the corner order and flips the normal.
                    front(out, q, 1, 1, layout, column, row, width, height, body);
                    front(out, q, -1, -1, layout, column, row, width, height, body);
                }
            }
            // Edges stay in pass 0 even when the body is translucent; with a null slice they form
            // the plain square outline.
            if (pass == 0) {
                edges(out, slice, edge);
            }
        }
        // Glass is emitted only for windows, in pass 0 when opaque and in pass 1 otherwise, so
        // each pane appears in exactly one pass.
        if ((components & 2) != 0 && window && ((pass == 1 && !opaqueGlass) || (pass == 0 && opaqueGlass))) {
            for (double[] q : slice.glassQuads) {
                // Glass is laid out over the window rather than the panel, at depth 0 between the
                // two body faces; the row is flipped as wh - 1 - wr, so with wh = 3 row 0 maps to
                // 2.
                front(out, q, 0, 1, glassLayout, wc, wh - 1 - wr, ww, wh, pane);
            }
        }
    }

    /** Single-cell spiral panel with the default layout. */
    public static void spiral(int pass, int components, int glassLayout, boolean opaqueGlass,
                              Surface body, Surface pane, Texture edge, Sink out) {
        spiral(0, 0, 0, 1, 1, pass, components, glassLayout, opaqueGlass, body, pane, edge, out);
    }

    /**
     * Builds a panel with the spiral openings cut out; the openings are computed once and shared
     * by the body, rims, outer edges and glass, and the body is drawn only in pass 0.
     */
    public static void spiral(int layout, int column, int row, int width, int height, int pass,
                              int components, int glassLayout, boolean opaqueGlass,
                              Surface body, Surface pane, Texture edge, Sink out) {
        List<double[]> openings = spiralOpenings(layout, column, row, width, height, body.aspect);
        if (pass == 0 && (components & 1) != 0) {
            // Horizontal bands are bounded by 0, 16 and every opening's bottom and top; the sorted
            // set drops duplicates, so within one band each opening either spans it fully or not
            // at all.
            SortedSet<Double> bands = new TreeSet<>();
            bands.add(0.0);
            bands.add(16.0);
            for (double[] box : openings) {
                bands.add(box[1]);
                bands.add(box[3]);
            }
            double bottom = 0;
            for (double top : bands) {
                if (top <= bottom) {
                    continue;
                }
                // Testing the band's midpoint decides which openings cut the band, without relying
                // on exact equality at band edges.
                double middle = (bottom + top) / 2;
                double x = 0;
                List<double[]> cut = new ArrayList<>();
                for (double[] box : openings) {
                    if (middle > box[1] && middle < box[3]) {
                        cut.add(box);
                    }
                }
                // Solid rectangles fill the gaps between the cut openings from left to right; a
                // band cut by one opening spanning x 0.625 to 15.25 yields the rectangles 0..0.625
                // and 15.25..16.
                cut.sort(Comparator.comparingDouble((double[] box) -> box[0]));
                for (double[] box : cut) {
                    spiralRectangle(out, x, bottom, box[0], top, layout, column, row, width, height, body);
                    x = box[2];
                }
                spiralRectangle(out, x, bottom, 16, top, layout, column, row, width, height, body);
                bottom = top;
            }
            // A rim is drawn only where the unclamped bound lies inside the cell; a bound clamped
            // to the border leaves that side open. Each rim runs clockwise around the
            // opening, so its normal points into the opening.
            for (double[] box : openings) {
                if (box[4] >= 0) {
                    edge(out, box[2], box[1], box[0], box[1], edge);
                }
                if (box[5] <= 16) {
                    edge(out, box[2], box[3], box[2], box[1], edge);
                }
                if (box[6] <= 16) {
                    edge(out, box[0], box[3], box[2], box[3], edge);
                }
                if (box[7] >= 0) {
                    edge(out, box[0], box[1], box[0], box[3], edge);
                }
            }
            // Each outer side is drawn with gaps where an opening runs past that border: side 0 is
            // x = 0, 1 is x = 16, 2 is y = 0 and 3 is y = 16. Gaps on sides 0 and 1 are y ranges;
            // on sides 2 and 3 they are x ranges.
            for (int side = 0; side < 4; side++) {
                List<double[]> gaps = new ArrayList<>();
                for (double[] box : openings) {
                    boolean crossed = side == 0 ? box[7] <= 0 : side == 1 ? box[5] >= 16
                            : side == 2 ? box[4] <= 0 : box[6] >= 16;
                    if (crossed) {
                        gaps.add(side < 2 ? new double[]{box[1], box[3]} : new double[]{box[0], box[2]});
                    }
                }
                gaps.sort(Comparator.comparingDouble((double[] gap) -> gap[0]));
                double start = 0;
                for (double[] gap : gaps) {
                    outer(out, side, start, gap[0], edge);
                    // Taking the max keeps overlapping gaps from moving start backwards; outer
                    // skips any span whose hi is not above lo.
                    start = Math.max(start, gap[1]);
                }
                outer(out, side, start, 16, edge);
            }
        }
        // Glass panes fill each clamped opening at depth 0, using the panel's own cell position
        // rather than a window's.
        if ((components & 2) != 0 && pass == (opaqueGlass ? 0 : 1)) {
            for (double[] box : openings) {
                front(out, new double[]{box[0], box[1], box[2], box[1], box[2], box[3], box[0], box[3]},
                        0, 1, glassLayout, column, row, width, height, pane);
            }
        }
    }

    /**
     * Maps the authored openings of each texture tile into cell space. Each entry holds the
     * clamped box followed by the unclamped bottom, right, top and left bounds.
     */
    private static List<double[]> spiralOpenings(int mode, int column, int row, int width, int height, double aspect) {
        // Authored boxes are given in sixteenths of a tile as left, bottom, right, top.
        double[][] authored = {
                {0.625, 0.5, 15.25, 2.375}, {0.625, 4.375, 15.25, 6.375},
                {0.625, 8.375, 15.25, 10.25}, {0.625, 12.25, 15.25, 14.125},
        };
        boolean fit = TextureLayoutMode.fit(mode, width, height, aspect);
        long phase = SegmentedPanelMesh.tilePhase(column, row, aspect);
        // In fit mode the whole panel spans one tile, so this cell covers column/width up to
        // (column + 1)/width; otherwise the cell starts at its tile phase and spans one cell's
        // worth of tile.
        double u0 = fit ? (double) column / width : Float.intBitsToFloat((int) (phase >>> 32));
        double v0 = fit ? (double) row / height : Float.intBitsToFloat((int) phase);
        double du = fit ? 1.0 / width : TextureLayoutMode.tileU(1, aspect);
        double dv = fit ? 1.0 / height : TextureLayoutMode.tileV(1, aspect);
        List<double[]> result = new ArrayList<>();
        // Every tile the cell overlaps contributes its openings; the 1e-8 keeps a range that ends
        // exactly on a tile boundary, such as u0 = 0.5 with du = 0.5, from reaching tile 1.
        for (int u = (int) Math.floor(u0); u < Math.ceil(u0 + du - 1.0E-8); u++) {
            for (int v = (int) Math.floor(v0); v < Math.ceil(v0 + dv - 1.0E-8); v++) {
                for (double[] entry : authored) {
                    // Tile coordinates are converted back to cell units by subtracting the cell's
                    // start and dividing by its span; with fit on a 1×1 panel, u0 = v0 = 0 and du
                    // = dv = 1, so an entry such as {0.625, 0.5, 15.25, 2.375} maps to itself.
                    double left = ((u + entry[0] / 16.0) - u0) / du * 16;
                    double right = ((u + entry[2] / 16.0) - u0) / du * 16;
                    double bottom = 16 - ((v + 1 - entry[1] / 16.0) - v0) / dv * 16;
                    double top = 16 - ((v + 1 - entry[3] / 16.0) - v0) / dv * 16;
                    double x0 = Math.max(0, left);
                    double y0 = Math.max(0, bottom);
                    double x1 = Math.min(16, right);
                    double y1 = Math.min(16, top);
                    // Boxes lying wholly outside this cell are dropped; the rest are clamped to
                    // it.
                    if (x1 > x0 && y1 > y0) {
                        result.add(new double[]{x0, y0, x1, y1, bottom, right, top, left});
                    }
                }
            }
        }
        return result;
    }

    /**
     * Emits one solid rectangle on both faces at depth ±1 (0.0625 of a block times 16), using the
     * rectangle path so unsplit pieces go out as single quads.
     */
    private static void spiralRectangle(Sink out, double x0, double y0, double x1, double y1, int mode, int column,
                                        int row, int width, int height, Surface body) {
        // Empty widths, such as between touching openings, produce nothing.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        double[] q = {x0, y0, x1, y0, x1, y1, x0, y1};
        for (int side : new int[]{-1, 1}) {
            front(out, q, side * 0.0625 * 16, side, mode, column, row, width, height, body, true);
        }
    }

    /**
     * When endpoint is set, only row 0 gets the top cap and only row height - 1 gets the bottom
     * cap; otherwise every row gets both.
     */
    public static void nativeBody(int row, int height, int column, boolean endpoint, Surface body, Texture edge,
                                  Sink out) {
        nativeCell(!endpoint || row == 0, !endpoint || row == height - 1, column, row, body, edge, out);
    }

    public static void nativeCell(boolean top, boolean bottom, int column, int row, Surface body, Texture edge,
                                  Sink out) {
        nativeCellPhase(top, bottom, tilePhase(column, row, body.door ? 0.5 : body.aspect), body, edge, out);
    }

    /**
     * Emits a full square cell whose faces are textured from the given phase instead of from the
     * cell position; the x = 0 and x = 16 edges are always drawn, and the y = 0 and y = 16 caps
     * only when asked.
     */
    public static void nativeCellPhase(boolean top, boolean bottom, long phase, Surface body, Texture edge,
                                       Sink out) {
        if (bottom) {
            outer(out, 2, 0, 16, edge);
        }
        if (top) {
            outer(out, 3, 0, 16, edge);
        }
        double[] q = {0, 0, 16, 0, 16, 16, 0, 16};
        double depth = 1.0;
        front(out, q, -depth, -1, 1, 0, 0, 1, 1, body, true, phase);
        front(out, q, depth, 1, 1, 0, 0, 1, 1, body, true, phase);
        outer(out, 0, 0, 16, edge);
        outer(out, 1, 0, 16, edge);
    }

    private static void front(Sink out, double[] q, double depth, int side, int mode, int column, int row,
                              int width, int height, Surface surface) {
        front(out, q, depth, side, mode, column, row, width, height, surface, false);
    }

    private static void front(Sink out, double[] q, double depth, int side, int mode, int column, int row,
                              int width, int height, Surface surface, boolean rectangle) {
        front(out, q, depth, side, mode, column, row, width, height, surface, rectangle,
                tilePhase(column, row, surface.door ? 0.5 : surface.aspect));
    }

    /**
     * Maps the quad's corners to texture space, then clips the quad against every integer tile it
     * covers and emits each piece with tile-relative coordinates. Vertices are {x, y, depth, u,
     * v}, and v grows as y falls because v = row + 1 - y/16.
     */
    private static void front(Sink out, double[] q, double depth, int side, int mode, int column, int row,
                              int width, int height, Surface surface, boolean rectangle, long phase) {
        double phaseU = Float.intBitsToFloat((int) (phase >>> 32));
        double phaseV = Float.intBitsToFloat((int) phase);
        double aspect = surface.door ? 0.5 : surface.aspect;
        boolean fit = TextureLayoutMode.fit(mode, width, height, aspect);
        List<double[]> polygon = new ArrayList<>();
        double uMin = Double.POSITIVE_INFINITY;
        double uMax = Double.NEGATIVE_INFINITY;
        double vMin = Double.POSITIVE_INFINITY;
        double vMax = Double.NEGATIVE_INFINITY;
        for (int n = 0; n < 4; n++) {
            // Walking the corners backwards for side -1 reverses the winding, so the back face
            // faces -z.
            int i = side > 0 ? n : 3 - n;
            double x = q[i * 2];
            double y = q[i * 2 + 1];
            // Fit stretches one texture across the whole width × height panel; otherwise tiles
            // repeat from the phase offset at the given aspect.
            double u = fit ? (column + x / 16.0) / width
                    : phaseU + TextureLayoutMode.tileU(x / 16.0, aspect);
            double v = fit ? (row + 1 - y / 16.0) / height
                    : phaseV + TextureLayoutMode.tileV(1 - y / 16.0, aspect);
            polygon.add(new double[]{x, y, depth, u, v});
            uMin = Math.min(uMin, u);
            uMax = Math.max(uMax, u);
            vMin = Math.min(vMin, v);
            vMax = Math.max(vMax, v);
        }
        // These are the tile index ranges; the epsilons stop a corner lying exactly on a boundary
        // from adding an empty tile, so u from 0.25 to 2.0 gives tiles 0 and 1 only. Fit always
        // uses tile 0.
        int u0 = fit ? 0 : (int) Math.floor(uMin + 1.0E-8);
        int u1 = fit ? 0 : (int) Math.ceil(uMax - 1.0E-8) - 1;
        int v0 = fit ? 0 : (int) Math.floor(vMin + 1.0E-8);
        int v1 = fit ? 0 : (int) Math.ceil(vMax - 1.0E-8) - 1;
        for (int u = u0; u <= u1; u++) {
            for (int v = v0; v <= v1; v++) {
                // A door splits each tile into two v halves; half 0 covers the smaller v, which is
                // the larger y, so it takes the upper texture.
                for (int half = 0; half < (surface.door ? 2 : 1); half++) {
                    double low = v + (surface.door ? half * 0.5 : 0.0);
                    double high = v + (surface.door ? (half + 1) * 0.5 : 1.0);
                    // Indices 3 and 4 clip on u and v; each call keeps one side of a bound, and
                    // lower bounds pass true.
                    List<double[]> clipped = clip(clip(clip(clip(polygon, 3, u, true), 3, u + 1, false), 4, low, true), 4, high, false);
                    Texture image = surface.door && half == 0 ? surface.upper : surface.lower;
                    // A rectangle that clips to four corners is emitted as is; any other piece is
                    // split into a triangle fan.
                    if (rectangle && clipped.size() == 4) {
                        for (double[] p : clipped) {
                            mapped(out, p, image, u, low, high, side);
                        }
                    } else {
                        for (int i = 1; i + 1 < clipped.size(); i++) {
                            // Each fan triangle is emitted as a quad with its last vertex repeated.
                            for (double[] p : new double[][]{clipped.get(0), clipped.get(i), clipped.get(i + 1), clipped.get(i + 1)}) {
                                mapped(out, p, image, u, low, high, side);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a clipped vertex to tile-local texture units from 0 to 16: u is taken relative to
     * tile column u, and v is normalized within low..high so each door half uses the full image
     * height. A half from 2.5 to 3.0 maps v = 2.75 to 8.
     */
    private static void mapped(Sink out, double[] p, Texture image, int u, double low, double high, int side) {
        out.vertex(p[0], p[1], p[2],
            image.u(Math.max(0, Math.min(1, p[3] - u)) * 16),
            image.v(Math.max(0, Math.min(1, (p[4] - low) / (high - low))) * 16),
            0, 0, side);
    }

    /** Packs the fractional tile offsets of a cell as two float bit patterns (u high, v low). */
    public static long tilePhase(int column, int row, double aspect) {
        // Only the fractional part is kept, so a tileU of 2.75 gives 0.75; because floor rounds
        // down, -0.25 also gives 0.75.
        float u = (float) (TextureLayoutMode.tileU(column, aspect)
                - Math.floor(TextureLayoutMode.tileU(column, aspect)));
        float v = (float) (TextureLayoutMode.tileV(row, aspect)
                - Math.floor(TextureLayoutMode.tileV(row, aspect)));
        // The mask stops a negative int from sign-extending over the u bits in the high word.
        return ((long) Float.floatToRawIntBits(u) << 32) | (Float.floatToRawIntBits(v) & 0xFFFFFFFFL);
    }

    private static List<double[]> clip(List<double[]> polygon, int axis, double value, boolean greater) {
        return PanelTextureMapping.clip(polygon, axis, value, greater);
    }

    /**
     * Draws the window's hex edges and the four cell borders, leaving a hole in each border where
     * the window opening meets it.
     */
    private static void edges(Sink out, WindowOutline.Slice slice, Texture image) {
        if (slice != null) {
            for (double[] e : slice.hexEdges) {
                // Each hex edge is traversed from its second point to its first, which decides
                // which side its normal faces.
                edge(out, e[2], e[3], e[0], e[1], image);
            }
        }
        for (int side = 0; side < 4; side++) {
            int axis = side < 2 ? 0 : 1;
            double boundary = (side & 1) == 0 ? 0 : 16;
            double[] opening = slice == null ? null : slice.edgeOpening(axis, boundary);
            // With no opening both bounds are 16, so the border is drawn whole and the second span
            // is skipped.
            double lo = opening == null ? 16 : opening[0];
            double hi = opening == null ? 16 : opening[1];
            outer(out, side, 0, lo, image);
            if (hi < 16) {
                outer(out, side, hi, 16, image);
            }
        }
    }

    /**
     * Draws part of one cell border, with endpoints ordered so the normal points out of the cell;
     * side 0 runs from y = hi down to lo, giving normal -x. Spans shorter than 1e-7, reversed ones
     * included, are skipped.
     */
    private static void outer(Sink out, int side, double lo, double hi, Texture image) {
        if (hi - lo < 1.0E-7) {
            return;
        }
        if (side == 0) {
            edge(out, 0, hi, 0, lo, image);
        }
        if (side == 1) {
            edge(out, 16, lo, 16, hi, image);
        }
        if (side == 2) {
            edge(out, lo, 0, hi, 0, image);
        }
        if (side == 3) {
            edge(out, hi, 16, lo, 16, image);
        }
    }

    /**
     * Extrudes segment a→b into a strip from z = -1 to 1, in pieces at most 16 long so the texture
     * repeats every 16 units; a length of 40 gives pieces of 16, 16 and 8. The normal (dy, -dx) is
     * the travel direction turned clockwise, to the right of a→b.
     */
    private static void edge(Sink out, double ax, double ay, double bx, double by, Texture image) {
        double length = Math.hypot(bx - ax, by - ay);
        if (length < 1.0E-8) {
            return;
        }
        double h = 1.0;
        for (double start = 0; start < length; start += 16) {
            double end = Math.min(length, start + 16);
            double x0 = ax + (bx - ax) * start / length;
            double y0 = ay + (by - ay) * start / length;
            double x1 = ax + (bx - ax) * end / length;
            double y1 = ay + (by - ay) * end / length;
            double[][] points = {{x0, y0, -h}, {x1, y1, -h}, {x1, y1, h}, {x0, y0, h}};
            for (int i = 0; i < 4; i++) {
                // u runs from 0 to the piece length along the strip; v is 2 at z = -1 and 0 at z =
                // 1.
                out.vertex(points[i][0], points[i][1], points[i][2], image.u(i == 1 || i == 2 ? end - start : 0),
                        image.v(i < 2 ? 2 * h : 0), (float) ((by - ay) / length),
                        (float) ((ax - bx) / length), 0);
            }
        }
    }
}
