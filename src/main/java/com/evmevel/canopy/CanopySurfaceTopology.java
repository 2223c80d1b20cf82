/*
 * Hides the covered portions of faces that lie in one plane. Faces are bucketed by a rounded plane
 * key whose sign is canonical. Within each bucket, each face has the outlines of its overlapping
 * neighbours subtracted in a 2D projection that drops the normal's dominant axis, and the
 * surviving pieces are re-emitted with interpolated UVs. rigidPlanes indexes faces by group and
 * plane. visibleRigidParts then sends only the planes shared by several parts through visible,
 * with cross-group clipping.
 */
package com.evmevel.canopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Removes the hidden parts of coplanar, overlapping faces. */
public final class CanopySurfaceTopology {
    /**
     * Margin used for box overlap, for classifying a point as on a cut edge, and as the minimum
     * area of a kept piece.
     */
    private static final double EPS = 1e-9;
    /**
     * Drops the axis where the normal is largest, so for normal (0.1, 0.2, 0.97) z is dropped and
     * u, v are x, y. bounds holds min u, max u, min v and max v.
     */
    private final static class Surface {
        final CanopyFace face; final CanopyPoint normal; final int u, v;
        final double[] bounds = new double[4];
        Surface(CanopyFace face, CanopyPoint n) {
            this.face = face; normal = n;
            int drop = Math.abs(n.x) > Math.abs(n.y) ? 0 : 1;
            if (Math.abs(n.z) > Math.abs(at(n, drop))) drop = 2;
            u = drop == 0 ? 1 : 0;
            v = drop == 2 ? 1 : 2;
            bounds[0] = bounds[2] = Double.POSITIVE_INFINITY;
            bounds[1] = bounds[3] = Double.NEGATIVE_INFINITY;
            for (var p : face.vertices) {
                bounds[0] = Math.min(bounds[0], at(p, u)); bounds[1] = Math.max(bounds[1], at(p, u));
                bounds[2] = Math.min(bounds[2], at(p, v)); bounds[3] = Math.max(bounds[3], at(p, v));
            }
        }
        /**
         * Boxes must overlap by more than EPS on both axes, so faces that only share an edge never
         * cut each other.
         */
        boolean overlaps(Surface o) { return bounds[0] < o.bounds[1] - EPS && bounds[1] > o.bounds[0] + EPS && bounds[2] < o.bounds[3] - EPS && bounds[3] > o.bounds[2] + EPS; }
    }
    private static double at(CanopyPoint p, int axis) { return axis == 0 ? p.x : axis == 1 ? p.y : p.z; }
    /**
     * Unit normal from the first fan triangle with non-negligible area, or ZERO when every
     * triangle is degenerate.
     */
    private static CanopyPoint normal(CanopyFace f) {
        for (int i = 1; i < f.vertices.length - 1; i++) {
            var n = f.vertices[i].subtract(f.vertices[0]).crossProduct(f.vertices[i + 1].subtract(f.vertices[0]));
            var len = Math.sqrt(n.lengthSquared()); if (len > 1e-12) return n.scale(1 / len);
        }
        return CanopyPoint.ZERO;
    }
    /**
     * Quantizes to a 1e-7 grid so nearly equal plane parameters share a key; 0.70710678 becomes
     * 7071068.
     */
    private static long rounded(double v) { return Math.round(v * 10_000_000D); }
    private static String planeKey(CanopyFace f) {
        // Flipping the first non-negligible component positive makes opposite-facing faces share a
        // key: normal (0, 0, -1) through z = 2 becomes (0, 0, 1) with offset 2.
        var n = normal(f); var sign = Math.abs(n.x) > 1e-9 ? n.x : Math.abs(n.y) > 1e-9 ? n.y : n.z;
        if (sign < 0) n = n.scale(-1);
        return rounded(n.x) + ":" + rounded(n.y) + ":" + rounded(n.z) + ":" + rounded(n.dotProduct(f.vertices[0]));
    }

