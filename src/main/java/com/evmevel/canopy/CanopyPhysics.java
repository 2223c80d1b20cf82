/*
 * Turns a canopy's polygon faces into axis-aligned collision boxes, and intersects a line segment
 * with those faces. boxes rotates each face's vertices for the facing and splits each polygon into
 * triangles from vertex 0. subdivide then covers each triangle with small padded boxes shifted to
 * the block position x, y, z. In window mode boxes keeps only glazed or glass faces and adds
 * deduplicated edge boxes. bounds unions a box list into one enclosing box. trace moves the
 * segment into the faces' own frame, finds the nearest triangle hit, and maps the point and a
 * direction index back to world space.
 */
package com.evmevel.canopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Converts canopy faces into collision boxes and ray-trace hits. */
public final class CanopyPhysics {
    /**
     * Immutable axis-aligned box whose constructor sorts each axis pair, so new Box(1, 0, 0, 0, 1,
     * 1) yields minX 0 and maxX 1; grow and offset return new instances.
     */
    public static final class Box {
        public final double minX;
        public final double minY;
        public final double minZ;
        public final double maxX;
        public final double maxY;
        public final double maxZ;

        public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = Math.min(minX, maxX);
            this.minY = Math.min(minY, maxY);
            this.minZ = Math.min(minZ, maxZ);
            this.maxX = Math.max(minX, maxX);
            this.maxY = Math.max(minY, maxY);
            this.maxZ = Math.max(minZ, maxZ);
        }

        public Box grow(double amount) {
            return new Box(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
        }

        public Box offset(int x, int y, int z) {
            return new Box(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
        }

        /**
         * Combines the same six fields that equals compares, so equal boxes share a HashSet bucket
         * and duplicate edge pieces in boxes collapse.
         */
        @Override
        public int hashCode() {
            int result = Double.hashCode(minX);
            result = 31 * result + Double.hashCode(minY);
            result = 31 * result + Double.hashCode(minZ);
            result = 31 * result + Double.hashCode(maxX);
            result = 31 * result + Double.hashCode(maxY);
            return 31 * result + Double.hashCode(maxZ);
        }

        /**
         * Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==,
         * which keeps equals consistent with Double.hashCode.
         */
        @Override
        public boolean equals(Object value) {
            if (this == value) return true;
            if (!(value instanceof Box other)) return false;
            return Double.compare(minX, other.minX) == 0
                && Double.compare(minY, other.minY) == 0
                && Double.compare(minZ, other.minZ) == 0
                && Double.compare(maxX, other.maxX) == 0
                && Double.compare(maxY, other.maxY) == 0
                && Double.compare(maxZ, other.maxZ) == 0;
        }
    }

    /**
     * A world-space hit point, plus the index 0 to 5 of the direction the surface normal points
     * most along, in the order of the X, Y and Z tables.
     */
    public static final class Hit {
        public final double x;
        public final double y;
        public final double z;
        public final int face;

        Hit(double x, double y, double z, int face) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.face = face;
        }
    }

    /**
     * Unit direction vectors by index: 0 is -y, 1 is +y, 2 is -z, 3 is +z, 4 is -x and 5 is +x.
     */
    private static final int[] X = { 0, 0, 0, 0, -1, 1 };
    private static final int[] Y = { -1, 1, 0, 0, 0, 0 };
    private static final int[] Z = { 0, 0, -1, 1, 0, 0 };

    private CanopyPhysics() {}

