/*
 * Finds which edge of a 16-pixel face a frame quad lies along, and rewrites its texture
 * coordinates to run along and across that edge. Vertices hold their position at indices 0 and 1
 * and their texture coordinates at 3 and 4. edge picks the side, and map overwrites indices 3 and
 * 4 in place.
 */
package com.evmevel.render;

/// Finds the frame edge a quad lies on and maps its texture coordinates along that edge.
public final class FrameEdgeMapping
{
    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    private FrameEdgeMapping() { }

    public static int edge(double[]... vertices)
    {
        double minU = Double.POSITIVE_INFINITY;
        double maxU = -minU;
        double minV = minU;
        double maxV = -minU;
        double centerU = 0.0;
        double centerV = 0.0;

        for (double[] vertex : vertices)
        {
            minU = Math.min(minU, vertex[0]);
            maxU = Math.max(maxU, vertex[0]);
            minV = Math.min(minV, vertex[1]);
            maxV = Math.max(maxV, vertex[1]);
            centerU += vertex[0];
            centerV += vertex[1];
        }

        // A quad at least as wide as it is tall is top or bottom, chosen by whether its mean v is
        // at least 8. Otherwise a mean u of at least 8 means right.
        boolean horizontal = maxU - minU >= maxV - minV;
        return horizontal ? (centerV / vertices.length >= 8.0 ? TOP : BOTTOM)
                : (centerU / vertices.length >= 8.0 ? RIGHT : LEFT);
    }

    public static void map(int edge, double[]... vertices)
    {
        boolean horizontal = edge == TOP || edge == BOTTOM;
        int along = horizontal ? 0 : 1;
        double meanAlong = 0.0;
        double quadU = 0.0;
        double quadV = 0.0;

        for (double[] vertex : vertices)
        {
            meanAlong += vertex[along];
            quadU += vertex[3];
            quadV += vertex[4];
        }

        meanAlong /= vertices.length;
        quadU /= vertices.length;
        quadV /= vertices.length;

        double correlationU = 0.0;
        double correlationV = 0.0;
        double varianceU = 0.0;
        double varianceV = 0.0;

        for (double[] vertex : vertices)
        {
            double s = vertex[along] - meanAlong;
            double u = vertex[3] - quadU;
            double v = vertex[4] - quadV;
            correlationU += s * u;
            correlationV += s * v;
            varianceU += u * u;
            varianceV += v * v;
        }

        // The texture axis that follows the edge less closely becomes the across axis.
        double scoreU = varianceU > 0.0 ? correlationU * correlationU / varianceU : 0.0;
        // Each score is the squared covariance with the edge position divided by that axis's
        // variance; a constant axis scores 0.
        double scoreV = varianceV > 0.0 ? correlationV * correlationV / varianceV : 0.0;
        int across = scoreU >= scoreV ? 4 : 3;
        double min = Double.POSITIVE_INFINITY;
        double max = -min;

        for (double[] vertex : vertices)
        {
            double value = vertex[across];
            min = Math.min(min, value);
            max = Math.max(max, value);
        }

        // Min, max and value are all read before any write, so an across axis of 3 is still
        // intact. Along becomes the position itself (16 - y on side edges), and across spans 0 to
        // 16. For texture v from 0.5 to 0.75, a value of 0.625 maps to 8.
        for (double[] vertex : vertices)
        {
            double value = vertex[across];
            vertex[3] = horizontal ? vertex[0] : 16.0 - vertex[1];
            vertex[4] = max > min ? (value - min) * 16.0 / (max - min) : 0.0;
        }
    }
}
