/*
 * Builds the outline geometry around a panel mesh stored as packed quads of 32 floats, eight per
 * corner in the order x, y, z, u, v, nx, ny, nz. emit makes three passes over the same array. The
 * first counts how many pane faces share each undirected edge. The second draws a one-pixel-wide
 * rail just inside every edge used by exactly one pane face. The third closes the remaining side
 * faces with two caps each: an outer one and a reversed one shifted inward. The paneFace overloads
 * must classify quads the same way in every pass, because the later passes look up edge counts
 * collected by the first.
 */
package com.evmevel.render;

import java.util.HashMap;
import java.util.Map;

/**
 * Pixel-space outline rails and side caps for panel meshes.
 */
public final class PanelOutlineFrame
{
    /**
     * Callbacks through which emit gets materials and UVs: a rail material from an edge's end
     * points, whether that rail uses the square 0..16 layout, a cap material chosen from the cap
     * corners, and conversions of a pane's u and v into cap UVs.
     */
    public interface Textures<M>
    {
        M edge(M sprite, double[] start, double[] end);

        boolean authored(M sprite, M cutRail);

        M map(M material, double[][] cap);

        double unU(M pane, float u);

        double unV(M pane, float v);
    }

    private PanelOutlineFrame() { }

    /** Emits cut frame rails then exposed side quads around the same mesh outline. */
    public static <C, M> void emit(PanelTextureMesh.Sink<C, M> sink, C context, Textures<M> tex, float[] vertices,
        M sprite, M pane, M interior, M exterior, boolean hideW, boolean hideE, boolean hideN, boolean hideS,
        boolean hideD, boolean hideU, int uAxis, boolean flatFiniteTop)
    {
        // Maps an undirected edge key to the number of pane faces using it, and a count of 1 marks
        // an exposed outline edge. Only edges counted here can be looked up later, so every later
        // pass must select pane faces with the same predicate.
        Map<String, Integer> edges = new HashMap<>();

        for (int q = 0; q < vertices.length; q += 32)
        {
            if (!paneFace(vertices, q, flatFiniteTop, uAxis)) continue;

            for (int j = 0; j < 4; ++j)
            {
                String k = edgeKey(vertices, q + j * 8, q + ((j + 1) & 3) * 8);
                edges.put(k, edges.getOrDefault(k, 0) + 1);
            }
        }

        // Distance in pixels that rails and caps are pushed off their face along its normal, so
        // they sit in front of the face rather than in its plane.
        double depth = 0.01;

        for (int q = 0; q < vertices.length; q += 32)
        {
            if (!paneFace(vertices, q, flatFiniteTop, uAxis)) continue;

            for (int j = 0; j < 4; ++j)
            {
                int a = q + j * 8;
                int b = q + ((j + 1) & 3) * 8;

                // Skips edges shared with another pane face. It also skips edges lying wholly on a
                // hidden boundary plane: x at 0 or 16 for west and east, z at 0 or 16 for north
                // and south, and the uAxis coordinate at 0 or 16 for down and up.
                if (edges.get(edgeKey(vertices, a, b)) != 1
                    || hideW && edgePlane(vertices, a, b, 0, 0) || hideE && edgePlane(vertices, a, b, 0, 16)
                    || hideN && edgePlane(vertices, a, b, 2, 0) || hideS && edgePlane(vertices, a, b, 2, 16)
                    || hideD && edgePlane(vertices, a, b, uAxis, 0) || hideU && edgePlane(vertices, a, b, uAxis, 16)) continue;

                double dx = vertices[b] - vertices[a], dy = vertices[b + 1] - vertices[a + 1], dz = vertices[b + 2] - vertices[a + 2];
                // Zero-length edges are dropped here, because len is the divisor on the next
                // lines.
                double len = Math.sqrt(dx * dx + dy * dy + dz * dz); if (len < 1.0E-5) continue;

                float nx = vertices[a + 5], ny = vertices[a + 6], nz = vertices[a + 7];
                // Cross product of the face normal, read from corner a, with the edge, divided by
                // the edge length. This gives an in-plane vector perpendicular to the edge, of
                // unit length when the normal is unit and perpendicular to the edge.
                double ux = (ny * dz - nz * dy) / len, uy = (nz * dx - nx * dz) / len, uz = (nx * dy - ny * dx) / len;
                double arm = depth;
                double cx = 0, cy = 0, cz = 0;

                for (int i = 0; i < 4; ++i)
                {
                    cx += vertices[q + i * 8]; cy += vertices[q + i * 8 + 1]; cz += vertices[q + i * 8 + 2];
                }
                // If the dot product with the centroid minus corner a is negative, the vector
                // points out of the quad, so it is negated and the rail always grows into the
                // face.
                if (ux * (cx / 4 - vertices[a]) + uy * (cy / 4 - vertices[a + 1]) + uz * (cz / 4 - vertices[a + 2]) < 0)
                {
                    ux = -ux; uy = -uy; uz = -uz;
                }

                double ox = nx * arm, oy = ny * arm, oz = nz * arm;
                double[] start = {vertices[a], vertices[a + 1], vertices[a + 2]};
                double[] end = {vertices[b], vertices[b + 1], vertices[b + 2]};
                M cutRail = tex.edge(sprite, start, end);
                boolean cartesianRail = tex.authored(sprite, cutRail);

                for (int s = 0; s < 4; ++s)
                {
                    // Corners go a, b, b plus inward, a plus inward, so corners 2 and 3 lie one
                    // inward step inside the edge and the strip keeps the edge's direction.
                    int src = s == 0 || s == 3 ? a : b;
                    boolean inward = s >= 2;
                    // Authored rails run u 0..16 along the edge and v 0..16 across it. Other rails
                    // use u 0 to 0.5 across and v from 0 up to half the edge length, capped at 8,
                    // so a 4-pixel edge gets v 0..2 and any edge of 16 or more gets 0..8.
                    sink.pixel(context, cutRail, vertices[src] + ox + (inward ? ux : 0), vertices[src + 1] + oy + (inward ? uy : 0), vertices[src + 2] + oz + (inward ? uz : 0),
                        cartesianRail ? s == 0 || s == 3 ? 0 : 16 : inward ? .5 : 0,
                        cartesianRail ? inward ? 16 : 0 : s == 0 || s == 3 ? 0 : Math.min(8, len / 2),
                        nx, ny, nz);
                }
            }
        }

        for (int q = 0; q < vertices.length; q += 32)
        {
            // Caps are the non-pane quads, and one whose four corners all lie on a hidden boundary
            // plane is skipped.
            if (paneFace(vertices, q, flatFiniteTop, uAxis)
                || hiddenCap(vertices, q, hideW, hideE, hideN, hideS, hideD, hideU, uAxis)) continue;

            // Inward step taken from an exposed pane edge that borders this cap. A null result
            // means no such edge exists, so this quad gets no caps.
            double[] bridge = capInset(vertices, q, edges, flatFiniteTop, uAxis);
            if (bridge == null) continue;

            for (int face = 0; face < 2; ++face)
            {
                double[][] cap = new double[4][5];

                for (int j = 0; j < 4; ++j)
                {
                    // Face 0 copies the cap and pushes it out by depth along the cap normal. Face
                    // 1 walks the corners backwards (3 - j) to reverse the winding, moves them by
                    // the bridge vector and pushes them the other way, with the normal negated.
                    // With a null interior both faces get fixed small UVs on the rail sprite.
                    int src = q + (face == 0 ? j : 3 - j) * 8;
                    cap[j] = new double[] {vertices[src] + (face == 0 ? 0 : bridge[0]) + vertices[q + 5] * (face == 0 ? 1 : -1) * depth,
                        vertices[src + 1] + (face == 0 ? 0 : bridge[1]) + vertices[q + 6] * (face == 0 ? 1 : -1) * depth,
                        vertices[src + 2] + (face == 0 ? 0 : bridge[2]) + vertices[q + 7] * (face == 0 ? 1 : -1) * depth,
                        interior == null ? j == 0 || j == 3 ? 0.16 : 0.28 : tex.unU(pane, vertices[src + 3]),
                        interior == null ? j < 2 ? 4 : 4.12 : tex.unV(pane, vertices[src + 4])};
                }

                // With an interior material, face 0 is textured from exterior and face 1 from
                // interior, each mapped with its own cap corners and UVs converted back from the
                // pane's u and v.
                M sideTexture = interior == null ? sprite : tex.map(face == 0 ? exterior : interior, cap);
                for (double[] p : cap)
                    sink.pixel(context, sideTexture, p[0], p[1], p[2], p[3], p[4], vertices[q + 5] * (face == 0 ? 1 : -1), vertices[q + 6] * (face == 0 ? 1 : -1), vertices[q + 7] * (face == 0 ? 1 : -1));
            }
        }
    }

