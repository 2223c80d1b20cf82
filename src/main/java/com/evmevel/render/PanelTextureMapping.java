/*
 * Turns a face's local 0..1 UVs into positions on a grid of whole blocks and cuts polygons down to
 * one block cell. u and v either stretch the face across the grid minus its insets or pass the
 * block distance to TextureLayoutMode for tiling. clip trims a polygon at one axis-aligned plane.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

/** Maps cropped panel faces to whole blocks and clips the face to each block. */
public final class PanelTextureMapping
{
    /**
     * Example: col 1, u 0.5, inset 0.25 and span 2.5 give (1.5 - 0.25) / 2.5 = 0.5. Results are
     * clamped to 0..1.
     */
    public static double stretch(double u, int col, double inset, double span)
    {
        return Math.max(0, Math.min(1, (col + u - inset) / span));
    }

    public static double u(boolean stretch, double value, int col, int width, double insetX, double lengthX, double aspectU)
    {
        return stretch ? stretch(value, col, insetX, width - 2 * insetX) : TextureLayoutMode.tileU((col + value) * lengthX, aspectU);
    }

    /**
     * Rows count from the top, so with height 3 row 0 uses grid row 2.
     */
    public static double v(boolean stretch, double value, int row, int height, double insetY, double lengthY, double aspectV)
    {
        return stretch ? stretch(value, height - 1 - row, insetY, height - 2 * insetY) : TextureLayoutMode.tileV((height - 1 - row + value) * lengthY, aspectV);
    }

    /**
     * Keeps the side at or above value when greater is set, else at or below it. Crossing points
     * interpolate every component, UVs and normals included. A crossing needs differing axis
     * values, so the division never divides by zero.
     */
    public static List<double[]> clip(List<double[]> poly, int axis, double value, boolean greater)
    {
        List<double[]> out = new ArrayList<>();

        for (int i = 0; i < poly.size(); ++i)
        {
            double[] a = poly.get((i + poly.size() - 1) % poly.size()), b = poly.get(i);
            boolean inA = greater ? a[axis] >= value : a[axis] <= value;
            boolean inB = greater ? b[axis] >= value : b[axis] <= value;

            if (inA != inB)
            {
                double m = (value - a[axis]) / (b[axis] - a[axis]);
                double[] c = new double[a.length];

                for (int j = 0; j < c.length; ++j) c[j] = a[j] + m * (b[j] - a[j]);
                c[axis] = value;
                out.add(c);
            }

            if (inB) out.add(b);
        }

        return out;
    }

    private PanelTextureMapping() { }
}
