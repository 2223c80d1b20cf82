/*
 * Emits the four plain edge faces of a leaf from corners written by TrapdoorGeometry, with a
 * normal per face and texture coordinates taken from each corner's unit position rather than its
 * moved position.
 */
package com.evmevel.render;

/** The four edge faces of a rigid trapdoor leaf (all but the two artwork faces), with the edge texture. */
public final class TrapdoorRigidEdges {
    private TrapdoorRigidEdges() {
    }

    /**
     * The artwork faces are up and down, or north and south for a tall leaf. Edge texture
     * coordinates follow the unit corners, so each edge samples its own strip of the texture.
     */
    public static void emit(double[][] corners, boolean diagonal, boolean tall, TrapdoorSurfaceLayout.Sink sink) {
        int artwork = tall ? 2 : 0;
        // Diagonal leaves use 2/16 as the texture thickness instead of 3/16; the corner positions
        // are not changed.
        double thickness = diagonal ? 0.125 : TrapdoorGeometry.THICKNESS;
        for (int face = 0; face < 6; face++) {
            if (face == artwork || face == artwork + 1) continue;
            int[] order = TrapdoorGeometry.FACES[face];
            double[] a = corners[order[0]], b = corners[order[1]], c = corners[order[2]];
            double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            // The normal is (b - a) x (c - a); a degenerate face keeps length 1 and so gets a zero
            // normal.
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length == 0) length = 1;
            for (int corner : order) {
                // x and z are corner bits, 0 or 1, and y is its bit times the thickness. North and
                // south edges take u = x, v = y; west and east take u = z, v = y; down and up,
                // drawn for tall leaves, take u = x, v = z.
                double x = corner & 1, y = (corner >> 1 & 1) * thickness, z = corner >> 2 & 1;
                double u = face < 4 ? x : z, v = face < 2 ? z : y;
                double[] p = corners[corner];
                // Edge vertices are never marked as the lower half.
                sink.vertex(p[0], p[1], p[2], u, v, false, (float) (nx / length), (float) (ny / length), (float) (nz / length));
            }
        }
    }
}
