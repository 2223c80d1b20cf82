/*
 * Clips a textured polygon to the unit block cube and turns it into Dynmap patches. emit clips
 * against the cube, and emitUnclipped then cuts the polygon along whole-number u and v lines so
 * that each texture tile gets its own piece, shifted back into the 0..1 range. patch fits a plane
 * to each piece so that the position is given by its u and v, then slices the piece into u strips,
 * each becoming one patch with straight lower and upper v edges. clip is the single-plane pass
 * behind every cut, and the class holds no state.
 */
package com.evmevel.dynmap;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;
import org.dynmap.renderer.RenderPatchFactory;

/** Converts 3D block-surface geometry into Dynmap's split-patch representation. */
final class MapSurface {
    static final class Vertex {
        final Vec3d p; final double u, v;
        Vertex(Vec3d p, double u, double v) {this.p = p; this.u = u; this.v = v;}
        Vertex between(Vertex other, double t) {
            return new Vertex(p.func_178787_e(other.p.func_178788_d(p).func_186678_a(t)),
                u + (other.u - u) * t, v + (other.v - v) * t);
        }
        /**
         * Axes 0 to 2 are the position coordinates in x, y, z order, 3 is u and 4 is v, so clip
         * can cut on texture coordinates exactly as it cuts on position.
         */
        double at(int side) {
            return side == 0 ? p.field_72450_a : side == 1 ? p.field_72448_b : side == 2 ? p.field_72449_c : side == 3 ? u : v;
        }
    }

    /**
     * Each axis is cut twice: the lower pass keeps the side at 0 or above, and the upper pass
     * keeps the side at 1 or below. For example, a face spanning x from -0.5 to 0.5 keeps only x 0
     * to 0.5.
     */
    static void emit(MapDataContext c, List<RenderPatch> out, List<Vertex> polygon, int texture) {
        for (int axis = 0; axis < 3; axis++) {
            polygon = clip(polygon, axis, 0.0, true);
            polygon = clip(polygon, axis, 1.0, false);
        }
        emitUnclipped(c, out, polygon, texture);
    }

    static void emitUnclipped(MapDataContext c, List<RenderPatch> out, List<Vertex> polygon, int texture) {
            // Clipping can leave fewer than three vertices, and such a remnant has no area, so it
            // yields no patch.
            if (polygon.size() < 3) {return;}
            double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY, minV = minU, maxV = maxU;
            for (Vertex vertex : polygon) {
                minU = Math.min(minU, vertex.u); maxU = Math.max(maxU, vertex.u);
                minV = Math.min(minV, vertex.v); maxV = Math.max(maxV, vertex.v);
            }
            // The 1e-9 nudges stop a range ending exactly on an integer from adding an empty tile.
            // For u from 0 to 1, tu takes only the value 0; for u from 0.5 to 1.5, it takes 0 and
            // 1.
            for (int tu = (int) Math.floor(minU + 1e-9); tu < Math.ceil(maxU - 1e-9); tu++) {
                for (int tv = (int) Math.floor(minV + 1e-9); tv < Math.ceil(maxV - 1e-9); tv++) {
                    // Each tile is cut from the whole polygon, not from the previous tile.
                    List<Vertex> tile = polygon;
                    tile = clip(tile, 3, tu, true); tile = clip(tile, 3, tu + 1, false);
                    tile = clip(tile, 4, tv, true); tile = clip(tile, 4, tv + 1, false);
                    List<Vertex> normalized = new ArrayList<>();
                    for (Vertex vertex : tile) {
                        // Subtracting the tile's integer corner puts u and v into 0..1 within that
                        // tile's texture repeat.
                        normalized.add(new Vertex(vertex.p, vertex.u - tu, vertex.v - tv));
                    }
                    patch(c, out, normalized, texture);
                }
            }
    }

