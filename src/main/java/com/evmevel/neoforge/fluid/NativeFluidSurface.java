/*
 * Builds the fluid surface polygons of one block side in block-local coordinates from 0 to 1.
 * `surfaces()` takes each face of the requested side, either from `NativeFluidRegions` or from the
 * `NativeFluidVolume` faces, and passes it to `append()` with the block boundary it lies on.
 * `append()` drops the face when the neighbor across that boundary is hidden. Otherwise it cuts
 * away the neighbor's matching regions or cells, shifted one block by `offset()`, lowers top
 * vertices to the supplied `Height`, and keeps each fragment of nonzero area as an immutable
 * `Surface`. `cornerHeight()` and `height()` are helpers for averaging corner heights and
 * interpolating between them.
 */
package com.evmevel.neoforge.fluid;

import com.evmevel.render.DiagonalMeshClip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Face and polygon clipping for block-local fluid surfaces. */
public final class NativeFluidSurface
{
    private NativeFluidSurface() {}

    /** Supplies the fluid top height at a block-local XZ point. */
    public interface Height
    {
        double at(double localX, double localZ);
    }

    /** Neighboring block data used to clip surfaces lying on one block boundary. */
    public static final class Neighbor
    {
        public final NativeFluidVolume volume;
        public final NativeFluidRegions regions;
        /**
         * Index 0 holds `positiveXZ` and index 1 holds `negativeXZ`, so `matches()` accepts only
         * sides 0 and 1.
         */
        private final boolean[] matching;
        /**
         * When set, `append()` discards every surface on this boundary without clipping.
         */
        public final boolean hidden;

        public Neighbor(
                NativeFluidVolume volume, boolean positiveXZ, boolean negativeXZ, boolean hidden)
        {
            // With no regions, `append()` clips against the cells of `volume` instead.
            this(volume, null, positiveXZ, negativeXZ, hidden);
        }

        public Neighbor(
                NativeFluidVolume volume,
                NativeFluidRegions regions,
                boolean positiveXZ,
                boolean negativeXZ,
                boolean hidden)
        {
            this.volume = volume;
            this.regions = regions;
            this.matching = new boolean[] { positiveXZ, negativeXZ };
            this.hidden = hidden;
        }

        public boolean matches(int side)
        {
            return this.matching[side];
        }
    }

    /** Vertex that normalizes -0 coordinates to +0. */
    public static final class Vertex
    {
        public final double x;
        public final double y;
        public final double z;

        public Vertex(double x, double y, double z)
        {
            // `-0.0 == 0` is true, so negative zero is replaced by the literal `0`, which is
            // positive zero; every other value, including NaN, passes through unchanged.
            this.x = x == 0 ? 0 : x;
            this.y = y == 0 ? 0 : y;
            this.z = z == 0 ? 0 : z;
        }
    }

    /** One positive-area polygon over a cell side or neighbor-clipped fragment. */
    public static final class Surface
    {
        public final List<Vertex> vertices;
        public final double nx;
        public final double ny;
        public final double nz;
        public final int side;
        public final int axis;
        /**
         * Block face index 0 to 5 the polygon lies on, or -1 when it lies inside the block.
         */
        public final int boundary;

        Surface(List<double[]> vertices, int side, int axis, int boundary)
        {
            List<Vertex> surfaceVertices = new ArrayList<>();
            for (double[] vertex : vertices) surfaceVertices.add(new Vertex(vertex[0], vertex[1], vertex[2]));
            this.vertices = Collections.unmodifiableList(surfaceVertices);
            // The Newell sum has a length equal to twice the polygon area, for example 2 for a
            // unit square, so dividing by it gives a unit normal.
            double[] n = normal(vertices);
            // The length is rounded to float precision before it is used as the divisor.
            double length = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            // Near-degenerate polygons (area below 5e-5) get a zero normal instead of a division
            // by a tiny length.
            this.nx = length < 1e-4 ? 0 : n[0] / length;
            this.ny = length < 1e-4 ? 0 : n[1] / length;
            this.nz = length < 1e-4 ? 0 : n[2] / length;
            this.side = side;
            this.axis = axis;
            this.boundary = boundary;
        }
    }

