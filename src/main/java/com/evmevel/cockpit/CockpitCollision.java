/*
 * Converts a convex solid read from JSON (a "vertices_blocks" coordinate list and "faces" lists of
 * vertex indices) into axis-aligned collision boxes. When the eight vertices are exactly the
 * corners of their bounding box, the result is that one box. Otherwise the solid is cut into equal
 * slabs no thicker than 1/16 along its longer horizontal axis. Each face polygon is clipped to the
 * slab by clip, and the clipped points' bounds form that slab's box. Slabs without positive volume
 * are dropped, and an error is thrown if none remain.
 */
package com.evmevel.cockpit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.math.AxisAlignedBB;

final class CockpitCollision {
    static List<AxisAlignedBB> slices(JsonObject solid) {
        List<net.minecraft.util.math.Vec3d> vertices = new ArrayList<>();
        // Minimums start at positive infinity and maximums at negative infinity, so the first
        // vertex sets both.
        double minX = Double.POSITIVE_INFINITY, maxX = -minX, minZ = minX, maxZ = -minX;
        double minY = minX, maxY = -minX;
        for (JsonElement e : solid.getAsJsonArray("vertices_blocks")) {
            JsonArray coords = e.getAsJsonArray();
            net.minecraft.util.math.Vec3d p = new net.minecraft.util.math.Vec3d(coords.get(0).getAsDouble(),
                    coords.get(1).getAsDouble(), coords.get(2).getAsDouble());
            vertices.add(p);
            minY = Math.min(minY, p.field_72448_b);
            maxY = Math.max(maxY, p.field_72448_b);
            minX = Math.min(minX, p.field_72450_a);
            maxX = Math.max(maxX, p.field_72450_a);
            minZ = Math.min(minZ, p.field_72449_c);
            maxZ = Math.max(maxZ, p.field_72449_c);
        }
        // An axis-aligned cuboid with all eight corners present becomes a single box
        if (vertices.size() == 8) {
            int corners = 0;
            boolean aligned = true;
            for (net.minecraft.util.math.Vec3d p : vertices) {
                // Each axis sets its bit when the coordinate sits at the maximum, giving a corner
                // index 0–7; a point at maximum first and third coordinates and minimum second
                // gives 0b101 = 5.
                int bit = 0;
                double[] point = { p.field_72450_a, p.field_72448_b, p.field_72449_c };
                double[] lo = { minX, minY, minZ };
                double[] hi = { maxX, maxY, maxZ };
                for (int axis = 0; axis < 3; axis++) {
                    // A coordinate within 1e-8 of neither extreme means the vertex is not a box
                    // corner.
                    if (Math.abs(point[axis] - hi[axis]) < 1.0E-8) bit |= 1 << axis;
                    else if (Math.abs(point[axis] - lo[axis]) >= 1.0E-8) aligned = false;
                }
                corners |= 1 << bit;
            }
            // 255 means all eight corner indices were seen, so the eight vertices cover every
            // corner once with no duplicates.
            if (aligned && corners == 255)
                return Collections.singletonList(new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ));
        }
        // Otherwise cut the solid into 1/16-block slabs along its longer horizontal axis
        boolean alongX = maxX - minX >= maxZ - minZ;
        double min = alongX ? minX : minZ, max = alongX ? maxX : maxZ;
        // A span of 0.3 gives ceil(4.8) = 5 slabs of 0.06 each; a zero span still yields one slab.
        int count = Math.max(1, (int)Math.ceil((max - min) * 16.0));
        List<AxisAlignedBB> boxes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Both ends come from the same expression in i, so each slab's hi equals the next
            // slab's lo exactly.
            double lo = min + (max - min) * i / count, hi = min + (max - min) * (i + 1) / count;
            // Indices 0–2 hold the running minimums and 3–5 the maximums of the three coordinates.
            double[] bounds = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                                Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
            for (JsonElement e : solid.getAsJsonArray("faces")) {
                List<net.minecraft.util.math.Vec3d> face = new ArrayList<>();
                for (JsonElement index : e.getAsJsonArray())
                    face.add(vertices.get(index.getAsInt()));
                // Keeps the part of the face at or above lo, then the part at or below hi.
                face = clip(clip(face, alongX, lo, true), alongX, hi, false);
                for (net.minecraft.util.math.Vec3d p : face) {
                    bounds[0] = Math.min(bounds[0], p.field_72450_a);
                    bounds[1] = Math.min(bounds[1], p.field_72448_b);
                    bounds[2] = Math.min(bounds[2], p.field_72449_c);
                    bounds[3] = Math.max(bounds[3], p.field_72450_a);
                    bounds[4] = Math.max(bounds[4], p.field_72448_b);
                    bounds[5] = Math.max(bounds[5], p.field_72449_c);
                }
            }
            // A slab that is flat on any axis, such as one touching only an edge, adds no box.
            if (bounds[3] > bounds[0] && bounds[4] > bounds[1] && bounds[5] > bounds[2])
                boxes.add(new AxisAlignedBB(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]));
        }
        if (boxes.isEmpty()) throw new IllegalArgumentException("Empty cockpit convex solid " + solid.get("mesh"));
        return boxes;
    }

    // Clips a polygon against an X or Z plane, keeping the side above or below it
    private static List<net.minecraft.util.math.Vec3d> clip(List<net.minecraft.util.math.Vec3d> polygon,
                                                            boolean alongX, double plane, boolean above) {
        List<net.minecraft.util.math.Vec3d> result = new ArrayList<>();
        if (polygon.isEmpty()) return result;
        // Starting from the last vertex makes the closing edge back to the first vertex get
        // processed.
        net.minecraft.util.math.Vec3d previous = polygon.get(polygon.size() - 1);
        double prevSide = (alongX ? previous.field_72450_a : previous.field_72449_c) - plane;
        for (net.minecraft.util.math.Vec3d current : polygon) {
            double curSide = (alongX ? current.field_72450_a : current.field_72449_c) - plane;
            // Points lying exactly on the plane count as kept for either direction.
            boolean inPrev = above ? prevSide >= 0.0 : prevSide <= 0.0;
            boolean inCur = above ? curSide >= 0.0 : curSide <= 0.0;
            if (inPrev != inCur)
                result.add(previous.func_178787_e(current.func_178788_d(previous).func_186678_a(prevSide / (prevSide - curSide))));
            if (inCur) result.add(current);
            previous = current;
            prevSide = curSide;
        }
        return result;
    }
}
