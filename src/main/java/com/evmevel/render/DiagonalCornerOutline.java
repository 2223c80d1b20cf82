/*
 * Builds the outline as an ordered list of (x, z) points. It runs along z = flat0 from left to
 * right, detouring through a notch 4 wide for the front arm, then back along z = flat1 from right
 * to left, detouring for the back arm.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-plane outline (x, z) of a panel band at one height: the band from left to right between
 * z = flat0 and z = flat1, with a notch out to z = 0 for a front arm at armL and out to z = 16 for
 * a back arm at armR (NaN when absent). The same arms always give the same number of points.
 */
public final class DiagonalCornerOutline {
    private DiagonalCornerOutline() {
    }

    public static double[][] polygon(double left, double right, double flat0, double flat1, double armL, double armR) {
        List<double[]> points = new ArrayList<>();
        points.add(new double[] {left, flat0});
        if (!Double.isNaN(armL)) {
            // With armL 6 and flat0 2, the notch adds (6, 2), (6, 0), (10, 0) and (10, 2).
            points.add(new double[] {armL, flat0});
            points.add(new double[] {armL, 0});
            points.add(new double[] {armL + 4, 0});
            points.add(new double[] {armL + 4, flat0});
        }
        points.add(new double[] {right, flat0});
        points.add(new double[] {right, flat1});
        if (!Double.isNaN(armR)) {
            // The back notch is walked from armR + 4 down to armR, because this edge runs right to
            // left.
            points.add(new double[] {armR + 4, flat1});
            points.add(new double[] {armR + 4, 16});
            points.add(new double[] {armR, 16});
            points.add(new double[] {armR, flat1});
        }
        points.add(new double[] {left, flat1});
        return points.toArray(new double[0][]);
    }
}
