/*
 * Removes the parts of coplanar faces that other faces cover, so overlapping surfaces are not
 * drawn twice in the same plane. Faces are bucketed by a plane key built from a sign-fixed normal
 * and the plane offset, both rounded to a fixed grid. Within each bucket a face is clipped by the
 * polygons of the faces that take precedence over it, working in 2D on the two axes left after
 * dropping the normal's largest component. The clipping splits the face along each edge of the
 * covering polygon and keeps only the outer fragments. visibleRigidParts applies the same clipping
 * only where separately grouped parts become coplanar, using the part lists from rigidPlanes.
 */
package com.evmevel.canopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.Vec3d;

public final class CanopySurfaces {
    /**
     * Shared tolerance for the bounding-box overlap test, the choice of the first significant
     * normal component, the edge side tests and the degenerate-area checks.
     */
    private static final double EPS = 1e-9;

    /**
     * A face together with its normal, the two coordinate axes it is projected onto, and its 2D
     * bounding box on those axes.
     */
    private static final class Surface {
        final CanopyMesh.Face face;
        final Vec3d normal;
        final int u;
        final int v;
        final double[] bounds = new double[4];

        Surface(CanopyMesh.Face face, Vec3d normal) {
            this.face = face;
            this.normal = normal;
            // Drops the axis of the normal's largest component so the projection cannot collapse
            // the face; e.g. normal (0.2, -0.9, 0.3): |x| < |y| gives 1, |z| is not above 0.9, so
            // y is dropped and u = 0 (x), v = 2 (z).
            int drop = Math.abs(normal.field_72450_a) > Math.abs(normal.field_72448_b) ? 0 : 1;
            if (Math.abs(normal.field_72449_c) > Math.abs(at(normal, drop))) {
                drop = 2;
            }
            this.u = drop == 0 ? 1 : 0;
            this.v = drop == 2 ? 1 : 2;
            // Layout is [minU, maxU, minV, maxV]; the infinite starts let the first vertex set all
            // four.
            bounds[0] = bounds[2] = Double.POSITIVE_INFINITY;
            bounds[1] = bounds[3] = Double.NEGATIVE_INFINITY;
            for (Vec3d p : face.vertices) {
                bounds[0] = Math.min(bounds[0], at(p, u));
                bounds[1] = Math.max(bounds[1], at(p, u));
                bounds[2] = Math.min(bounds[2], at(p, v));
                bounds[3] = Math.max(bounds[3], at(p, v));
            }
        }

        /**
         * Strict overlap shrunk by EPS on each side, so boxes that only share an edge or corner do
         * not count and never trigger a cut.
         */
        boolean overlaps(Surface other) {
            return bounds[0] < other.bounds[1] - EPS
                    && bounds[1] > other.bounds[0] + EPS
                    && bounds[2] < other.bounds[3] - EPS
                    && bounds[3] > other.bounds[2] + EPS;
        }
    }

    private static double at(Vec3d p, int axis) {
        return axis == 0 ? p.field_72450_a : axis == 1 ? p.field_72448_b : p.field_72449_c;
    }

    /**
     * Walks the fan of triangles around vertex 0 and returns the first edge combination whose
     * length exceeds 1e-12, scaled to unit length; if every triangle is degenerate it returns the
     * constant fallback, whose zero magnitude makes visible skip the face.
     */
    private static Vec3d normal(CanopyMesh.Face face) {
        for (int i = 1; i < face.vertices.length - 1; i++) {
            Vec3d n = face.vertices[i].func_178788_d(face.vertices[0])
                    .func_72431_c(face.vertices[i + 1].func_178788_d(face.vertices[0]));
            double length = Math.sqrt(n.func_189985_c());
            if (length > 1.0e-12) {
                return n.func_186678_a(1.0 / length);
            }
        }
        return Vec3d.field_186680_a;
    }

    /**
     * Quantizes to a grid of 1e-7 so tiny floating differences still give equal keys; e.g.
     * 0.70710678 becomes 7071068.
     */
    private static long rounded(double value) {
        return Math.round(value * 10_000_000.0);
    }

