/*
 * Remaps a panel's packed quads from sprite UVs to per-block pixel UVs. Each quad's u and v are
 * rescaled to the panel's 0..1 range and optionally mirrored or flipped. Quads that then fall
 * outside 0..1 go to the atlas sink with their original data. The rest are placed on the block
 * grid by PanelTextureMapping, either stretched into one cell or tiled, then clipped to each
 * integer cell they cover and emitted to the pixel sink.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

/** Converts solved pixel quads to block UVs while preserving crop and slope. */
public final class PanelTextureMesh
{
    public interface Sink<C, M>
    {
        void pixel(C context, M material, double x, double y, double z, double u, double v, float nx, float ny, float nz);

        void atlas(C context, M material, double x, double y, double z, double sprite1u, double sprite1v, float nx, float ny, float nz);
    }

    /**
     * Emits one panel's quads. Quads whose UVs fall outside the selected
     * range are passed to the atlas sink unchanged; the others are remapped
     * and clipped to every block they touch.
     */
    public static <C, M> void map(Sink<C, M> sink, C context, M sprite, float[] vertices, float uMin, float uMax, float vTop, float vBottom, double u1v1,
        int col, int row, int width, int height, boolean mirrorX, boolean flipV, boolean unsplitFront, double insetX, double insetY, int layoutMode)
    {
        for (int q = 0; q < vertices.length; q += 32)
        {
            List<double[]> src = new ArrayList<>();
            // Stays true only while every corner's rescaled UV lies within 0..1, with a tolerance
            // of 1e-4. One corner outside sends the whole quad to atlas.
            boolean placeholder = true;
            double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY, minV = minU, maxV = maxU;
            double lenU = 1, lenV = 1;

            for (int i = 0; i < 4; ++i)
            {
                double[] v = new double[8];
                for (int j = 0; j < 8; ++j) v[j] = vertices[q + i * 8 + j];
                // Unless unsplitFront is set, uMin..uMax and vTop..vBottom map to 0..1; for
                // example, u 0.3 in a 0.2..0.4 range becomes 0.5.
                v[3] = unsplitFront ? v[3] : (v[3] - uMin) / (uMax - uMin);
                v[4] = unsplitFront ? v[4] : (v[4] - vTop) / (vBottom - vTop);
                if (mirrorX) v[3] = 1 - v[3];
                if (flipV) v[4] = 1 - v[4];
                placeholder &= v[3] >= -1.0E-4 && v[3] <= 1.0001 && v[4] >= -1.0E-4 && v[4] <= 1.0001;
                minU = Math.min(minU, v[3]); maxU = Math.max(maxU, v[3]);
                minV = Math.min(minV, v[4]); maxV = Math.max(maxV, v[4]);
                src.add(v);
            }

            if (!placeholder)
            {
                for (int i = 0; i < 4; ++i)
                {
                    int o = q + i * 8;
                    sink.atlas(context, sprite, vertices[o], vertices[o + 1], vertices[o + 2], vertices[o + 3], vertices[o + 4], vertices[o + 5], vertices[o + 6], vertices[o + 7]);
                }
                continue;
            }

            // Block length per unit of u comes from any corner pair differing only in u: pixel
            // distance divided by 16 and by du, and likewise for v. Corners 16 pixels apart with
            // du 0.5 give lenU 2. Later pairs overwrite earlier ones, and without such a pair the
            // value stays 1.
            for (double[] a : src) for (double[] b : src)
            {
                double du = Math.abs(a[3] - b[3]), dv = Math.abs(a[4] - b[4]), len = Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2])) / 16;
                if (du > 1.0E-6 && dv < 1.0E-6) lenU = len / du;
                if (dv > 1.0E-6 && du < 1.0E-6) lenV = len / dv;
            }

            boolean stretch = TextureLayoutMode.fit(layoutMode, (width - 2 * insetX) * lenU, (height - 2 * insetY) * lenV, u1v1);
            minU = minV = Double.POSITIVE_INFINITY; maxU = maxV = Double.NEGATIVE_INFINITY;
            for (double[] v : src)
            {
                v[3] = PanelTextureMapping.u(stretch, v[3], col, width, insetX, lenU, u1v1);
                v[4] = PanelTextureMapping.v(stretch, v[4], row, height, insetY, lenV, u1v1);
                // Stretched UVs are clamped so the quad stays inside the single cell used below.
                if (stretch) { v[3] = Math.max(0, Math.min(1, v[3])); v[4] = Math.max(0, Math.min(1, v[4])); }
                minU = Math.min(minU, v[3]); maxU = Math.max(maxU, v[3]); minV = Math.min(minV, v[4]); maxV = Math.max(maxV, v[4]);
            }

            // Stretched quads use cell 0 only. Tiled ones cover cells floor(min) through ceil(max)
            // - 1, where the 1e-8 stops a maximum lying exactly on an integer from adding an empty
            // cell; u from 0.3 to 2.0 gives cells 0 and 1.
            for (int bu = stretch ? 0 : (int) Math.floor(minU), eu = stretch ? 0 : (int) Math.ceil(maxU - 1.0E-8) - 1; bu <= eu; ++bu)
                for (int bv = stretch ? 0 : (int) Math.floor(minV), ev = stretch ? 0 : (int) Math.ceil(maxV - 1.0E-8) - 1; bv <= ev; ++bv)
                {
                    // Four plane clips keep only the part of the quad inside the current cell.
                    List<double[]> poly = PanelTextureMapping.clip(src, 3, bu, true);
                    poly = PanelTextureMapping.clip(poly, 3, bu + 1, false);
                    poly = PanelTextureMapping.clip(poly, 4, bv, true);
                    poly = PanelTextureMapping.clip(poly, 4, bv + 1, false);

                    // Fans the clipped polygon into quads whose last corner repeats, one per
                    // triangle, so a polygon with fewer than three corners emits nothing. UVs
                    // become relative to the cell and scaled to 0..16.
                    for (int c = 1; c + 1 < poly.size(); ++c) for (double[] v : new double[][] {poly.get(0), poly.get(c), poly.get(c + 1), poly.get(c + 1)})
                        sink.pixel(context, sprite, v[0], v[1], v[2], Math.max(0, Math.min(1, v[3] - bu)) * 16, Math.max(0, Math.min(1, v[4] - bv)) * 16, (float) v[5], (float) v[6], (float) v[7]);
                }
        }
    }

    private PanelTextureMesh() { }
}
