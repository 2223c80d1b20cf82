/*
 * Projects each face onto a plane basis built from its normal to derive per-vertex texture
 * coordinates. The coordinates are either normalized to 0–1 across the face or kept in world units
 * and tiled through TextureLayoutMode, and fits chooses between the two per face. drawable then
 * cuts tiled faces along integer UV lines into one face per unit cell, rebasing each piece's UVs
 * into 0–1.
 */
package com.evmevel.canopy;

import com.evmevel.render.TextureLayoutMode;

import java.util.ArrayList;
import java.util.List;

/** World-space planar UV projection and tiling for faces. */
public final class CanopySurfaceUv {
    public static boolean fits(CanopyFace face, int mode, double aspect_ratio) {
        // Extents are in world units, not normalized, so the layout mode judges the face's real
        // size.
        var base = coordinates(face, true);
        double min_u = Double.POSITIVE_INFINITY, min_v = min_u, max_u = -min_u, max_v = max_u;
        for (var p : base) { min_u = Math.min(min_u, p[0]); max_u = Math.max(max_u, p[0]); min_v = Math.min(min_v, p[1]); max_v = Math.max(max_v, p[1]); }
        return TextureLayoutMode.fit(mode, max_u - min_u, max_v - min_v, aspect_ratio);
    }

    /** Faces that fit the layout mode use local 0–1 UV; all others get tiled world-space UV. */
    public static double[][] coordinates(CanopyFace face, int mode, double aspect_ratio) {
        var fit = fits(face, mode, aspect_ratio);
        var uv = coordinates(face, !fit);
        if (!fit) for (var vertex : uv) { vertex[0] = TextureLayoutMode.tileU(vertex[0], aspect_ratio); vertex[1] = TextureLayoutMode.tileV(vertex[1], aspect_ratio); }
        return uv;
    }