    /** Collects the surfaces of one side, optionally applying a top-height transform. */
    public static List<Surface> surfaces(
            NativeFluidVolume volume, int side, Neighbor[] neighbors, Height height)
    {
        // With null regions, faces come from `volume.faces()`, which can throw
        // `IllegalStateException` when its budgets are exceeded.
        return surfaces(volume, null, side, neighbors, height);
    }

    /** Uses the given regions when present, otherwise the volume faces. */
    public static List<Surface> surfaces(
            NativeFluidVolume volume, NativeFluidRegions regions, int side, Neighbor[] neighbors,
            Height height)
    {
        List<Surface> result = new ArrayList<>();
        if (regions != null)
        {
            for (Surface surface : regions.surfaces())
            {
                if (surface.side != side) continue;
                // Fresh arrays are needed because `append()` rewrites the y values in place when
                // it applies the height.
                List<double[]> vertices = new ArrayList<>();
                for (Vertex vertex : surface.vertices)
                    vertices.add(new double[] { vertex.x, vertex.y, vertex.z });
                append(
                        result, vertices, side, surface.axis, surface.boundary, neighbors, height);
            }
        }
        else for (NativeFluidVolume.Face source : volume.faces())
        {
            if (source.side() != side) continue;
            List<double[]> vertices = new ArrayList<>();
            for (Vec3 vertex : source.vertices())
                vertices.add(new double[] { vertex.x, vertex.y, vertex.z });
            // Volume faces carry no boundary, so it is derived from the vertices; an interior face
            // gets -1 and is never clipped against a neighbor.
            append(
                    result,
                    vertices,
                    side,
                    source.axis(),
                    boundary(vertices),
                    neighbors,
                    height);
        }
        return Collections.unmodifiableList(result);
    }

    private static void append(
            List<Surface> result, List<double[]> vertices, int side, int axis, int boundary,
            Neighbor[] neighbors, Height height)
    {
        // `neighbors` is indexed by boundary, so it needs six entries whenever a face lies on the
        // block edge.
        Neighbor neighbor = boundary >= 0 && neighbors != null ? neighbors[boundary] : null;
        if (neighbor != null && neighbor.hidden) return;
        // Holds the pieces still visible; each occluder replaces the list with the parts lying
        // outside it, so pieces only shrink or split.
        List<List<double[]>> clipped = new ArrayList<>();
        clipped.add(vertices);
        // Neighbor regions take precedence over neighbor cells when both are present.
        if (neighbor != null && neighbor.regions != null)
        {
            // Remove the parts covered by the neighbor's matching regions.
            for (NativeFluidRegions.Region region : neighbor.regions.regions())
            {
                if (!neighbor.matches(region.side())) continue;
                List<List<double[]>> remaining = new ArrayList<>();
                for (List<double[]> fragment : clipped)
                    NativeFluidRegions.subtract(
                            fragment,
                            region,
                            offset(boundary, 0),
                            offset(boundary, 1),
                            offset(boundary, 2),
                            remaining);
                clipped = remaining;
            }
        }
        else if (neighbor != null && neighbor.volume != null)
        {
            for (NativeFluidVolume.Cell occluder : neighbor.volume.cells())
            {
                // Only cells of a matching side hide the touching surface.
                if (!neighbor.matches(occluder.side())) continue;
                List<List<double[]>> remaining = new ArrayList<>();
                for (List<double[]> polygon : clipped)
                    subtractBox(
                            polygon,
                            occluder.box(),
                            offset(boundary, 0),
                            offset(boundary, 1),
                            offset(boundary, 2),
                            remaining);
                clipped = remaining;
            }
        }
        for (List<double[]> polygon : clipped)
        {
            // The negated test also skips fragments whose area is NaN.
            if (!(area(polygon) > 1e-10)) continue;
            if (height != null)
            {
                for (double[] vertex : polygon)
                {
                    // Only vertices on the block top (y above 0.998) are adjusted. A returned top
                    // of 0.75 moves such a vertex to 0.75, while a top of 0.999 leaves it at its
                    // original y.
                    if (!(vertex[1] > 0.998)) continue;
                    double top = height.at(vertex[0], vertex[2]);
                    if (top < 0.998) vertex[1] = top;
                }
            }
            // Area is checked again because lowering the top can collapse a fragment, for example
            // a side face whose top edge drops onto its bottom edge.
            if (area(polygon) > 1e-10)
                result.add(new Surface(polygon, side, axis, boundary));
        }
    }

