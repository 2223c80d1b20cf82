/*
 * Models a box placed in the world by a rigid transform and tests it against another box, either
 * at rest or moving in a straight line. The constructor stores the world center, slightly shrunk
 * half extents and the rotation, and derives axis-aligned bounds for quick rejection. Both tests
 * use the 15 candidate separating axes of two boxes: three face axes from each box plus nine edge
 * cross products. intersects looks for one separating axis, while sweepsInto narrows a shared time
 * interval on each axis.
 */
package com.evmevel.physics;

public final class OrientedBounds {
    public final double[] center;
    public final double[] half;
    /**
     * Read as a row-major 3x3 matrix whose column i (entries i, 3+i, 6+i) is the box's local axis
     * i in world coordinates.
     */
    private final double[] rotation;
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public OrientedBounds(double x0, double y0, double z0, double x1, double y1, double z1,
                   RigidTransform transform) {
        center = transform.point((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2);
        // Shrinking by 1e-7 and clamping at zero means boxes that only touch faces are not
        // reported as overlapping.
        half = new double[]{Math.max(0, (x1 - x0) / 2 - 1e-7), Math.max(0, (y1 - y0) / 2 - 1e-7),
                Math.max(0, (z1 - z0) / 2 - 1e-7)};
        rotation = transform.r;
        // The world extent along x sums each local half extent times the absolute x component of
        // its axis. Example: half extents 1, 2, 3 with rotation[0..2] = 0, -1, 0 give halfX = 2.
        double halfX = Math.abs(rotation[0]) * half[0] + Math.abs(rotation[1]) * half[1]
                + Math.abs(rotation[2]) * half[2];
        double halfY = Math.abs(rotation[3]) * half[0] + Math.abs(rotation[4]) * half[1]
                + Math.abs(rotation[5]) * half[2];
        double halfZ = Math.abs(rotation[6]) * half[0] + Math.abs(rotation[7]) * half[1]
                + Math.abs(rotation[8]) * half[2];
        this.minX = center[0] - halfX;
        this.minY = center[1] - halfY;
        this.minZ = center[2] - halfZ;
        this.maxX = center[0] + halfX;
        this.maxY = center[1] + halfY;
        this.maxZ = center[2] + halfZ;
    }

    public boolean intersects(OrientedBounds other) {
        // The comparisons use <= and >=, so touching bounds count as apart.
        if (maxX <= other.minX || minX >= other.maxX || maxY <= other.minY || minY >= other.maxY
                || maxZ <= other.minZ || minZ >= other.maxZ) return false;
        double dx = other.center[0] - center[0];
        double dy = other.center[1] - center[1];
        double dz = other.center[2] - center[2];
        for (int i = 0; i < 3; i++) {
            if (separated(rotation[i], rotation[3 + i], rotation[6 + i], dx, dy, dz, other)) return false;
            if (separated(other.rotation[i], other.rotation[3 + i], other.rotation[6 + i], dx, dy, dz, other))
                return false;
        }
        // Edge-pair axes: parallel edges give near-zero cross products, which separated() ignores.
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                double ax = rotation[i], ay = rotation[3 + i], az = rotation[6 + i];
                double bx = other.rotation[j], by = other.rotation[3 + j], bz = other.rotation[6 + j];
                if (separated(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx, dx, dy, dz, other))
                    return false;
            }
        return true;
    }

    /**
     * Returns whether this box, moved linearly by (vx, vy, vz) over unit
     * parameter time, overlaps the other box at some time in [0, 1].
     */
    public boolean sweepsInto(OrientedBounds other, double vx, double vy, double vz) {
        if (vx == 0 && vy == 0 && vz == 0) return intersects(other);
        // Coarse swept-AABB rejection before the exact separating-axis test.
        if (Math.max(maxX, maxX + vx) <= other.minX || Math.min(minX, minX + vx) >= other.maxX
                || Math.max(maxY, maxY + vy) <= other.minY || Math.min(minY, minY + vy) >= other.maxY
                || Math.max(maxZ, maxZ + vz) <= other.minZ || Math.min(minZ, minZ + vz) >= other.maxZ)
            return false;
        double dx = other.center[0] - center[0];
        double dy = other.center[1] - center[1];
        double dz = other.center[2] - center[2];
        // The time interval in which overlap is still possible; each axis can only narrow it.
        double[] range = {0, 1};
        for (int i = 0; i < 3; i++) {
            if (!sweepAxis(rotation[i], rotation[3 + i], rotation[6 + i], dx, dy, dz,
                    vx, vy, vz, other, range)) return false;
            if (!sweepAxis(other.rotation[i], other.rotation[3 + i], other.rotation[6 + i],
                    dx, dy, dz, vx, vy, vz, other, range)) return false;
        }
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                double ax = rotation[i], ay = rotation[3 + i], az = rotation[6 + i];
                double bx = other.rotation[j], by = other.rotation[3 + j], bz = other.rotation[6 + j];
                if (!sweepAxis(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx,
                        dx, dy, dz, vx, vy, vz, other, range)) return false;
            }
        return true;
    }

    /**
     * Along axis L the projected center gap at time t is separation - t*velocity, and the boxes
     * overlap while its magnitude is below the combined radius. Example: separation 5, radius 2,
     * velocity 10 gives entry 0.3 and exit 0.7. Returns false once the interval is empty or a
     * single instant.
     */
    private boolean sweepAxis(double x, double y, double z, double dx, double dy, double dz,
                              double vx, double vy, double vz, OrientedBounds other, double[] range) {
        double lengthSquared = x * x + y * y + z * z;
        // A near-zero axis places no limit on the time interval.
        if (lengthSquared < 1e-14) return true;
        // The tolerance scales with the axis length, because cross-product axes are not unit
        // length.
        double radius = projectedRadius(x, y, z, other) - 1e-9 * Math.sqrt(lengthSquared);
        double separation = dx * x + dy * y + dz * z;
        double velocity = vx * x + vy * y + vz * z;
        // With no motion along this axis, the boxes overlap on it at all times or never.
        if (Math.abs(velocity) < 1e-12) return Math.abs(separation) < radius;
        double enter = (separation - radius) / velocity;
        double exit = (separation + radius) / velocity;
        range[0] = Math.max(range[0], Math.min(enter, exit));
        range[1] = Math.min(range[1], Math.max(enter, exit));
        return range[0] < range[1];
    }

    /**
     * True when the center distance projected on L reaches the summed radii, less a tolerance
     * scaled by L's length.
     */
    private boolean separated(double x, double y, double z, double dx, double dy, double dz,
                              OrientedBounds other) {
        double lengthSquared = x * x + y * y + z * z;
        if (lengthSquared < 1e-14) return false; // degenerate axis
        double centerDistance = Math.abs(dx * x + dy * y + dz * z);
        return centerDistance >= projectedRadius(x, y, z, other) - 1e-9 * Math.sqrt(lengthSquared);
    }

    /**
     * Sums, for both boxes, each half extent times the absolute projection of its local axis onto
     * L.
     */
    private double projectedRadius(double x, double y, double z, OrientedBounds other) {
        double radius = 0;
        for (int i = 0; i < 3; i++) {
            radius += half[i] * Math.abs(x * rotation[i] + y * rotation[3 + i] + z * rotation[6 + i])
                    + other.half[i] * Math.abs(x * other.rotation[i] + y * other.rotation[3 + i]
                    + z * other.rotation[6 + i]);
        }
        return radius;
    }
}