    /**
     * The normal comes from the first fan triangle with non-negligible area; when none exists, a
     * copy of the face's existing UVs is returned.
     */
    public static double[][] coordinates(CanopyFace face, boolean tile) {
        var normal = CanopyPoint.ZERO;
        for (int i = 1; i < face.vertices.length - 1; i++) {
            normal = face.vertices[i].subtract(face.vertices[0])
                    .crossProduct(face.vertices[i + 1].subtract(face.vertices[0]));
            if (normal.lengthSquared() > 1e-16) break;
        }
        var normal_length = Math.sqrt(normal.lengthSquared());
        if (normal_length < 1e-12) {
            var result = new double[face.uv.length][];
            for (int i = 0; i < result.length; i++) result[i] = face.uv[i].clone();
            return result;
        }
        normal = normal.scale(1 / normal_length);
        // u is horizontal (world Y × normal), or world X when the normal is near vertical. The
        // flips point u toward +x (else +z) and v upward (else toward -z), giving every face a
        // shared orientation. For normal (0, 0, 1), u = (1, 0, 0) and v = (0, 1, 0).
        var u = Math.abs(normal.y) > 0.999
                ? new CanopyPoint(1, 0, 0)
                : new CanopyPoint(0, 1, 0).crossProduct(normal).normalize();
        if (u.x < -1e-5 || Math.abs(u.x) < 1e-5 && u.z < 0) u = u.scale(-1);
        var v = normal.crossProduct(u).normalize();
        if (v.y < -1e-5 || Math.abs(v.y) < 1e-5 && v.z > 0) v = v.scale(-1);
        var result = new double[face.vertices.length][2];
        var min = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        var max = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < result.length; i++) {
            result[i][0] = face.vertices[i].dotProduct(u);
            result[i][1] = face.vertices[i].dotProduct(v);
            for (int axis = 0; axis < 2; axis++) { min[axis] = Math.min(min[axis], result[i][axis]); max[axis] = Math.max(max[axis], result[i][axis]); }
        }
        // Without tiling, each axis is rescaled to 0–1 over the face's extent; a zero extent maps
        // every value to 0 instead of dividing by zero.
        if (!tile) for (var pair : result) for (int axis = 0; axis < 2; axis++)
            pair[axis] = (pair[axis] - min[axis]) / Math.max(1e-12, max[axis] - min[axis]);
        return result;
    }
    private final static class Vertex {
        final CanopyPoint pos; final double u, v;
        Vertex(CanopyPoint pos, double u, double v) { this.pos = pos; this.u = u; this.v = v; }
        double at(int axis) { return axis == 0 ? u : v; }
        Vertex between(Vertex o, double t) {
            return new Vertex(pos.add(o.pos.subtract(pos).scale(t)), u + (o.u - u) * t, v + (o.v - v) * t);
        }
    }
    /**
     * One Sutherland–Hodgman pass against an axis-aligned UV line. Points on the line count as
     * inside, and each crossing edge adds an interpolated vertex.
     */
    private static List<Vertex> clip(List<Vertex> input, int axis, double bound, boolean keep_above) {
        var output = new ArrayList<Vertex>(); if (input.isEmpty()) return output;
        var prev = input.get(input.size() - 1); boolean before = keep_above ? prev.at(axis) >= bound : prev.at(axis) <= bound;
        for (var current : input) {
            boolean inside = keep_above ? current.at(axis) >= bound : current.at(axis) <= bound;
            if (inside != before) output.add(prev.between(current, (bound - prev.at(axis)) / (current.at(axis) - prev.at(axis))));
            if (inside) output.add(current); prev = current; before = inside;
        }
        return output;
    }
    public static List<CanopyFace> drawable(List<CanopyFace> source) {
        // When no face is tiled, the source list itself is returned.
        boolean tiled = false; for (var f : source) if (f.tiled) { tiled = true; break; } if (!tiled) return source;
        var output = new ArrayList<CanopyFace>();
        for (var face : source) {
            if (!face.tiled) { output.add(face); continue; }
            var input = new ArrayList<Vertex>(); double min_u = Double.POSITIVE_INFINITY, min_v = min_u, max_u = -min_u, max_v = max_u;
            for (int i = 0; i < face.vertices.length; i++) {
                double u = face.uv[i][0], v = face.uv[i][1];
                input.add(new Vertex(face.vertices[i], u, v));
                min_u = Math.min(min_u, u); max_u = Math.max(max_u, u); min_v = Math.min(min_v, v); max_v = Math.max(max_v, v);
            }
            // One cell per integer UV square covering the face's bounds. The 1e-10 offset prevents
            // an empty extra cell when a bound lies on an integer, so u from 0.5 to 2.0 visits
            // only cells 0 and 1.
            for (int u = (int) Math.floor(min_u); u < Math.ceil(max_u - 1e-10); u++)
                for (int v = (int) Math.floor(min_v); v < Math.ceil(max_v - 1e-10); v++) {
                    var tile = clip(input, 0, u, true); tile = clip(tile, 0, u + 1, false);
                    tile = clip(tile, 1, v, true); tile = clip(tile, 1, v + 1, false);
                    // Pieces with fewer than three vertices or near-zero fan area are dropped.
                    if (tile.size() < 3) continue; double area = 0;
                    for (int i = 1; i < tile.size() - 1; i++)
                        area += tile.get(i).pos.subtract(tile.get(0).pos).crossProduct(tile.get(i + 1).pos.subtract(tile.get(0).pos)).lengthSquared();
                    if (area < 1e-16) continue;
                    var vertices = new CanopyPoint[tile.size()]; var uvs = new double[tile.size()][2];
                    // UVs are rebased to the cell origin and clamped to 0–1 to absorb rounding at
                    // cell borders.
                    for (int i = 0; i < tile.size(); i++) { var p = tile.get(i); vertices[i] = p.pos; uvs[i] = new double[]{Math.max(0, Math.min(1, p.u - u)), Math.max(0, Math.min(1, p.v - v))}; }
                    output.add(face.geometryOwned(vertices, uvs, false));
                }
        }
        return output;
    }
    private CanopySurfaceUv() {}
}