    /**
     * Returns -1 or +1 on the axis normal to the boundary and 0 on the others. Boundaries 0 and 1
     * are y = 0 and y = 1, boundaries 2 and 3 are z = 0 and z = 1, and boundaries 4 and 5 are x =
     * 0 and x = 1, matching `boundary()`.
     */
    private static int offset(int boundary, int axis)
    {
        return boundary == 0 && axis == 1 || boundary == 2 && axis == 2
                || boundary == 4 && axis == 0 ? -1 :
                boundary == 1 && axis == 1 || boundary == 3 && axis == 2
                        || boundary == 5 && axis == 0 ? 1 : 0;
    }

    /**
     * Each row `{nx, ny, nz, d}` describes one box face as n·p = d with n pointing outward, in the
     * order -x, +x, -y, +y, -z, +z, which is the order `limit()` uses.
     */
    public static List<double[]> planes(AABB box)
    {
        List<double[]> result = new ArrayList<>();
        result.add(new double[] { -1, 0, 0, -box.minX });
        result.add(new double[] { 1, 0, 0, box.maxX });
        result.add(new double[] { 0, -1, 0, -box.minY });
        result.add(new double[] { 0, 1, 0, box.maxY });
        result.add(new double[] { 0, 0, -1, -box.minZ });
        result.add(new double[] { 0, 0, 1, box.maxZ });
        return result;
    }

    /**
     * Gives the `d` term of plane index 0 to 5 in the same order as `planes()`.
     */
    private static double limit(AABB box, int plane)
    {
        return switch (plane)
        {
            case 0 -> -box.minX;
            case 1 -> box.maxX;
            case 2 -> -box.minY;
            case 3 -> box.maxY;
            case 4 -> -box.minZ;
            default -> box.maxZ;
        };
    }

    /** Closed clip; result is empty once one plane drives positive area to zero. */
    public static List<double[]> clipBox(List<double[]> polygon, AABB box, int dx, int dy, int dz)
    {
        // Each plane's `d` is raised by n·(dx, dy, dz), which translates the box. With dy = 1, the
        // +y plane uses maxY + 1 and the -y plane uses -(minY + 1).
        List<double[]> result = polygon;
        for (int plane = 0; plane < 6; plane++)
        {
            // Even indices are the negative-facing planes, and `plane / 2` selects the x, y or z
            // axis.
            double side = (plane & 1) == 0 ? -1 : 1;
            double x = plane < 2 ? side : 0;
            double y = plane >= 2 && plane < 4 ? side : 0;
            double z = plane >= 4 ? side : 0;
            double d = limit(box, plane) + x * dx + y * dy + z * dz;
            result = DiagonalMeshClip.plane(result, x, y, z, d);
            if (area(result) < 1e-10) return Collections.emptyList();
        }
        return result;
    }

    /** Adds the fragments of the polygon lying outside the offset box to the output. */
    public static void subtractBox(
            List<double[]> polygon, AABB box, int dx, int dy, int dz, List<List<double[]>> output)
    {
        // For each plane, the piece beyond it is emitted and the rest continues, so the emitted
        // pieces do not overlap. Whatever survives all six planes lies inside the box and is
        // dropped. Example: for a unit square at y = 1 and a box spanning x 0 to 0.5, plane 1
        // emits the half with x above 0.5, and the other half is discarded.
        List<double[]> remaining = polygon;
        for (int plane = 0; plane < 6; plane++)
        {
            double side = (plane & 1) == 0 ? -1 : 1;
            double x = plane < 2 ? side : 0;
            double y = plane >= 2 && plane < 4 ? side : 0;
            double z = plane >= 4 ? side : 0;
            double d = limit(box, plane) + x * dx + y * dy + z * dz;
            List<double[]> outside = DiagonalMeshClip.plane(remaining, -x, -y, -z, -d - 1e-8);
            if (area(outside) > 1e-10) output.add(outside);
            remaining = DiagonalMeshClip.plane(remaining, x, y, z, d);
            // Once nothing remains, every part outside the box has already been emitted.
            if (area(remaining) < 1e-10) return;
        }
    }