    /**
     * Uses the same six boundary planes as the rail test, but requires all four cap corners to lie
     * on the plane.
     */
    private static boolean hiddenCap(float[] vertices, int q, boolean w, boolean e, boolean n, boolean s, boolean d, boolean u, int axis)
    {
        return w && capPlane(vertices, q, 0, 0) || e && capPlane(vertices, q, 0, 16)
            || n && capPlane(vertices, q, 2, 0) || s && capPlane(vertices, q, 2, 16)
            || d && capPlane(vertices, q, axis, 0) || u && capPlane(vertices, q, axis, 16);
    }

    /**
     * A single corner more than 1e-4 from value on the axis is enough to return false.
     */
    private static boolean capPlane(float[] vertices, int q, int axis, float value)
    {
        for (int i = 0; i < 4; ++i)
            if (Math.abs(vertices[q + i * 8 + axis] - value) > 1.0E-4) return false;
        return true;
    }

    /**
     * Matches the vertex at p against each cap corner by summed absolute coordinate difference
     * below 1e-4.
     */
    private static boolean capContains(float[] vertices, int q, int p)
    {
        for (int i = 0; i < 4; ++i)
        {
            int o = q + i * 8;
            if (Math.abs(vertices[o] - vertices[p]) + Math.abs(vertices[o + 1] - vertices[p + 1]) + Math.abs(vertices[o + 2] - vertices[p + 2]) < 1.0E-4)
                return true;
        }
        return false;
    }