    /**
     * With windows false every face is tessellated; with windows true only faces marked glazing or
     * with base material "glass" are, and their edge boxes follow the face boxes in the
     * unmodifiable result.
     */
    public static List<Box> boxes(List<CanopyFace> faces, int facing, int x, int y, int z, boolean windows) {
        List<Box> result = new ArrayList<>();
        // A set, so edge pieces that produce equal boxes are added once; its iteration order, and
        // so the order of the result's tail, is not fixed.
        Set<Box> handrails = windows ? new HashSet<>() : null;
        for (CanopyFace face : faces) {
            if (windows && !face.glazing && !face.baseMaterial.equals("glass")) {
                continue;
            }
            CanopyPoint[] points = new CanopyPoint[face.points()];
            for (int index = 0; index < points.length; index++) {
                CanopyPoint vertex = face.vertex(index);
                if (!windows && face.group.equals("shell")) {
                    // Rotation of the shell about its pivot at y = 1, z = 2 (currently a zero angle).
                    double yOffset = vertex.y - 1.0;
                    double zOffset = vertex.z - 2.0;
                    vertex = new CanopyPoint(
                        vertex.x,
                        1.0 + yOffset * 1.0 - zOffset * 0.0,
                        2.0 + yOffset * 0.0 + zOffset * 1.0);
                }
                // Every vertex, shell or not, is rotated for the facing before tessellation, so
                // boxes are built in the rotated frame and afterwards only shifted.
                points[index] = CanopyTransform.rotate(vertex, facing);
            }
            // Fans the polygon from vertex 0, so a quad 0,1,2,3 becomes triangles (0,1,2) and
            // (0,2,3); a face with fewer than three points produces none.
            for (int index = 1; index < points.length - 1; index++) {
                subdivide(
                    result,
                    points[0].x, points[0].y, points[0].z,
                    points[index].x, points[index].y, points[index].z,
                    points[index + 1].x, points[index + 1].y, points[index + 1].z,
                    3,
                    x,
                    y,
                    z);
            }
            if (!windows) {
                continue;
            }
            for (int index = 0; index < points.length; index++) {
                CanopyPoint start = points[index];
                CanopyPoint end = points[(index + 1) % points.length];
                // Gives about eight pieces per unit of edge length, never fewer than one: an edge
                // of length 0.3 gives ceil(2.4) = 3 pieces, and a zero-length edge gives 1.
                int steps = Math.max(1, (int) Math.ceil((float) Math.sqrt(start.squareDistanceTo(end)) * 8.0));
                for (int step = 0; step < steps; step++) {
                    // Each piece spans the fractions step/steps to (step+1)/steps of the edge, so
                    // consecutive pieces meet end to end.
                    CanopyPoint first = start.add(end.subtract(start).scale((double) step / steps));
                    CanopyPoint second = start.add(end.subtract(start).scale((double) (step + 1) / steps));
                    // Growing by 0.0645 on every side makes each piece a box about 0.129 thick
                    // around its segment before it is moved to the block position.
                    Box rail = new Box(first.x, first.y, first.z, second.x, second.y, second.z)
                        .grow(0.0645)
                        .offset(x, y, z);
                    handrails.add(rail);
                }
            }
        }
        if (windows) {
            result.addAll(handrails);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Recursive midpoint splitting: each call either emits one box for the triangle's bounds,
     * padded by 0.002 and shifted by x, y, z, or splits into four with depth one lower. Depth 3
     * therefore emits at most 4^3 = 64 boxes.
     */
    private static void subdivide(List<Box> boxes, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, int depth, int x, int y, int z) {
        double minX = Math.min(ax, Math.min(bx, cx));
        double minY = Math.min(ay, Math.min(by, cy));
        double minZ = Math.min(az, Math.min(bz, cz));
        double maxX = Math.max(ax, Math.max(bx, cx));
        double maxY = Math.max(ay, Math.max(by, cy));
        double maxZ = Math.max(az, Math.max(bz, cz));
        // A triangle that is flat along two axes is a segment covered exactly by its own bounds,
        // so further splitting would only add boxes.
        if (depth == 0
            || (maxX - minX < 0.0001D ? 1 : 0)
                + (maxY - minY < 0.0001D ? 1 : 0)
                + (maxZ - minZ < 0.0001D ? 1 : 0) >= 2) {
            boxes.add(new Box(
                minX - 0.002D + x,
                minY - 0.002D + y,
                minZ - 0.002D + z,
                maxX + 0.002D + x,
                maxY + 0.002D + y,
                maxZ + 0.002D + z));
            return;
        }
        // The edge midpoints cut the triangle into three corner triangles and a central one, which
        // together cover it exactly.
        double abX = (ax + bx) * 0.5D;
        double abY = (ay + by) * 0.5D;
        double abZ = (az + bz) * 0.5D;
        double bcX = (bx + cx) * 0.5D;
        double bcY = (by + cy) * 0.5D;
        double bcZ = (bz + cz) * 0.5D;
        double caX = (cx + ax) * 0.5D;
        double caY = (cy + ay) * 0.5D;
        double caZ = (cz + az) * 0.5D;
        subdivide(boxes, ax, ay, az, abX, abY, abZ, caX, caY, caZ, depth - 1, x, y, z);
        subdivide(boxes, abX, abY, abZ, bx, by, bz, bcX, bcY, bcZ, depth - 1, x, y, z);
        subdivide(boxes, caX, caY, caZ, bcX, bcY, bcZ, cx, cy, cz, depth - 1, x, y, z);
        subdivide(boxes, abX, abY, abZ, bcX, bcY, bcZ, caX, caY, caZ, depth - 1, x, y, z);
    }

    /**
     * Returns the union of all boxes; an empty list yields the unit cube at x, y, z, which also
     * keeps get(0) below from failing.
     */
    public static Box bounds(List<Box> boxes, int x, int y, int z) {
        if (boxes.isEmpty()) return new Box(x, y, z, x + 1, y + 1, z + 1);
        Box first = boxes.get(0);
        double minX = first.minX;
        double minY = first.minY;
        double minZ = first.minZ;
        double maxX = first.maxX;
        double maxY = first.maxY;
        double maxZ = first.maxZ;
        for (int index = 1; index < boxes.size(); index++) {
            Box box = boxes.get(index);
            minX = Math.min(minX, box.minX);
            minY = Math.min(minY, box.minY);
            minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX);
            maxY = Math.max(maxY, box.maxY);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        return new Box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Returns where the segment from fullStart to fullEnd first crosses a triangle of the faces,
     * or null if it crosses none. The faces are used unrotated, so the segment is moved into their
     * frame instead.
     */
    public static Hit trace(List<CanopyFace> faces, int facing, int x, int y, int z, CanopyPoint fullStart, CanopyPoint fullEnd) {
        // The inverse facing swaps 4 and 5 and leaves every other value unchanged; the segment is
        // shifted by -x, -y, -z and then rotated with it.
        int inverse = facing == 5 ? 4 : facing == 4 ? 5 : facing;
        CanopyPoint start = CanopyTransform.rotate(fullStart.addVector(-x, -y, -z), inverse);
        CanopyPoint end = CanopyTransform.rotate(fullEnd.addVector(-x, -y, -z), inverse);
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        double nearest = Double.POSITIVE_INFINITY;
        double normalX = 0.0D;
        double normalY = 0.0D;
        double normalZ = 0.0D;
        for (CanopyFace face : faces) {
            // The face is fanned from vertex 0 as in boxes; ox, oy, oz is the segment start
            // relative to that shared vertex.
            CanopyPoint zero = face.vertex(0);
            double ox = start.x - zero.x;
            double oy = start.y - zero.y;
            double oz = start.z - zero.z;
            for (int index = 1; index < face.points() - 1; index++) {
                CanopyPoint oneP = face.vertex(index);
                CanopyPoint twoP = face.vertex(index + 1);
                double e1x = oneP.x - zero.x;
                double e1y = oneP.y - zero.y;
                double e1z = oneP.z - zero.z;
                double e2x = twoP.x - zero.x;
                double e2y = twoP.y - zero.y;
                double e2z = twoP.z - zero.z;
                // Möller–Trumbore intersection: p is the segment direction crossed with edge 2,
                // and a determinant near zero means the segment runs parallel to the triangle's
                // plane.
                double px = dy * e2z - dz * e2y;
                double py = dz * e2x - dx * e2z;
                double pz = dx * e2y - dy * e2x;
                double determinant = e1x * px + e1y * py + e1z * pz;
                if (Math.abs(determinant) < 1.0E-10D) continue;
                double inverseDeterminant = 1.0D / determinant;
                double u = (ox * px + oy * py + oz * pz) * inverseDeterminant;
                // u and v are barycentric coordinates, and the 1e-8 slack still accepts hits that
                // lie on an edge despite rounding.
                if (u < -1.0E-8D || u > 1.00000001D) continue;
                double qx = oy * e1z - oz * e1y;
                double qy = oz * e1x - ox * e1z;
                double qz = ox * e1y - oy * e1x;
                double v = (dx * qx + dy * qy + dz * qz) * inverseDeterminant;
                if (v < -1.0E-8D || u + v > 1.00000001D) continue;
                // distance is the fraction of the segment at the hit, with 0 at start and 1 at
                // end; only hits inside the segment that are nearer than the best so far are kept.
                double distance = (e2x * qx + e2y * qy + e2z * qz) * inverseDeterminant;
                if (distance < 0.0D || distance > 1.0D || distance >= nearest) continue;
                nearest = distance;
                // The normal is edge 1 crossed with edge 2, negated when it points along the
                // segment direction, so it faces back toward the segment's start.
                normalX = e1y * e2z - e1z * e2y;
                normalY = e1z * e2x - e1x * e2z;
                normalZ = e1x * e2y - e1y * e2x;
                if (normalX * dx + normalY * dy + normalZ * dz > 0.0D) {
                    normalX = -normalX;
                    normalY = -normalY;
                    normalZ = -normalZ;
                }
            }
        }
        if (!Double.isFinite(nearest)) return null;
        // The local hit is rotated back with the original facing and then shifted to the block
        // position.
        CanopyPoint hit = CanopyTransform.rotate(new CanopyPoint(
            start.x + dx * nearest,
            start.y + dy * nearest,
            start.z + dz * nearest), facing).addVector(x, y, z);
        // The normal is offset by 0.5 in x and z around the rotation, and the offset is undone
        // afterwards. It is not normalized, and scaling does not change which direction scores
        // highest below.
        CanopyPoint normal = CanopyTransform.rotate(new CanopyPoint(normalX, normalY, normalZ)
            .addVector(0.5D, 0.0D, 0.5D), facing)
            .addVector(-0.5D, 0.0D, -0.5D);
        float normalXFacing = (float) normal.x;
        float normalYFacing = (float) normal.y;
        float normalZFacing = (float) normal.z;
        // best starts at the smallest positive float, so only a positive score can win, and face
        // stays 2 if none does. For example, normal (0, 0.2, -0.9) scores 0.2 for index 1 and 0.9
        // for index 2, which gives face 2.
        float best = Float.MIN_VALUE;
        int face = 2;
        for (int index = 0; index < 6; index++) {
            float score = normalXFacing * X[index] + normalYFacing * Y[index] + normalZFacing * Z[index];
            if (score > best) {
                best = score;
                face = index;
            }
        }
        return new Hit(hit.x, hit.y, hit.z, face);
    }
}
