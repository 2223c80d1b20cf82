/*
 * Outlines for hexagonal and square prisms in unit-square coordinates, with helpers that turn
 * points and edge normals onto a facing's axis.
 */
package com.evmevel.client;

import net.minecraft.util.EnumFacing;

final class AxialShellGeometry {
    /**
     * Half the hexagon's height: with side 0.5 centred at (0.5, 0.5), the vertices sit H above and
     * below the middle.
     */
    private static final double H = Math.sqrt(3.0) / 4.0;
    static final double[][] HEX = {{0.25, 0.5 - H}, {0.75, 0.5 - H}, {1.0, 0.5}, {0.75, 0.5 + H}, {0.25, 0.5 + H}, {0.0, 0.5}};
    static final double[][] BLOCK = {{0.0,0.0},{1.0,0.0},{1.0,1.0},{0.0,1.0}};

    static double[] orient(double[] p, EnumFacing f) {
        // Slot 1 is the along-axis coordinate: X moves it to slot 0, Z to slot 2, and Y keeps the
        // point as is.
        return f.func_176740_k() == EnumFacing.Axis.X ? new double[]{p[1], p[2], p[0]}
            : f.func_176740_k() == EnumFacing.Axis.Z ? new double[]{p[0], p[2], p[1]} : p;
    }

    static float[] normal(double[][] outline, int edge, EnumFacing f) {
        // The modulo wraps the last edge back to vertex 0.
        double[] a = outline[edge], b = outline[(edge + 1) % outline.length];
        double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
        // The in-plane perpendicular (dy, -dx) is normalised with a zero axial part, so HEX edge 0
        // gives (0, 0, -1) for Y.
        double[] n = orient(new double[]{(b[1] - a[1]) / length, 0.0, (a[0] - b[0]) / length}, f);
        return new float[]{(float) n[0], (float) n[1], (float) n[2]};
    }
}
