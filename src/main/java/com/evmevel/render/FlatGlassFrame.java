/*
 * Builds the frame around a 16×16-pixel pane as quads passed to a caller's Sink. emit turns flag
 * bits into edge bars and corner pieces, which box builds as slabs between depths 6 and 10. For
 * special mirrored frames, emit also adds flat frame-image faces through face, with cell edges
 * taken from cut. Nothing is kept between calls.
 */
package com.evmevel.render;

/// Emits the frame geometry around a flat glass pane.
public final class FlatGlassFrame
{
    private FlatGlassFrame() { }

    public interface Sink<C, M>
    {
        /**
         * Each vertex is {x, y, depth, texture u, texture v} in pixels. shaded is true for bar
         * faces and false for image faces, and flipV is set on the opposite-facing quad of each
         * pair.
         */
        void quad(C context, M material, boolean shaded, boolean flipV, double[] s0, double[] s1,
                double[] s2, double[] s3);
    }

    /// Emits frame bars, corner pieces and, when selected with a border, the inset frame image.
    public static <C, M> void emit(Sink<C, M> sink, C context, int flags, boolean special,
            boolean mirror, double[] weights, double aspect, M wood, M inside, M beam, M frameArt)
    {
        // Bits 1, 2, 8 and 4 enable the left, right, top and bottom bars. They are 1 pixel wide on
        // a plain frame and weight × 16 on a special one, so a weight of 0.25 gives 4 pixels.
        double baseA = (flags & 1) != 0 ? (special ? weights[0] * 16.0 : 1.0) : 0.0;
        double baseB = (flags & 2) != 0 ? (special ? weights[1] * 16.0 : 1.0) : 0.0;
        double top = (flags & 8) != 0 ? (special ? weights[2] * 16.0 : 1.0) : 0.0;
        double bottom = (flags & 4) != 0 ? (special ? weights[3] * 16.0 : 1.0) : 0.0;

        // Keeps the bar fronts 0.016 behind the image faces that are emitted at depths 6 and 10.
        double inset = special && mirror ? 0.016 : 0.0;

        // Four edge bars.
        if (baseA > 0.0)
        {
            box(sink, context, wood, inside, beam, inset, 0.0, 0.0, baseA, 16.0);
        }
        if (baseB > 0.0)
        {
            box(sink, context, wood, inside, beam, inset, 16.0 - baseB, 0.0, 16.0, 16.0);
        }
        if (bottom > 0.0)
        {
            // Top and bottom bars run only between the side bars, so with bits 1 and 4 set the
            // bottom bar covers x 1 to 16.
            box(sink, context, wood, inside, beam, inset, baseA, 0.0, 16.0 - baseB, bottom);
        }
        if (top > 0.0)
        {
            box(sink, context, wood, inside, beam, inset, baseA, 16.0 - top, 16.0 - baseB, 16.0);
        }

        for (int corner = 0; corner < 4; ++corner)
        {
            // Bits 16 to 128 enable the corners. Bit 0 of the corner index means right and bit 1
            // means upper, so corner 3 is top right.
            if ((flags & (16 << corner)) == 0)
            {
                continue;
            }

            boolean right = (corner & 1) != 0;
            boolean upper = (corner & 2) != 0;
            double width = special ? weights[right ? 1 : 0] * 16.0 : 1.0;
            double height = special ? weights[upper ? 2 : 3] * 16.0 : 1.0;

            // Corner pieces.
            box(sink, context, wood, inside, beam, inset, right ? 16.0 - width : 0.0,
                    upper ? 16.0 - height : 0.0, right ? 16.0 : width, upper ? 16.0 : height);
        }

        if (!special || !mirror)
        {
            return;
        }

        // A disabled bar contributes 0 here, which collapses its row or column so the size check
        // below skips those cells.
        double fixedA = (flags & 1) != 0 ? weights[0] : 0.0;
        double fixedB = (flags & 2) != 0 ? weights[1] : 0.0;
        double fixedC = (flags & 8) != 0 ? weights[2] : 0.0;
        double fixedD = (flags & 4) != 0 ? weights[3] : 0.0;

        // The frame image is laid out as a 3×3 grid without its centre cell.
        for (int row = 0; row < 3; ++row)
        {
            for (int column = 0; column < 3; ++column)
            {
                if (row == 1 && column == 1)
                {
                    continue;
                }

                double x0 = cut(column, fixedA, fixedB) * 16.0;
                double x1 = cut(column + 1, fixedA, fixedB) * 16.0;
                // Rows count from the top, so y is flipped.
                double y0 = (1.0 - cut(row + 1, fixedC, fixedD)) * 16.0;
                double y1 = (1.0 - cut(row, fixedC, fixedD)) * 16.0;

                if (x1 <= x0 || y1 <= y0)
                {
                    continue;
                }

                // Cells are placed by the enabled bars but textured by all four weights, with
                // texture v divided by aspect.
                face(sink, context, frameArt, x0, y0, x1, y1,
                        cut(column, weights[0], weights[1]) * 16.0,
                        cut(row, weights[2], weights[3]) * 16.0 / aspect,
                        cut(column + 1, weights[0], weights[1]) * 16.0,
                        cut(row + 1, weights[2], weights[3]) * 16.0 / aspect);
            }
        }

        // Corner image faces use the raw weights for every enabled corner, whatever the bar bits
        // are.
        for (int corner = 0; corner < 4; ++corner)
        {
            if ((flags & (16 << corner)) == 0)
            {
                continue;
            }

            boolean right = (corner & 1) != 0;
            boolean upper = (corner & 2) != 0;
            double fixedWidth = weights[right ? 1 : 0];
            double fixedHeight = weights[upper ? 2 : 3];
            face(sink, context, frameArt,
                    right ? 16.0 - fixedWidth * 16.0 : 0.0,
                    upper ? 16.0 - fixedHeight * 16.0 : 0.0,
                    right ? 16.0 : fixedWidth * 16.0,
                    upper ? 16.0 : fixedHeight * 16.0,
                    right ? (1.0 - fixedWidth) * 16.0 : 0.0,
                    upper ? 0.0 : (1.0 - fixedHeight) * 16.0 / aspect,
                    right ? 16.0 : fixedWidth * 16.0,
                    upper ? fixedHeight * 16.0 / aspect : 16.0 / aspect);
        }
    }

