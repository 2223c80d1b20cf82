package com.evmevel.render;

/// Face generation for built-in flat glass and material-driven custom panes.
public final class FlatGlassSurface
{
    private FlatGlassSurface() { }

    /// Emits one face of the built-in glass plane, front or back.
    public static <C, M> void builtin(PanelTextureMesh.Sink<C, M> sink, C context, M material,
            boolean mirror)
    {
        for (int raw = 0; raw < 4; ++raw)
        {
            // Corners run (0,0), (1,0), (1,1), (0,1). The unmirrored face walks 0, 3, 2, 1,
            // reversing the winding so it faces the other way.
            int order = mirror ? raw : 4 - raw & 3;
            double u = order == 1 || order == 2 ? 1.0 : 0.0;
            double v = order < 2 ? 0.0 : 1.0;
            // The front sits at 0.4375 with normal -Z, and the mirrored back sits at 0.5625 with
            // normal +Z.
            sink.pixel(context, material, u, v, mirror ? 0.5625 : 0.4375, u * 16.0,
                    (1.0 - v) * 16.0, 0.0F, 0.0F,
                    mirror ? 1.0F : -1.0F);
        }
    }

    /// Returns the front and back quads of a material plane, eight floats per vertex.
    public static float[] materialPlane()
    {
        // Two faces × four vertices × eight floats gives 64 values, each vertex stored as x, y, z,
        // u, v, nx, ny, nz.
        float[] vertices = new float[4 * 2 * 8];
        int offset = 0;

        for (boolean front : new boolean[] { true, false })
        {
            // These depths are 7.0016 and 8.9984 pixels, just inside 7 and 9.
            double z = (front ? 0.4376 : 0.5624) * 16.0;

            for (int raw = 0; raw < 4; ++raw)
            {
                int order = front ? 4 - raw & 3 : raw;
                int u = order == 1 || order == 2 ? 1 : 0;
                int v = order < 2 ? 0 : 1;
                vertices[offset++] = (float) (u * 16.0);
                vertices[offset++] = (float) (v * 16.0);
                vertices[offset++] = (float) z;
                vertices[offset++] = (float) u;
                vertices[offset++] = (float) (1 - v);
                vertices[offset++] = 0.0F;
                vertices[offset++] = 0.0F;
                vertices[offset++] = front ? -1.0F : 1.0F;
            }
        }
        return vertices;
    }
}