    private static void patch(MapDataContext c, List<RenderPatch> out, List<Vertex> polygon, int texture) {
        if (polygon.size() < 3) {return;}
        Vertex p = polygon.get(0), q = null, r = null; double det = 0.0;
        // The search takes the first later pair that forms a triangle of non-zero area in u,v with
        // the first vertex, because det is twice that signed area. If every pair is degenerate,
        // the texture mapping has no extent, and the piece is dropped.
        for (int i = 1; i < polygon.size() && Math.abs(det) < 1e-12; i++) {
            for (int j = i + 1; j < polygon.size(); j++) {
                q = polygon.get(i); r = polygon.get(j);
                det = (q.u - p.u) * (r.v - p.v) - (r.u - p.u) * (q.v - p.v);
                if (Math.abs(det) >= 1e-12) {break;}
            }
        }
        if (Math.abs(det) < 1e-12) {return;}
        double du = q.u - p.u, dv = q.v - p.v, eu = r.u - p.u, ev = r.v - p.v;
        Vec3d edge = q.p.func_178788_d(p.p), other = r.p.func_178788_d(p.p);
        // U and V solve edge = du*U + dv*V and other = eu*U + ev*V. A point on the plane therefore
        // sits at origin + u*U + v*V, and endU and endV are the points where (u,v) is (1,0) and
        // (0,1).
        Vec3d U = edge.func_186678_a(ev).func_178788_d(other.func_186678_a(dv)).func_186678_a(1.0 / det);
        Vec3d V = other.func_186678_a(du).func_178788_d(edge.func_186678_a(eu)).func_186678_a(1.0 / det);
        Vec3d origin = p.p.func_178788_d(U.func_186678_a(p.u)).func_178788_d(V.func_186678_a(p.v));
        Vec3d endU = origin.func_178787_e(U), endV = origin.func_178787_e(V);
        SortedSet<Double> cuts = new TreeSet<>();
        // The sorted, distinct u values of the vertices are the strip boundaries. Inside one strip
        // no vertex changes which edges bound it.
        for (Vertex vertex : polygon) {cuts.add(vertex.u);}
        Double previous = null;
        for (double high : cuts) {
            if (previous == null) {previous = high; continue;}
            double low = previous; previous = high; if (high - low < 1e-10) {continue;}
            double middle = (low + high) / 2.0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            double[] lower = null, upper = null;
            for (int i = 0; i < polygon.size(); i++) {
                Vertex a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
                // Only edges that strictly straddle the strip's middle count. A vertical edge
                // (equal u) is therefore never used, so the slope never divides by zero.
                if (middle <= Math.min(a.u, b.u) || middle >= Math.max(a.u, b.u)) {continue;}
                double slope = (b.v - a.v) / (b.u - a.u), at = a.v + slope * (middle - a.u);
                double[] bounds = {a.v + slope * (low - a.u), a.v + slope * (high - a.u)};
                // The crossing edges lowest and highest in v at the middle become the strip's
                // lower and upper bounds, given as v at low and at high. For the unit square there
                // is one strip from 0 to 1, with lower {0,0} and upper {1,1}.
                if (at < min) {min = at; lower = bounds;}
                if (at > max) {max = at; upper = bounds;}
            }
            if (lower == null || upper == null || max - min < 1e-10) {continue;}
            RenderPatch patch = c.getPatchFactory().getPatch(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                endU.field_72450_a, endU.field_72448_b, endU.field_72449_c,
                endV.field_72450_a, endV.field_72448_b, endV.field_72449_c,
                low, high, lower[0], lower[1], upper[0], upper[1],
                RenderPatchFactory.SideVisible.BOTH, texture);
            if (patch != null) {out.add(patch);}
        }
    }

    /**
     * Keeps the part of the polygon at or above plane when lower is true, and at or below it
     * otherwise, on the chosen axis. The walk starts with the closing edge from the last vertex. A
     * crossing adds the edge's intersection with the plane, and each kept vertex follows it. Empty
     * input returns an empty list.
     */
    private static List<Vertex> clip(List<Vertex> in, int axis, double plane, boolean lower) {
        List<Vertex> out = new ArrayList<>(); if (in.isEmpty()) {return out;}
        Vertex previous = in.get(in.size() - 1); boolean inside = lower ? previous.at(axis) >= plane : previous.at(axis) <= plane;
        for (Vertex next : in) {
            boolean nextInside = lower ? next.at(axis) >= plane : next.at(axis) <= plane;
            if (inside != nextInside) {
                // A crossing means one end is on each side of the plane, so the two axis values
                // differ and the fraction is well defined.
                out.add(previous.between(next, (plane - previous.at(axis)) / (next.at(axis) - previous.at(axis))));}
            if (nextInside) {out.add(next);}
            previous = next;
            inside = nextInside;
        }
        List<Vertex> unique = new ArrayList<>();
        for (Vertex vertex : out) {
            // Consecutive vertices whose positions almost coincide are merged; u and v are not
            // compared. The wrap-around pair of last and first vertex is merged the same way.
            if (unique.isEmpty() || unique.get(unique.size() - 1).p.func_72436_e(vertex.p) > 1e-18) {unique.add(vertex);}
        }
        if (unique.size() > 1 && unique.get(0).p.func_72436_e(unique.get(unique.size() - 1).p) < 1e-18) {
            unique.remove(unique.size() - 1);}
        return unique;
    }

}