    /**
     * Returns the inward vector of the first exposed pane edge, in array order, whose two ends are
     * both cap corners. For flat tops it then also accepts edges whose ends merely lie on one cap
     * side. Returns null when no edge qualifies.
     */
    private static double[] capInset(float[] vertices, int cap, Map<String, Integer> edges, boolean flatFiniteTop, int uAxis)
    {
        for (int q = 0; q < vertices.length; q += 32)
        {
            if (!paneFace(vertices, q, flatFiniteTop, uAxis)) continue;

            for (int j = 0; j < 4; ++j)
            {
                int a = q + j * 8;
                int b = q + ((j + 1) & 3) * 8;
                if (edges.get(edgeKey(vertices, a, b)) != 1
                    || !capContains(vertices, cap, a) || !capContains(vertices, cap, b)) continue;

                double[] inward = edgeInset(vertices, q, a, b);
                if (inward != null) return inward;
            }
        }

        // Fallback for flat tops: accept an exposed pane edge that lies along
        // one of the cap's edges, in either direction.
        if (flatFiniteTop)
            for (int q = 0; q < vertices.length; q += 32)
            {
                if (!paneFace(vertices, q, true)) continue;

                for (int j = 0; j < 4; ++j)
                {
                    int a = q + j * 8;
                    int b = q + ((j + 1) & 3) * 8;
                    if (edges.get(edgeKey(vertices, a, b)) != 1
                        || !capEdgeContains(vertices, cap, a, b)) continue;

                    double[] inward = edgeInset(vertices, q, a, b);
                    if (inward != null) return inward;
                }
            }

        return null;
    }

    /**
     * True only when both edge ends lie on the same side of the cap, checked for each of its four
     * sides.
     */
    private static boolean capEdgeContains(float[] vertices, int cap, int a, int b)
    {
        for (int j = 0; j < 4; ++j)
        {
            int capA = cap + j * 8;
            int capB = cap + ((j + 1) & 3) * 8;
            if (onSegment(vertices, a, capA, capB) && onSegment(vertices, b, capA, capB)) return true;
        }

        return false;
    }

    /**
     * Projects the point onto the segment; the parameter must be within 0..1, with a small
     * tolerance. Example: point (8,0,0) against (0,0,0)-(16,0,0) gives 128/256 = 0.5. A segment
     * shorter than about 1e-5 returns false.
     */
    private static boolean onSegment(float[] vertices, int point, int a, int b)
    {
        double lengthSquared = 0, along = 0;

        for (int axis = 0; axis < 3; ++axis)
        {
            double delta = vertices[b + axis] - vertices[a + axis];
            lengthSquared += delta * delta;
            along += (vertices[point + axis] - vertices[a + axis]) * delta;
        }

        if (lengthSquared < 1.0E-10) return false;

        double value = along / lengthSquared;
        if (value < -1.0E-5 || value > 1.00001) return false;

        // The point must lie on the segment line within a small tolerance.
        for (int axis = 0; axis < 3; ++axis)
        {
            double offset = vertices[point + axis] - vertices[a + axis] - value * (vertices[b + axis] - vertices[a + axis]);
            if (Math.abs(offset) > 1.0E-4) return false;
        }

        return true;
    }

