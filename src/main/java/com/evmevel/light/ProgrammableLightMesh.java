/*
 * Builds Light geometry as a flat array of vertex records, either from a ScreenHousingMesh box or
 * as a single artwork quad, and replays it into a Sink. localBounds turns ProgrammableLightShape
 * bounds back into the unrotated frame and scales them to 0..16 units for these builders.
 */
package com.evmevel.light;

import com.evmevel.render.ScreenHousingMesh;

/** Immutable Light geometry, stored as eight doubles per vertex: position, UV and normal. */
public final class ProgrammableLightMesh {
    private final double[] records;

    private ProgrammableLightMesh(double[] records) {
        this.records = records;
    }

    public static ProgrammableLightMesh housing(double[] bounds, int visible,
                                                int layout, double aspect) {
        // bounds holds min x, y, z then max x, y, z, and visible uses six face bits.
        if (bounds == null || bounds.length != 6 || (visible & ~0x3f) != 0)
            throw new IllegalArgumentException("Light mesh bounds/mask");
        // The face with mask value 4 is always cleared, so that face of the housing is never
        // emitted.
        ScreenHousingMesh mesh = ScreenHousingMesh.box(
                bounds[0], bounds[1], bounds[2],
                bounds[3], bounds[4], bounds[5])
                .textureLayout(layout, aspect).boxFaces(visible & ~4);
        // Each quad takes four vertices of eight doubles each.
        double[] records = new double[mesh.quads.length * 4 * 8];
        int at = 0;
        for (ScreenHousingMesh.Face face : mesh.quads) for (int i = 0; i < 4; i++) {
            // 4 - i & 3 reads vertices 0, 3, 2, 1, which reverses each quad's winding while
            // keeping vertex 0 first.
            ScreenHousingMesh.Vertex v = face.vertices[4 - i & 3];
            records[at++] = v.x;
            records[at++] = v.y;
            records[at++] = v.z;
            records[at++] = v.u;
            records[at++] = v.v;
            records[at++] = face.nx;
            records[at++] = face.ny;
            records[at++] = face.nz;
        }
        return new ProgrammableLightMesh(records);
    }

    /** One quad facing -Z with the given UV rectangle. */
    public static ProgrammableLightMesh face(double[] bounds, double left, double top,
                                             double right, double bottom) {
        if (bounds == null || bounds.length != 6 || !Double.isFinite(left)
                || !Double.isFinite(top) || !Double.isFinite(right)
                || !Double.isFinite(bottom) || left >= right || top >= bottom)
            throw new IllegalArgumentException("Light face UV");
        // Only the front plane at min z is used; max z is ignored.
        double x0 = bounds[0], y0 = bounds[1], z = bounds[2];
        double x1 = bounds[3], y1 = bounds[4];
        return new ProgrammableLightMesh(new double[] {
                x1, y1, z, right, top, 0, 0, -1,
                x1, y0, z, right, bottom, 0, 0, -1,
                x0, y0, z, left, bottom, 0, 0, -1,
                x0, y1, z, left, top, 0, 0, -1 });
    }

    public static double[] localBounds(int family, int facing, boolean upper, boolean small) {
        double[] b = ProgrammableLightShape.bounds(family, facing, upper, small);
        double[] c;
        switch (facing) {
            // Each case undoes the rotation that ProgrammableLightShape.bounds applies for that
            // facing. Example: type 1, facing 4, small gives shape bounds 0.9375, 0.25, 0.25, 1,
            // 0.75, 0.75. These map back to 0.25, 0.25, 0.9375, 0.75, 0.75, 1 and scale to 4, 4,
            // 15, 12, 12, 16.
            case 0: c = new double[] { b[0], 1 - b[5], b[1], b[3], 1 - b[2], b[4] }; break;
            case 1: c = new double[] { b[0], b[2], 1 - b[4], b[3], b[5], 1 - b[1] }; break;
            case 3: c = new double[] { 1 - b[3], b[1], 1 - b[5], 1 - b[0], b[4], 1 - b[2] }; break;
            case 4: c = new double[] { 1 - b[5], b[1], b[0], 1 - b[2], b[4], b[3] }; break;
            case 5: c = new double[] { b[2], b[1], 1 - b[3], b[5], b[4], 1 - b[0] }; break;
            default: c = b;
        }
        for (int i = 0; i < 6; i++) c[i] *= 16.0;
        return c;
    }

    public void emit(Sink sink) {
        // Normals are narrowed to float for the sink.
        for (int at = 0; at < records.length; at += 8) sink.vertex(
                records[at], records[at + 1], records[at + 2],
                records[at + 3], records[at + 4], (float) records[at + 5],
                (float) records[at + 6], (float) records[at + 7]);
    }

    public int vertices() { return records.length / 8; }
    /**
     * Counts 48 bytes plus eight per stored double.
     */
    public int retainedBytes() { return 48 + records.length * 8; }

    public interface Sink {
        void vertex(double x, double y, double z, double u, double v,
                    float nx, float ny, float nz);
    }
}
