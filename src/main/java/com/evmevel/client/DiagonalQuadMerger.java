/*
 * Collects captured four-point faces through add, then faces() repeatedly joins any two that share
 * an edge run in opposite directions and continue each other's side edges in a straight line. The
 * join replaces the earlier face and the later one is dropped. Every join restarts the scan, so a
 * row of strips collapses pair by pair until no pair joins.
 */
package com.evmevel.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Joins captured quads of one sprite that share a whole edge and continue each other in a straight
 * line (positions and uvs alike), so a wall split into strips is drawn as fewer, larger quads.
 * Points are {x, y, z, u, v, nx, ny, nz}.
 */
final class DiagonalQuadMerger {
    /**
     * Tolerance for position and uv components; normals use the looser fixed 1.0E-2 in sameNormal.
     */
    private static final double EPSILON = 1.0E-5;

    static final class Face {
        final TextureAtlasSprite sprite;
        final double[][] points;

        Face(TextureAtlasSprite sprite, double[][] points) {
            this.sprite = sprite;
            this.points = points;
        }
    }

    private final List<Face> faces = new ArrayList<Face>();

    void add(Face face) {
        faces.add(face);
    }

    /** The faces with every joinable pair joined, repeatedly, in capture order. */
    List<Face> faces() {
        // The list is rewritten in place, so a later call starts from the joined faces; the
        // returned copy can be changed without touching them.
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int a = 0; a < faces.size() && !merged; a++) {
                for (int b = a + 1; b < faces.size() && !merged; b++) {
                    Face joined = join(faces.get(a), faces.get(b));
                    if (joined != null) {
                        faces.set(a, joined);
                        faces.remove(b);
                        merged = true;
                    }
                }
            }
        }
        return new ArrayList<Face>(faces);
    }

    /**
     * With the first face wound p, q, r, s, a second face wound r, q, x, y joins when q lies
     * strictly between p and x and r strictly between y and s; the result s, p, x, y keeps the
     * winding. Example: p(0,0) q(1,0) r(1,1) s(0,1) with x(2,0) y(2,1) gives t = 0.5 for both
     * checks and the face s, p, x, y spanning x 0..2. Sprites must be the same object.
     */
    private static Face join(Face first, Face second) {
        if (first.sprite != second.sprite) return null;
        double[][] a = first.points, b = second.points;
        for (int i = 0; i < 4; i++) {
            double[] q = a[(i + 1) & 3], r = a[(i + 2) & 3];
            for (int j = 0; j < 4; j++) {
                // Same winding: the second face runs the shared edge the other way (r then q).
                if (!same(b[j], r) || !same(b[(j + 1) & 3], q)) continue;
                if (!sameNormal(a[0], b[0])) return null;
                double[] s = a[(i + 3) & 3], p = a[i], x = b[(j + 2) & 3], y = b[(j + 3) & 3];
                if (!between(p, q, x) || !between(y, r, s)) return null;
                // Points are cloned, so the joined face shares no arrays with its inputs.
                return new Face(first.sprite, new double[][] {s.clone(), p.clone(), x.clone(), y.clone()});
            }
        }
        return null;
    }

    private static boolean same(double[] a, double[] b) {
        for (int k = 0; k < 5; k++) if (Math.abs(a[k] - b[k]) > EPSILON) return false;
        return true;
    }

    private static boolean sameNormal(double[] a, double[] b) {
        return Math.abs(a[5] - b[5]) <= 1.0E-2 && Math.abs(a[6] - b[6]) <= 1.0E-2 && Math.abs(a[7] - b[7]) <= 1.0E-2;
    }

    /** Whether middle lies on the segment start..end at one ratio for position and uv. */
    private static boolean between(double[] start, double[] middle, double[] end) {
        double length = 0, along = 0;
        for (int k = 0; k < 3; k++) {
            length += (end[k] - start[k]) * (end[k] - start[k]);
            along += (middle[k] - start[k]) * (end[k] - start[k]);
        }
        // A zero-length span, or a middle within EPSILON of either end, fails, so faces that only
        // touch at a corner never join.
        if (length < EPSILON * EPSILON) return false;
        double t = along / length;
        if (t <= EPSILON || t >= 1 - EPSILON) return false;
        for (int k = 0; k < 5; k++) if (Math.abs(start[k] + t * (end[k] - start[k]) - middle[k]) > EPSILON) return false;
        return true;
    }
}
