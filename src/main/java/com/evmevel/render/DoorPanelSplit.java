/*
 * Cuts a door face into panels bounded by lines, so each panel can be clipped out of the door
 * polygon and slid away as the door opens. Each panel holds half-planes a·x + b·y + c ≥ 0. clip
 * trims a polygon to one panel, travel scales progress into a distance, and shiftX and shiftY give
 * each panel's direction. cap builds the wall along a cut edge that lies on one of a panel's
 * planes.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

public enum DoorPanelSplit
{
    /**
     * Triangles around the diagonals y = x and x + y = 2, which cross at (1, 1): panels 0 to 3 are
     * the left, right, top and bottom triangles.
     */
    DIAGONAL(new double[][][] {
            {{ -1.0, 1.0, 0.0 }, { -1.0, -1.0, 2.0 }},
            {{ 1.0, -1.0, 0.0 }, { 1.0, 1.0, -2.0 }},
            {{ -1.0, 1.0, 0.0 }, { 1.0, 1.0, -2.0 }},
            {{ 1.0, -1.0, 0.0 }, { -1.0, -1.0, 2.0 }},
    }),
    VERTICAL(new double[][][] {
            {{ 0.0, -1.0, 1.0 }},
            {{ 0.0, 1.0, -1.0 }},
    }),
    IRIS(new double[0][][]);

    private final double[][][] planes;

    DoorPanelSplit(double[][][] planes)
    {
        this.planes = planes;
    }

    /// Returns the split for a door direction code, or {@code null} when the direction has none.
    public static DoorPanelSplit forDirection(int direction)
    {
        return direction == 4 ? VERTICAL
                : direction == 3 ? DIAGONAL
                : direction == 5
                || direction == 6 ? IRIS : null;
    }

    public int panelCount()
    {
        return this.planes.length;
    }

    public int planeCount(int panel)
    {
        return this.planes[panel].length;
    }

    /**
     * Unpaired doors stop one scaled pixel short, so progress 1 at scale 1 gives 15/16.
     */
    public static double travel(double progress, boolean paired, double scale)
    {
        return progress * (paired ? 1.0 : 1.0 - 1.0 / (16.0 * scale));
    }

    public double shiftX(int panel, double travel)
    {
        if (this == IRIS)
        {
            return 0.0;
        }

        return this == DIAGONAL ? (panel == 0 ? -travel : panel == 1 ? travel : 0.0) : 0.0;
    }

    public double shiftY(int panel, double travel)
    {
        if (this == IRIS)
        {
            return 0.0;
        }

        return this == VERTICAL ? (panel == 0 ? -travel : travel)
                : panel == 2 ? travel : panel == 3 ? -travel : 0.0;
    }

    public double distance(int panel, int plane, double x, double y)
    {
        double[] coefficients = this.planes[panel][plane];
        return coefficients[0] * x + coefficients[1] * y + coefficients[2];
    }

    /**
     * Clips against each plane of the panel in turn, keeping vertices whose distance is at least
     * 0. hand shifts x for the plane test only, so stored vertices keep their own coordinates.
     */
    public List<float[]> clip(List<float[]> polygon, int hand, int panel)
    {
        List<float[]> result = polygon;

        for (int plane = 0; plane < this.planeCount(panel); ++plane)
        {
            if (result.isEmpty())
            {
                return result;
            }

            List<float[]> next = new ArrayList<float[]>();
            float[] previous = result.get(result.size() - 1);
            double before = this.distance(panel, plane, previous[0] + hand, previous[1]);

            for (float[] current : result)
            {
                double after = this.distance(panel, plane, current[0] + hand, current[1]);

                if (before >= 0.0 != after >= 0.0)
                {
                    // The signs differ, so the divisor is never zero. With before 1 and after -3,
                    // t is 0.25, and every vertex component is interpolated, not just x and y.
                    double t = before / (before - after);
                    float[] cut = new float[current.length];

                    for (int i = 0; i < cut.length; ++i)
                    {
                        cut[i] = (float) (previous[i] + t * (current[i] - previous[i]));
                    }

                    next.add(cut);
                }

                if (after >= 0.0)
                {
                    next.add(current);
                }

                previous = current;
                before = after;
            }

            result = next;
        }

        return result;
    }

    public float[][] cap(int hand, int panel, int plane, float[] start, float[] end)
    {
        // Returns null unless both ends lie on the plane within 1e-6 and are apart. The inner
        // copies take depth 0.4375, and all four points get the edge normal at indices 5 to 7, so
        // vertices need eight entries. From (0, 0) to (1, 0) the normal is (0, -1, 0).
        if (Math.abs(this.distance(panel, plane, start[0] + hand, start[1])) > 1.0E-6
                || Math.abs(this.distance(panel, plane, end[0] + hand, end[1])) > 1.0E-6)
        {
            return null;
        }

        double length = Math.hypot(start[0] - end[0], start[1] - end[1]);

        if (length < 1.0E-6)
        {
            return null;
        }

        float[] endB = end.clone();
        float[] endA = start.clone();
        endA[2] = 0.4375F;
        endB[2] = 0.4375F;

        float nx = (float) ((end[1] - start[1]) / length);
        float ny = (float) ((start[0] - end[0]) / length);
        float[][] points = {start.clone(), endA, endB, end.clone()};

        for (float[] point : points)
        {
            point[5] = nx;
            point[6] = ny;
            point[7] = 0.0F;
        }

        return points;
    }
}