    /**
     * The sign is flipped until the first component larger than EPS is positive, so faces on the
     * same plane but facing opposite ways share a key; e.g. normal (0, 0, -1) with vertex z = 0.5
     * flips to (0, 0, 1) and gives "0:0:10000000:5000000".
     */
    private static String planeKey(CanopyMesh.Face face) {
        Vec3d n = normal(face);
        double first = Math.abs(n.field_72450_a) > EPS
                ? n.field_72450_a
                : Math.abs(n.field_72448_b) > EPS ? n.field_72448_b : n.field_72449_c;
        if (first < 0.0) {
            n = n.func_186678_a(-1.0);
        }
        return rounded(n.field_72450_a) + ":" + rounded(n.field_72448_b) + ":"
                + rounded(n.field_72449_c) + ":" + rounded(n.func_72430_b(face.vertices[0]));
    }

    /**
     * Groups face indices by group name plus plane key, in order of first appearance, and returns
     * one index array per group and plane. Indices inside each array stay in ascending order
     * because the faces are scanned in order.
     */
    public static int[][] rigidPlanes(List<CanopyMesh.Face> source) {
        Map<String, List<Integer>> planes = new LinkedHashMap<>();
        for (int i = 0; i < source.size(); i++) {
            CanopyMesh.Face f = source.get(i);
            planes.computeIfAbsent(f.group + ":" + planeKey(f), k -> new ArrayList<>())
                    .add(i);
        }
        int[][] result = new int[planes.size()][];
        int index = 0;
        for (List<Integer> plane : planes.values()) {
            result[index++] = plane.stream().mapToInt(Integer::intValue).toArray();
        }
        return result;
    }

    public static List<CanopyMesh.Face> visibleRigidParts(
            List<CanopyMesh.Face> posed, int[][] parts) {
        // Re-keys each part by the posed plane of its first face, without the group name, so parts
        // from different groups meet only if they are coplanar after posing. Each part must be
        // non-empty and hold valid indices into posed.
        Map<String, List<int[]>> planes = new LinkedHashMap<>();
        for (int[] part : parts) {
            planes.computeIfAbsent(planeKey(posed.get(part[0])), k -> new ArrayList<>())
                    .add(part);
        }
        List<CanopyMesh.Face> result = new ArrayList<>(posed.size());
        List<CanopyMesh.Face> contacts = new ArrayList<>();
        for (List<int[]> plane : planes.values()) {
            // A part that is alone on its plane cannot be covered by another part, so its faces
            // are kept as they are.
            if (plane.size() == 1) {
                for (int i : plane.get(0)) {
                    result.add(posed.get(i));
                }
            } else {
                List<Integer> indices = new ArrayList<>();
                for (int[] part : plane) {
                    for (int i : part) {
                        indices.add(i);
                    }
                }
                // Sorting restores source order, which matters because visible lets later faces in
                // a plane cut earlier ones.
                Collections.sort(indices);
                for (int i : indices) {
                    contacts.add(posed.get(i));
                }
            }
        }
        if (!contacts.isEmpty()) {
            // Only faces of different groups cut each other here. Clipped results come after all
            // the untouched faces, so the output order differs from posed.
            result.addAll(visible(contacts, true));
        }
        return result;
    }

    public static List<CanopyMesh.Face> visible(List<CanopyMesh.Face> source) {
        return visible(source, false);
    }