    /**
     * Same fragmenting as `subtractBox()`, but against an arbitrary list of `{x, y, z, d}` planes,
     * each translated by the offset in the same way.
     */
    public static void subtract(
            List<double[]> polygon, List<double[]> planes, int dx, int dy, int dz,
            List<List<double[]>> output)
    {
        List<double[]> remaining = polygon;
        for (double[] plane : planes)
        {
            double x = plane[0], y = plane[1], z = plane[2];
            double d = plane[3] + x * dx + y * dy + z * dz;
            List<double[]> outside = DiagonalMeshClip.plane(remaining, -x, -y, -z, -d - 1e-8);
            if (area(outside) > 1e-10) output.add(outside);
            remaining = DiagonalMeshClip.plane(remaining, x, y, z, d);
            if (area(remaining) < 1e-10) return;
        }
    }

    /** Returns the axis-aligned block face only when every vertex lies on it, otherwise -1. */
    public static int boundary(List<double[]> vertices)
    {
        // The first boundary that all vertices lie on within 1e-8 wins. An empty vertex list
        // returns 0 because `all` stays true.
        for (int boundary = 0; boundary < 6; boundary++)
        {
            int axis = boundary < 2 ? 1 : boundary < 4 ? 2 : 0;
            double value = (boundary & 1) == 1 ? 1 : 0;
            boolean all = true;
            for (double[] vertex : vertices) all &= Math.abs(vertex[axis] - value) < 1e-8;
            if (all) return boundary;
        }
        return -1;
    }

    /**
     * Newell's method sums the cross products of consecutive vertices, so the direction follows
     * the winding and the length is twice the area. Fewer than three vertices give the zero
     * vector.
     */
    public static double[] normal(List<double[]> polygon)
    {
        double[] result = new double[3];
        if (polygon.size() < 3) return result;
        for (int i = 0; i < polygon.size(); i++)
        {
            double[] a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
            result[0] += a[1] * b[2] - a[2] * b[1];
            result[1] += a[2] * b[0] - a[0] * b[2];
            result[2] += a[0] * b[1] - a[1] * b[0];
        }
        return result;
    }

    /**
     * A unit square gives a normal of length 2 and so an area of 1.
     */
    public static double area(List<double[]> polygon)
    {
        double[] n = normal(polygon);
        return Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]) / 2;
    }

    /** One column sampled around a corner for height averaging. */
    public static final class Column
    {
        public final boolean above;
        public final boolean same;
        public final boolean solid;
        public final int level;

        public Column(boolean above, boolean same, int level, boolean solid)
        {
            this.above = above;
            this.same = same;
            this.level = level;
            this.solid = solid;
        }
    }

    /** Averages the fluid height at a corner from its surrounding columns. */
    public static double cornerHeight(List<Column> columns)
    {
        // `fill` accumulates depth below the block top, and the result is 1 minus the weighted
        // mean depth.
        float fill = 0;
        int samples = 0;
        for (Column column : columns)
        {
            // Any column flagged `above` forces full height regardless of the other columns.
            if (column.above) return 1;
            if (column.same)
            {
                // Levels 8 and above count as level 0, giving depth 1/9. Levels 0 and 8 or more
                // get weight 11 in total. Example: one such column and one non-solid other column
                // give fill 11/9 + 1 over 12 samples, so the height is about 0.815.
                int level = column.level >= 8 ? 0 : column.level;
                float height = (level + 1) / 9.0f;
                if (column.level >= 8 || column.level == 0)
                {
                    fill += height * 10;
                    samples += 10;
                }
                fill += height;
                samples++;
            }
            else if (!column.solid)
            {
                fill += 1;
                samples++;
            }
        }
        // With no samples the corner falls back to 8/9.
        return samples == 0 ? 0.8888888888888888D : 1 - fill / samples;
    }

    /** Bilinearly interpolates the four corner heights, minus a small inset. */
    public static double height(double nx, double px, double nz, double pz, double x, double z)
    {
        // At (0,0) this yields `nx`, at (1,0) `pz`, at (0,1) `px` and at (1,1) `nz`, each minus
        // 0.001. With all four at 0.8 the result is 0.799.
        return (nx * (1 - x) + pz * x) * (1 - z) + (px * (1 - x) + nz * x) * z - 0.001;
    }
}
