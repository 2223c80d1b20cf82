/*
 * Turns screen geometry into calls on a host-supplied Sink, one vertex at a time with texture
 * coordinates and normal. housing walks stored housing faces, surface sends one display quad with
 * a texture window, and frameRegion sends one nine-slice cell of a frame pushed slightly off its
 * quad along the normal. All three share the ceiling rule: y becomes 32 - y, the normal's y is
 * negated, and the winding differs from the floor one so faces stay front-facing.
 */
package com.evmevel.render;

/** Feeds screen housing faces and frame borders to a host's vertex sink. */
public final class ScreenMeshEmission {
    /** Lifts frame borders off the display they surround. */
    private static final double FRAME_LIFT = 0.06;

    private ScreenMeshEmission() {
    }

    /**
     * Takes one vertex per call: position in sixteenths of a block, texture u and v, then the face
     * normal; callers send a face's vertices back to back, four for every display quad.
     */
    public interface Sink {
        void vertex(double x, double y, double z, double u, double v, float nx, float ny, float nz);
    }

    /**
     * Emits faces front-facing (the stored clockwise order reversed, first vertex kept). A ceiling
     * body is mirrored about y = 16, which flips the normal's y and, with it, the winding back.
     */
    public static void housing(ScreenHousingMesh.Face[] faces, boolean ceiling, Sink sink) {
        for (ScreenHousingMesh.Face face : faces) {
            int n = face.vertices.length;
            for (int j = 0; j < n; j++) {
                // (n - j) % n visits 0, n-1, ..., 1, so a quad goes out as 0, 3, 2, 1 with the
                // first vertex still first; a ceiling face keeps the stored order because
                // mirroring y already reverses the winding.
                ScreenHousingMesh.Vertex p = face.vertices[ceiling ? j : (n - j) % n];
                // 32 - y mirrors about y = 16, so y 4 becomes 28.
                sink.vertex(p.x, ceiling ? 32.0 - p.y : p.y, p.z, p.u, p.v, (float) face.nx,
                        (float) (ceiling ? -face.ny : face.ny), (float) face.nz);
            }
        }
    }

    /**
     * A display quad with texture coordinates left..right and top..bottom (fractions), front-facing
     * in top-left, top-right, bottom-right, bottom-left order; a ceiling display is mirrored about
     * y = 16 and wound the other way.
     */
    public static void surface(ScreenSurface.Quad quad, double left, double right, double top, double bottom,
            boolean ceiling, Sink sink) {
        double[][] uv = {{left, top}, {right, top}, {right, bottom}, {left, bottom}};
        for (int j = 0; j < 4; j++) {
            // (4 - j) & 3 gives 0, 3, 2, 1 on the ceiling; uv is indexed by i as well, so each
            // corner keeps its own texture coordinates whatever the emission order.
            int i = ceiling ? (4 - j) & 3 : j;
            ScreenSurface.Vertex p = quad.vertices[i];
            sink.vertex(p.x, ceiling ? 32.0 - p.y : p.y, p.z, uv[i][0], uv[i][1], (float) quad.nx,
                    (float) (ceiling ? -quad.ny : quad.ny), (float) quad.nz);
        }
    }

    /**
     * One cell of a nine-slice frame on a display quad: left/top/right/bottom are fractions of the
     * quad, u0..v1 fractions of the frame texture, whose v is divided by the frame aspect. Displays
     * that are not inputs mirror the texture horizontally.
     */
    public static void frameRegion(ScreenSurface.Quad quad, boolean input, boolean ceiling, double aspect,
            double left, double top, double right, double bottom, double u0, double v0, double u1, double v1, Sink sink) {
        for (int j = 0; j < 4; j++) {
            int i = ceiling ? (4 - j) & 3 : j;
            boolean rightVertex = i == 1 || i == 2;
            double x = rightVertex ? right : left, y = i < 2 ? top : bottom;
            // x is interpolated only along the top edge, and y and z only along the left edge,
            // then every point is pushed FRAME_LIFT along the normal; left 0.25 on a quad from x 0
            // to 16 puts the left vertices at x 4.
            double px = quad.topLeft.x + (quad.topRight.x - quad.topLeft.x) * x + quad.nx * FRAME_LIFT;
            double py = quad.topLeft.y + (quad.bottomLeft.y - quad.topLeft.y) * y + quad.ny * FRAME_LIFT;
            double pz = quad.topLeft.z + (quad.bottomLeft.z - quad.topLeft.z) * y + quad.nz * FRAME_LIFT;
            double u = rightVertex ? u1 : u0, v = i < 2 ? v0 : v1;
            if (!input) u = 1.0 - u;
            // Texture fractions are scaled to 0..16, and an aspect of zero or below is treated as
            // 1 so v is never divided by zero.
            sink.vertex(px, ceiling ? 32.0 - py : py, pz, u * 16.0, v * 16.0 / (aspect > 0 ? aspect : 1.0),
                    (float) quad.nx, (float) (ceiling ? -quad.ny : quad.ny), (float) quad.nz);
        }
    }
}
