/*
 * Splits a trapdoor's block cell into two fluid sides along the plane of its leaf. plane turns a
 * TrapdoorLeafPose into a unit normal and the span of the leaf's corners along it. build clips the
 * cached collision boxes from NativeTrapdoorGeometry to the cell and passes them, with the plane's
 * side test and cut positions, to NativeFluidVolume. It then checks an estimate of the retained
 * bytes against a fixed limit before returning the Snapshot.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.render.TrapdoorLeafPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class NativeTrapdoorFluidGeometry {
    private NativeTrapdoorFluidGeometry() {
    }

    /**
     * x, y and z are the leaf normal; near and far are the smallest and largest projection of the
     * corners onto it.
     */
    public record Plane(double x, double y, double z, double near, double far) {
        /**
         * A point that projects below the midpoint of near and far is side 0, and any other point
         * is side 1. With a zero normal, every projection and both bounds are 0, and 0 < 0 is
         * false, so every point is side 1.
         */
        public int side(double px, double py, double pz) {
            return px * x + py * y + pz * z < (near + far) / 2 ? 0 : 1;
        }

        /**
         * Every axis always gets a split at 0.5. near and far add splits only on an axis the
         * normal is within 0.001 of, and the division removes the normal's sign. Example: normal
         * (0, 0, 1), near 0.8125 and far 1.0 give z cuts {0.5, 0.8125}, because 1.0 is not
         * strictly inside (0, 1). Values are not deduplicated.
         */
        public double[][] cuts() {
            double[][] result = new double[3][];
            for (int axis = 0; axis < 3; axis++) {
                double normal = axis == 0 ? x : axis == 1 ? y : z;
                List<Double> values = new ArrayList<>();
                values.add(0.5);
                if (Math.abs(normal) > 0.999) {
                    for (double value : new double[]{near, far}) {
                        double cut = value / normal;
                        if (cut > 0 && cut < 1) {
                            values.add(cut);
                        }
                    }
                }
                result[axis] = values.stream().mapToDouble(Double::doubleValue).toArray();
            }
            return result;
        }
    }

    /**
     * Returns positive zero for negative zero, since -0.0 == 0 is true; every other value passes
     * through unchanged.
     */
    private static double zero(double value) {
        return value == 0 ? 0 : value;
    }

    private static double lengthSquared(double[] edge) {
        return edge[0] * edge[0] + edge[1] * edge[1] + edge[2] * edge[2];
    }

    public record Snapshot(
            Plane plane,
            NativeFluidVolume volume,
            int retainedBytes) {
    }

    /// Derives the open panel's dividing plane from the pose's rotated corners.
    public static Plane plane(TrapdoorLeafPose pose) {
        double[][] corners = new double[8][3];
        pose.write(0, true, corners);
        // The thinnest of the three box edges is the slab thickness; the other
        // two span the plane.
        double[][] edge = new double[3][3];
        for (int axis = 0; axis < 3; axis++) {
            for (int component = 0; component < 3; component++) {
                // Corner 1 << axis (1, 2 or 4) is taken as the far end of the box edge that starts
                // at corner 0.
                edge[axis][component] = zero(zero(corners[1 << axis][component])
                        - zero(corners[0][component]));
            }
        }
        int thin = 0;
        for (int axis = 1; axis < 3; axis++) {
            if (lengthSquared(edge[axis]) < lengthSquared(edge[thin])) {
                thin = axis;
            }
        }
        // The two remaining edges are taken in cyclic order (thin 1 gives edge 2, then edge 0),
        // and their cross product is perpendicular to the leaf face.
        double[] first = edge[(thin + 1) % 3];
        double[] second = edge[(thin + 2) % 3];
        double nx = first[1] * second[2] - first[2] * second[1];
        double ny = first[2] * second[0] - first[0] * second[2];
        double nz = first[0] * second[1] - first[1] * second[0];
        // The length is rounded through float. Below 1e-4 the edges are treated as degenerate and
        // the normal becomes zero.
        double length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 1.0E-4) {
            nx = ny = nz = 0;
        } else {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        // Pin the normal's sign so it points along the thin edge.
        double[] normal = edge[thin];
        if (nx * normal[0] + ny * normal[1] + nz * normal[2] < 0) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        nx = zero(nx);
        ny = zero(ny);
        nz = zero(nz);
        double near = Double.POSITIVE_INFINITY;
        double far = Double.NEGATIVE_INFINITY;
        for (double[] point : corners) {
            double value = nx * zero(point[0]) + ny * zero(point[1]) + nz * zero(point[2]);
            near = Math.min(near, value);
            far = Math.max(far, value);
        }
        return new Plane(nx, ny, nz, near, far);
    }

    public static Snapshot build(TrapdoorLeafPose pose, boolean open, int originX, int originY, int originZ) {
        Plane plane = plane(pose);
        NativeTrapdoorGeometry.Snapshot shapes
                = NativeTrapdoorGeometry.snapshot(pose, open);
        // Each box is shifted to world space and kept only if it overlaps the origin cell with
        // positive volume. A box that merely touches a face is dropped. Kept boxes are clipped
        // back to block-local [0, 1].
        List<AABB> boxes = new ArrayList<>();
        for (int index = 0; index < shapes.collisionCount(); index++) {
            AABB scaled = shapes.collision(index);
            AABB box = scaled.move(originX, originY, originZ);
            if (box.maxX > originX && box.minX < originX + 1.0
                    && box.maxY > originY && box.minY < originY + 1.0
                    && box.maxZ > originZ && box.minZ < originZ + 1.0) {
                boxes.add(new AABB(
                        Math.max(0, box.minX - originX),
                        Math.max(0, box.minY - originY),
                        Math.max(0, box.minZ - originZ),
                        Math.min(1, box.maxX - originX),
                        Math.min(1, box.maxY - originY),
                        Math.min(1, box.maxZ - originZ)));
            }
        }
        NativeFluidVolume volume = NativeFluidVolume.build(boxes, plane::side, plane.cuts());
        // Example: 20 cells and 2 boxes give 1024 + 2240 + 160 + 96 = 3520 bytes.
        long estimated = 1024L
                + volume.cells().size() * 112L
                + boxes.size() * 80L
                + boxes.size() * 6L * Double.BYTES;
        // 16 << 20 is 16 MiB. Any result that passes this check fits the int cast below.
        if (estimated > (long) (16 << 20)) {
            throw new IllegalStateException("Trapdoor fluid snapshot exceeds checked retained budget");
        }
        return new Snapshot(plane, volume, (int) estimated);
    }
}
