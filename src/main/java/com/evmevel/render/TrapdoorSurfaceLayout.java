/*
 * Keeps a copy of per-corner texture coordinates. For each face from first to end, emit computes a
 * normal from the moved corners, picks the face's two coordinates, optionally shifts them into the
 * first tile and mirrors the lower face, then sends the four vertices to the Sink. The corners
 * passed to emit use TrapdoorGeometry's corner bits.
 */
package com.evmevel.render;

/**
 * The artwork faces of a trapdoor leaf: faces first (inclusive) to end (exclusive) of
 * TrapdoorGeometry.FACES, textured from per-corner coordinates. Top and bottom faces take u and v
 * from coordinates 0 and 2, north and south from 0 and 1, west and east from 2 and 1. The lower
 * face of each pair (down, north, west) is reported as the lower half.
 */
public final class TrapdoorSurfaceLayout {
    public interface Sink {
        void vertex(double x, double y, double z, double u, double v, boolean half, float nx, float ny, float nz);
    }

    private final double[][] uv;
    private final int first, end;
    private final boolean repeat, doorArtwork, customDoor;

    private TrapdoorSurfaceLayout(double[][] uv, int first, int end, boolean repeat, boolean doorArtwork, boolean customDoor) {
        this.uv = uv;
        this.first = first;
        this.end = end;
        this.repeat = repeat;
        this.doorArtwork = doorArtwork;
        this.customDoor = customDoor;
    }

    /**
     * Copies the per-corner coordinates. repeat wraps u and v into 0..1 per leaf, a door artwork
     * on a repeated leaf mirrors u on the lower face, and a custom door keeps coordinates as given.
     */
    public static TrapdoorSurfaceLayout build(double[][] uv, int first, int end, boolean repeat, boolean doorArtwork,
            boolean customDoor) {
        // Requires eight corner rows and 0 <= first < end <= 6.
        if (uv == null || uv.length != 8 || first < 0 || end > 6 || first >= end) {
            throw new IllegalArgumentException("Trapdoor surface layout");
        }
        double[][] copy = new double[8][];
        // Each row is cloned, so later writes to the caller's arrays do not reach the layout.
        for (int i = 0; i < 8; i++) copy[i] = uv[i].clone();
        return new TrapdoorSurfaceLayout(copy, first, end, repeat, doorArtwork, customDoor);
    }

    public long retainedBytes() {
        // A fixed figure, 48 + 8 * 40 = 368, that counts each row as 16 plus three doubles and
        // does not look at the fields.
        return 48L + 8 * (16 + 3 * 8);
    }

    public void emit(double[][] corners, Sink sink) {
        for (int face = first; face < end; face++) {
            int[] order = TrapdoorGeometry.FACES[face];
            double[] a = corners[order[0]], b = corners[order[1]], c = corners[order[2]];
            double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length == 0) length = 1;
            // Even faces (down, north, west) are the lower face of their pair.
            boolean lower = (face & 1) == 0;
            double uBase = Double.POSITIVE_INFINITY, vBase = Double.POSITIVE_INFINITY;
            for (int corner : order) {
                double[] t = uv[corner];
                // The smallest u and v over the face's four corners decide which tile the face
                // sits in.
                uBase = Math.min(uBase, face < 4 ? t[0] : t[2]);
                vBase = Math.min(vBase, face < 2 ? t[2] : t[1]);
            }
            for (int corner : order) {
                double[] p = corners[corner], t = uv[corner];
                double u = face < 4 ? t[0] : t[2], v = face < 2 ? t[2] : t[1];
                if (repeat && !customDoor) {
                    // Subtracting the floor of the minimum moves the face into the first tile and
                    // keeps its extent, so u 3.0..4.0 becomes 0..1 and u 2.5..3.5 becomes
                    // 0.5..1.5.
                    u = u - Math.floor(uBase);
                    v = v - Math.floor(vBase);
                }
                // This applies after the shift and also when customDoor is set, turning u 0..1
                // into 1..0 on the lower face.
                if (repeat && doorArtwork && lower) u = 1.0 - u;
                sink.vertex(p[0], p[1], p[2], u, v, lower, (float) (nx / length), (float) (ny / length), (float) (nz / length));
            }
        }
    }
}