    /**
     * With crossGroupsOnly, faces of the same group never cut each other, and a plane holding a
     * single group passes through unchanged.
     */
    public static List<CanopyMesh.Face> visible(
            List<CanopyMesh.Face> source, boolean crossGroupsOnly) {
        Map<String, List<Surface>> planes = new LinkedHashMap<>();
        for (CanopyMesh.Face face : source) {
            Vec3d n = normal(face);
            // A face whose normal cannot be found is left out of the result entirely.
            if (n.func_189985_c() == 0.0) {
                continue;
            }
            Surface surface = new Surface(face, n);
            // The same sign fix as planeKey, applied after the Surface is built, so the Surface
            // keeps the face's own facing for the dot-product test below.
            double first = Math.abs(n.field_72450_a) > EPS
                    ? n.field_72450_a
                    : Math.abs(n.field_72448_b) > EPS ? n.field_72448_b : n.field_72449_c;
            if (first < 0.0) {
                n = n.func_186678_a(-1.0);
            }
            String key = rounded(n.field_72450_a) + ":" + rounded(n.field_72448_b) + ":"
                    + rounded(n.field_72449_c) + ":"
                    + rounded(n.func_72430_b(face.vertices[0]));
            planes.computeIfAbsent(key, name -> new ArrayList<>()).add(surface);
        }
        List<CanopyMesh.Face> result = new ArrayList<>(source.size());
        for (List<Surface> plane : planes.values()) {
            // With crossGroupsOnly and every face in the plane sharing one group, no face here can
            // be cut.
            boolean oneGroup = crossGroupsOnly && plane.stream()
                    .allMatch(candidate -> candidate.face.group.equals(plane.get(0).face.group));
            for (int index = 0; index < plane.size(); index++) {
                Surface surface = plane.get(index);
                CanopyMesh.Face face = surface.face;
                if (oneGroup) {
                    result.add(face);
                    continue;
                }
                List<double[]> polygon = null;
                List<List<double[]>> pieces = null;
                // The scan stops early once pieces is empty, meaning the face is fully covered.
                for (int j = 0; j < plane.size() && (pieces == null
                        || !pieces.isEmpty()); j++) {
                    Surface other = plane.get(j);
                    boolean glass = face.baseMaterial.equals("glass");
                    boolean otherGlass = other.face.baseMaterial.equals("glass");
                    // A face is cut by another only when the two boxes overlap and they are not
                    // two single-sided faces with non-positive dot product. Glass never cuts
                    // non-glass, and non-glass cuts glass wherever it sits in the list. Between
                    // faces of the same kind, only faces later in the plane cut earlier ones, so
                    // the later face wins a shared area.
                    if (j == index || (crossGroupsOnly
                            && face.group.equals(other.face.group))
                            || j < index && (!glass || otherGlass)
                            || !glass && otherGlass
                            || !surface.overlaps(other)
                            || !face.doubleSided && !other.face.doubleSided
                            && surface.normal.func_72430_b(other.normal) <= 0.0) {
                        continue;
                    }
                    // Built only when the first real cutter appears. Each vertex carries x, y, z
                    // and its uv, so cut points interpolate the texture coordinates too.
                    if (pieces == null) {
                        polygon = new ArrayList<>();
                        for (int i = 0; i < face.vertices.length; i++) {
                            Vec3d p = face.vertices[i];
                            polygon.add(new double[] {p.field_72450_a, p.field_72448_b,
                                    p.field_72449_c, face.uv[i][0], face.uv[i][1]});
                        }
                        pieces = new ArrayList<>();
                        pieces.add(polygon);
                    }
                    List<double[]> cut = new ArrayList<>();
                    for (Vec3d p : other.face.vertices) {
                        cut.add(new double[] {p.field_72450_a, p.field_72448_b,
                                p.field_72449_c});
                    }
                    List<List<double[]>> next = new ArrayList<>();
                    for (List<double[]> piece : pieces) {
                        // Every current fragment is clipped by the same cutter, in the face's own
                        // projection axes.
                        next.addAll(subtract(piece, cut, surface.u, surface.v));
                    }
                    pieces = next;
                }
                // Either no cutter applied, or each subtract call handed back the untouched
                // polygon, so the original face object is kept rather than a copy.
                if (pieces == null || pieces.size() == 1 && pieces.get(0) == polygon) {
                    result.add(face);
                    continue;
                }
                // Each fragment becomes a copy carrying all of the face's attributes. An empty
                // list means the face is fully hidden and adds nothing.
                for (List<double[]> piece : pieces) {
                    CanopyMesh.Face copy = new CanopyMesh.Face();
                    copy.vertices = new Vec3d[piece.size()];
                    copy.uv = new double[piece.size()][2];
                    copy.material = face.material;
                    copy.baseMaterial = face.baseMaterial;
                    copy.group = face.group;
                    copy.doubleSided = face.doubleSided;
                    copy.glazing = face.glazing;
                    copy.sideGlass = face.sideGlass;
                    copy.display = face.display;
                    copy.tiled = face.tiled;
                    for (int i = 0; i < piece.size(); i++) {
                        double[] p = piece.get(i);
                        copy.vertices[i] = new Vec3d(p[0], p[1], p[2]);
                        copy.uv[i] = new double[] {p[3], p[4]};
                    }
                    result.add(copy);
                }
            }
        }
        return result;
    }

