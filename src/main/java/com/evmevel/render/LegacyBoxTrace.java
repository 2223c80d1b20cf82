/*
 * Finds where a line segment first meets an axis-aligned box. clip intersects the segment with
 * each of the six face planes. It keeps only crossings that fall inside that face's rectangle and
 * returns the one nearest the start as a Hit carrying the point and a face code.
 */
package com.evmevel.render;

/**
 * First-hit ray clipping against an axis-aligned box.
 */
public final class LegacyBoxTrace {
    private LegacyBoxTrace() {}

    public static final class Hit {
        public final double x, y, z;
        public final int face; // 0..5: Y-, Y+, Z-, Z+, X-, X+

        public Hit(double x, double y, double z, int face) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.face = face;
        }

        /** Squared distance to the given point. */
        public double distance(double startX, double startY, double startZ) {
            double dx = x - startX, dy = y - startY, dz = z - startZ;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /** Clips {@code start -> end} to the axis-aligned local box; returns the nearest face hit, or {@code null}. */
    public static Hit clip(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double startX, double startY, double startZ, double endX, double endY, double endZ) {
        Hit best = null;
        for (int edge=0; edge < 6; edge++) {
            int axis = edge / 2;
            double delta = axis == 0 ? endX - startX : axis == 1 ? endY - startY : endZ - startZ;
            // Skips planes the segment runs almost parallel to, which also avoids dividing by
            // zero: the squared delta is compared with 1e-7, so any delta below about 3.2e-4 is
            // ignored.
            if (delta * delta < 1.0E-7F) continue;
            double bound = axis == 0 ? (edge % 2 == 0 ? minX : maxX)
                    : axis == 1 ? (edge % 2 == 0 ? minY : maxY) : (edge % 2 == 0 ? minZ : maxZ);
            double parameter = (bound - (axis == 0 ? startX : axis == 1 ? startY : startZ)) / delta;
            // A parameter outside 0..1 puts the plane crossing beyond one of the segment's ends.
            if (parameter < 0 || parameter > 1) continue;
            double x = startX + (endX - startX) * parameter;
            double y = startY + (endY - startY) * parameter;
            double z = startZ + (endZ - startZ) * parameter;
            boolean inside = axis == 0 ? !(y < minY || y > maxY || z < minZ || z > maxZ)
                    : axis == 1 ? !(x < minX || x > maxX || z < minZ || z > maxZ)
                    : !(x < minX || x > maxX || y < minY || y > maxY);
            if (!inside) continue;
            // Edges run X, Y, Z with min before max, so edges 0 and 1 map to faces 4 and 5 and
            // edges 2..5 map to faces 0..3, matching the field's order.
            int face = edge < 2 ? 4 + edge : edge - 2;
            Hit hit = new Hit(x, y, z, face);
            // Squared distances rank hits the same way as true distances, so no square root is
            // taken.
            if (best == null || hit.distance(startX, startY, startZ) < best.distance(startX, startY, startZ)) best = hit;
        }
        return best;
    }
}