    /**
     * Repeats the inward-vector computation in emit, using the normal at corner a and the quad
     * centroid. Keep the two alike, since cap inner faces are shifted by this vector while rails
     * use the one in emit. Returns null for a zero-length edge.
     */
    private static double[] edgeInset(float[] vertices, int q, int a, int b)
    {
        double dx = vertices[b] - vertices[a], dy = vertices[b + 1] - vertices[a + 1], dz = vertices[b + 2] - vertices[a + 2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0E-5) return null;

        double ux = (vertices[a + 6] * dz - vertices[a + 7] * dy) / len, uy = (vertices[a + 7] * dx - vertices[a + 5] * dz) / len,
            uz = (vertices[a + 5] * dy - vertices[a + 6] * dx) / len;

        double cx = 0, cy = 0, cz = 0;
        for (int s = 0; s < 4; ++s) { cx += vertices[q + s * 8]; cy += vertices[q + s * 8 + 1]; cz += vertices[q + s * 8 + 2]; }
        if (ux * (cx / 4 - vertices[a]) + uy * (cy / 4 - vertices[a + 1]) + uz * (cz / 4 - vertices[a + 2]) < 0) { ux = -ux; uy = -uy; uz = -uz; }

        return new double[] {ux, uy, uz};
    }

    /**
     * Sloped test on the first corner's normal: its y part must be neither about 0 nor about plus
     * or minus 1.
     */
    private static boolean paneFace(float[] vertices, int q) { return Math.abs(vertices[q + 6]) > 1.0E-5 && Math.abs(vertices[q + 6]) < .99999; }

    /**
     * Without flat tops, faces whose normal points fully along z (uAxis 1) or along y (any other
     * uAxis) also count as panes, besides sloped ones.
     */
    private static boolean paneFace(float[] vertices, int q, boolean flatFiniteTop, int uAxis)
    {
        return paneFace(vertices, q, flatFiniteTop)
            || !flatFiniteTop && Math.abs(vertices[q + 5 + (uAxis == 1 ? 2 : 1)]) > .99999;
    }

    /**
     * With flat tops, only faces with a normal y of about 0 and an X-Z bounding diagonal over 4
     * count. Corners spanning x 0..4 at one z give exactly 4 and fail, while x 0..4 and z 0..1
     * give about 4.12 and pass.
     */
    private static boolean paneFace(float[] vertices, int q, boolean flatFiniteTop)
    {
        if (!flatFiniteTop) return paneFace(vertices, q);
        if (Math.abs(vertices[q + 6]) > 1.0E-5) return false;

        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minZ = minX, maxZ = maxX;
        for (int s = 0; s < 4; ++s)
        {
            minX = Math.min(minX, vertices[q + s * 8]); maxX = Math.max(maxX, vertices[q + s * 8]);
            minZ = Math.min(minZ, vertices[q + s * 8 + 2]); maxZ = Math.max(maxZ, vertices[q + s * 8 + 2]);
        }

        // Only flat faces whose horizontal diagonal exceeds four pixels count as panes.
        return Math.hypot(maxX - minX, maxZ - minZ) > 4.00001;
    }

    private static boolean edgePlane(float[] v, int a, int b, int axis, float plane)
    {
        return Math.abs(v[a + axis] - plane) < 1.0E-4 && Math.abs(v[b + axis] - plane) < 1.0E-4;
    }

    /**
     * Rounds each coordinate to 1e-4 pixel and puts the two ends in string order, so edges a-b and
     * b-a share a key. For example, corner (1,2,3) becomes 10000,20000,30000.
     */
    private static String edgeKey(float[] v, int a, int b)
    {
        String p = Math.round(v[a] * 10000) + "," + Math.round(v[a + 1] * 10000) + "," + Math.round(v[a + 2] * 10000);
        String q = Math.round(v[b] * 10000) + "," + Math.round(v[b + 1] * 10000) + "," + Math.round(v[b + 2] * 10000);
        return p.compareTo(q) < 0 ? p + "/" + q : q + "/" + p;
    }
}