    /**
     * Signed shoelace area in the (u, v) plane; it is positive for counter-clockwise order, e.g.
     * (0,0), (1,0), (1,1), (0,1) gives 1.
     */
    private static double area(List<double[]> polygon, int u, int v) {
        double sum = 0.0;
        for (int i = 0; i < polygon.size(); i++) {
            double[] current = polygon.get(i);
            double[] next = polygon.get((i + 1) % polygon.size());
            sum += current[u] * next[v] - next[u] * current[v];
        }
        return sum / 2.0;
    }

    /**
     * Signed 2D cross product of edge a→b with a→p, multiplied by sign so that points on the cut's
     * interior side come out positive.
     */
    private static double distance(
            double[] p, double[] a, double[] b, int u, int v, double sign) {
        return sign * ((b[u] - a[u]) * (p[v] - a[v]) - (b[v] - a[v]) * (p[u] - a[u]));
    }

    /**
     * Splits polygon against each edge of cut in turn, treating each edge as a half-plane. The
     * part outside an edge is saved as a fragment and the inside part is carried on to the next
     * edge. The cut therefore acts as the intersection of its edge half-planes.
     */
    private static List<List<double[]>> subtract(
            List<double[]> polygon, List<double[]> cut, int u, int v) {
        List<double[]> remaining = polygon;
        List<List<double[]>> pieces = new ArrayList<>();
        // Sets the sign from the cut's winding, so a clockwise cut still has positive distances
        // inside.
        double sign = area(cut, u, v) > 0.0 ? 1.0 : -1.0;
        for (int edge = 0; edge < cut.size(); edge++) {
            double[] a = cut.get(edge);
            double[] b = cut.get((edge + 1) % cut.size());
            List<double[]> inside = new ArrayList<>();
            List<double[]> outside = new ArrayList<>();
            for (int i = 0; i < remaining.size(); i++) {
                double[] p = remaining.get(i);
                double[] q = remaining.get((i + 1) % remaining.size());
                // Points within EPS of the edge count as both inside and outside.
                double startSide = distance(p, a, b, u, v, sign);
                double endSide = distance(q, a, b, u, v, sign);
                if (startSide >= -EPS) {
                    inside.add(p);
                }
                if (startSide <= EPS) {
                    outside.add(p);
                }
                if (startSide > EPS && endSide < -EPS || startSide < -EPS && endSide > EPS) {
                    // Fraction along p→q where the signed distance reaches zero; e.g. distances 2
                    // and -1 give 2/3.
                    double ratio = startSide / (startSide - endSide);
                    double[] intersection = new double[p.length];
                    for (int axis = 0; axis < p.length; axis++) {
                        intersection[axis] = p[axis] + ratio * (q[axis] - p[axis]);
                    }
                    inside.add(intersection);
                    outside.add(intersection);
                }
            }
            // Slivers with at most EPS of area are dropped.
            if (outside.size() >= 3 && Math.abs(area(outside, u, v)) > EPS) {
                pieces.add(outside);
            }
            remaining = inside;
            // If the inside part collapses, the cut does not really overlap the polygon. Any
            // fragments found so far are discarded and the polygon is returned as it was.
            if (remaining.size() < 3 || Math.abs(area(remaining, u, v)) <= EPS) {
                return Collections.singletonList(polygon);
            }
        }
        // The final inside part is the covered region and is discarded; only the outer fragments
        // remain.
        return pieces;
    }

    private CanopySurfaces() {
    }
}