    /** Plane identity for rigid face indexes, independent of local vertex order. */
    public static int[][] rigidPlanes(List<CanopyFace> source) {
        // Planes keep first-seen order, and each index list ascends.
        var planes = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < source.size(); i++) { var f = source.get(i); planes.computeIfAbsent(f.group + ":" + planeKey(f), ignored -> new ArrayList<>()).add(i); }
        var result = new int[planes.size()][];
        var plane_index = 0;
        for (var plane : planes.values()) result[plane_index++] = plane.stream().mapToInt(Integer::intValue).toArray();
        return result;
    }

    /** Pose-aware scissoring for coincident rigid parts using the authored plane components.
     *  A plane holding a single part keeps all of its posed faces; shared planes are clipped across groups. */
    public static List<CanopyFace> visibleRigidParts(List<CanopyFace> posed, int[][] parts) {
        var planes = new LinkedHashMap<String, List<int[]>>();
        // A part is filed under the plane of its first posed face.
        for (var part : parts) planes.computeIfAbsent(planeKey(posed.get(part[0])), ignored -> new ArrayList<>()).add(part);
        var result = new ArrayList<CanopyFace>(posed.size());
        var contacts = new ArrayList<CanopyFace>();
        for (var plane : planes.values()) {
            // Single-part planes skip clipping. Shared planes gather their faces in ascending
            // index order, because visible lets later faces cover earlier ones.
            if (plane.size() == 1) { for (var i : plane.get(0)) result.add(posed.get(i)); continue; }
            var indices = new ArrayList<Integer>();
            for (var part : plane) for (var i : part) indices.add(i);
            Collections.sort(indices);
            for (var i : indices) contacts.add(posed.get(i));
        }
        // One visible call regroups all shared planes; the pieces that survive are appended after
        // the untouched faces.
        if (!contacts.isEmpty()) result.addAll(visible(contacts, true));
        return result;
    }

    public static List<CanopyFace> visible(List<CanopyFace> source) { return visible(source, false); }
    public static List<CanopyFace> visible(List<CanopyFace> source, boolean crossGroupsOnly) {
        var planes = new LinkedHashMap<String, List<Surface>>();
        for (var face : source) {
            // Faces without a normal are dropped from the output.
            var n = normal(face); if (n.lengthSquared() == 0) continue;
            var surface = new Surface(face, n);
            var sign = Math.abs(n.x) > 1e-9 ? n.x : Math.abs(n.y) > 1e-9 ? n.y : n.z;
            if (sign < 0) n = n.scale(-1);
            var key = rounded(n.x) + ":" + rounded(n.y) + ":" + rounded(n.z) + ":"
                + rounded(n.dotProduct(face.vertices[0])); planes.computeIfAbsent(key, k -> new ArrayList<>()).add(surface);
        }
        var result = new ArrayList<CanopyFace>(source.size());
        for (var plane : planes.values()) {
            // With crossGroupsOnly, a plane whose faces all share one group passes through uncut.
            var oneGroup = crossGroupsOnly && plane.stream().allMatch(s -> s.face.group.equals(plane.get(0).face.group));
            for (int index = 0; index < plane.size(); index++) {
                var surface = plane.get(index); var face = surface.face;
                if (oneGroup) { result.add(face); continue; }
                List<double[]> polygon = null;
                List<List<double[]>> visible = null;
                for (int j = 0; j < plane.size() && (visible == null || !visible.isEmpty()); j++) {
                    var other = plane.get(j);
                    var front_glass = face.baseMaterial.equals("glass");
                    var cover_glass = other.face.baseMaterial.equals("glass");
                    // A face is cut by later faces in its plane, and by earlier ones only when it
                    // is glass and they are not. A glass face never cuts a non-glass one.
                    // Same-group faces are skipped under crossGroupsOnly, boxes must overlap, and
                    // two single-sided faces must face the same way. The loop stops once nothing
                    // is left.
                    if (j == index || crossGroupsOnly && face.group.equals(other.face.group) || j < index && !(front_glass && !cover_glass) || !(front_glass || !cover_glass) || !surface.overlaps(other)
                        || !face.doubleSided && !other.face.doubleSided && surface.normal.dotProduct(other.normal) <= 0) continue;
                    if (visible == null) {
                        polygon = new ArrayList<>();
                        // Each vertex carries x, y, z, u and v, so subtract interpolates UVs along
                        // with positions.
                        for (int i = 0; i < face.vertices.length; i++) { var p = face.vertices[i]; polygon.add(new double[]{p.x, p.y, p.z, face.uv[i][0], face.uv[i][1]}); }
                        visible = new ArrayList<>(); visible.add(polygon);
                    }
                    var cut = new ArrayList<double[]>(); for (var p : other.face.vertices) cut.add(new double[]{p.x, p.y, p.z});
                    var next_visible = new ArrayList<List<double[]>>();
                    for (var part : visible) next_visible.addAll(subtract(part, cut, surface.u, surface.v));
                    visible = next_visible;
                }
                // With no cutter, or when subtract returned the original polygon, the face object
                // is kept. An empty list means the face was fully covered and nothing is emitted.
                if (visible == null || visible.size() == 1 && visible.get(0) == polygon) { result.add(face); continue; }
                for (var part : visible) {
                    var vertices = new CanopyPoint[part.size()]; var uv = new double[part.size()][2];
                    for (int i = 0; i < part.size(); i++) {
                        var p = part.get(i); vertices[i] = new CanopyPoint(p[0], p[1], p[2]); uv[i] = new double[]{p[3], p[4]};
                    }
                    result.add(face.geometryOwned(vertices, uv));
                }
            }
        }
        return result;
    }
    /**
     * Signed shoelace area in the u, v projection; positive for counter-clockwise order.
     */
    private static double area(List<double[]> p, int u, int v) {
        double area = 0; for (int i = 0; i < p.size(); i++) { var a = p.get(i); var b = p.get((i + 1) % p.size()); area += a[u] * b[v] - b[u] * a[v]; }
        return area / 2;
    }
    /**
     * Cross product of edge a→b with p; sign makes the cut's interior positive whatever its
     * winding.
     */
    private static double distance(double[] p, double[] a, double[] b, int u, int v, double sign) {
        return sign * ((b[u] - a[u]) * (p[v] - a[v]) - (b[v] - a[v]) * (p[u] - a[u]));
    }
    /**
     * For each cut edge, the part outside the edge joins the output and the inside part goes on to
     * the next edge, so the final remainder, which is the overlap, is discarded. A degenerate
     * inside part means no intersection, and the subject comes back unchanged. Example: the unit
     * square minus the square [0.5, 2] × [0, 1] leaves [0, 0.5] × [0, 1].
     */
    private static List<List<double[]>> subtract(List<double[]> subject, List<double[]> cut, int u, int v) {
        var current = subject; var output = new ArrayList<List<double[]>>(); var sign = area(cut, u, v) > 0 ? 1.0 : -1.0;
        for (int edge = 0; edge < cut.size(); edge++) {
            var a = cut.get(edge); var b = cut.get((edge + 1) % cut.size()); var inside = new ArrayList<double[]>(); var outside = new ArrayList<double[]>();
            for (int i = 0; i < current.size(); i++) {
                var p = current.get(i); var q = current.get((i + 1) % current.size());
                var pd = distance(p, a, b, u, v, sign); var qd = distance(q, a, b, u, v, sign);
                // Points within EPS of the edge go to both pieces, and a strict crossing adds its
                // interpolated point to both.
                if (pd >= -EPS) inside.add(p); if (pd <= EPS) outside.add(p);
                if (pd > EPS && qd < -EPS || pd < -EPS && qd > EPS) {
                    var t = pd / (pd - qd); var hit = new double[p.length];
                    for (int axis = 0; axis < p.length; axis++) hit[axis] = p[axis] + t * (q[axis] - p[axis]);
                    inside.add(hit); outside.add(hit);
                }
            }
            if (outside.size() >= 3 && Math.abs(area(outside, u, v)) > EPS) output.add(outside);
            current = inside; if (current.size() < 3 || Math.abs(area(current, u, v)) <= EPS) return Collections.singletonList(subject);
        }
        return output;
    }
    private CanopySurfaceTopology() {}
}