    private static double cut(int index, double a, double b)
    {
        // Boundaries 0 to 3 of the grid. With a = 0.25 and b = 0.125 they are 0, 0.25, 0.875 and
        // 1, which is 0, 4, 14 and 16 pixels.
        return index == 0 ? 0.0 : index == 1 ? a : index == 2 ? 1.0 - b : 1.0;
    }

    /**
     * Emits the rectangle at depths 6 and 10, with the second one flipped. The vertex at v0 takes
     * tv1, so texture v runs against geometry y.
     */
    private static <C, M> void face(Sink<C, M> sink, C context, M material, double u0, double v0,
            double u1, double v1, double tu0, double tv0, double tu1, double tv1)
    {
        for (int side = 0; side < 2; ++side)
        {
            double depth = side == 0 ? 6.0 : 10.0;
            sink.quad(context, material, false, side != 0,
                    new double[] { u0, v0, depth, tu0, tv1 },
                    new double[] { u0, v1, depth, tu0, tv0 },
                    new double[] { u1, v1, depth, tu1, tv0 },
                    new double[] { u1, v0, depth, tu1, tv1 });
        }
    }

    /**
     * Emits a bar between depths 6 and 10. The front and back faces, skipped when front is null,
     * map texture to x and 16 - y, and the four sides are 4 texture pixels deep. emit passes wood,
     * inside and beam as front, side and end.
     */
    private static <C, M> void box(Sink<C, M> sink, C context, M front, M side, M end, double inset,
            double u0, double v0, double u1, double v1)
    {
        double t0 = u0;
        double t1 = u1;
        double s0 = 16.0 - v1;
        double s1 = 16.0 - v0;

        // Front and back faces, pulled inwards by the inset.
        if (front != null)
        {
            sink.quad(context, front, true, false, new double[] { u0, v0, 6.0 + inset, t0, s1 },
                    new double[] { u0, v1, 6.0 + inset, t0, s0 },
                    new double[] { u1, v1, 6.0 + inset, t1, s0 },
                    new double[] { u1, v0, 6.0 + inset, t1, s1 });
            sink.quad(context, front, true, true, new double[] { u0, v0, 10.0 - inset, t0, s1 },
                    new double[] { u0, v1, 10.0 - inset, t0, s0 },
                    new double[] { u1, v1, 10.0 - inset, t1, s0 },
                    new double[] { u1, v0, 10.0 - inset, t1, s1 });
        }

        // Side faces use the outer material where they lie on the block border.
        sink.quad(context, v0 == 0.0 ? end : side, true, false, new double[] { u0, v0, 6.0, u0, 0.0 },
                new double[] { u1, v0, 6.0, u1, 0.0 }, new double[] { u1, v0, 10.0, u1, 4.0 },
                new double[] { u0, v0, 10.0, u0, 4.0 });
        sink.quad(context, v1 == 16.0 ? end : side, true, true, new double[] { u0, v1, 6.0, u0, 0.0 },
                new double[] { u1, v1, 6.0, u1, 0.0 }, new double[] { u1, v1, 10.0, u1, 4.0 },
                new double[] { u0, v1, 10.0, u0, 4.0 });
        sink.quad(context, u0 == 0.0 ? end : side, true, true,
                new double[] { u0, v0, 6.0, 0.0, 16.0 - v0 },
                new double[] { u0, v1, 6.0, 0.0, 16.0 - v1 },
                new double[] { u0, v1, 10.0, 4.0, 16.0 - v1 },
                new double[] { u0, v0, 10.0, 4.0, 16.0 - v0 });
        sink.quad(context, u1 == 16.0 ? end : side, true, false,
                new double[] { u1, v0, 6.0, 0.0, 16.0 - v0 },
                new double[] { u1, v1, 6.0, 0.0, 16.0 - v1 },
                new double[] { u1, v1, 10.0, 4.0, 16.0 - v1 },
                new double[] { u1, v0, 10.0, 4.0, 16.0 - v0 });
    }
}
