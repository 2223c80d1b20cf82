/*
 * Maps a textured gate face onto a thin connector box and emits it as triangles, one UV cell at a
 * time, to a Sink. emit first rejects malformed input, then moves each face corner onto a box
 * corner and recomputes its UV by expressing the new position in the face's own edge basis. It
 * then clips the resulting polygon to every whole-unit UV cell it covers. Each cell's vertices get
 * UVs local to that cell, clamped to 0..1.
 */
package com.evmevel.segmented;

import com.evmevel.render.PanelTextureMapping;

import java.util.ArrayList;
import java.util.List;

/** Projects a gate face onto a connector box and splits it along whole UV units. */
public final class SegmentedGateConnectorUV
{
    /**
     * Receives each emitted vertex: its position, its UV local to its cell, and the face normal.
     */
    public interface Sink
    {
        void vertex(double x, double y, double z, double u, double v, float nx, float ny, float nz);
    }

    private SegmentedGateConnectorUV()
    {
    }

    /**
     * The quad holds four vertices of eight floats each: x, y, z, u, v, nx, ny, nz. Returns the
     * number of vertices passed to the sink, which is four per triangle.
     */
    public static int emit(float[] quad, SegmentedGateShape.Box box, Sink sink)
    {
        if (quad == null || quad.length != 32 || box == null || sink == null)
        {
            throw new IllegalArgumentException("Gate connector face");
        }
        for (float value : quad)
        {
            if (Float.isNaN(value) || Float.isInfinite(value))
            {
                throw new IllegalArgumentException("Nonfinite gate face");
            }
        }
        // The connector box must lie inside the unit cell and within the middle slab z =
        // 14/32..18/32.
        if (box.x0 < 0.0 || box.x1 > 1.0 || box.y0 < 0.0 || box.y1 > 1.0
                || box.z0 < 14.0 / 32.0 || box.z1 > 18.0 / 32.0)
        {
            throw new IllegalArgumentException("Connector outside cell envelope");
        }
        for (int vertex = 0; vertex < 4; vertex++)
        {
            for (int axis = 0; axis < 3; axis++)
            {
                if (quad[vertex * 8 + axis] < -1.0F || quad[vertex * 8 + axis] > 2.0F)
                {
                    throw new IllegalArgumentException("Gate face extent");
                }
            }
            for (int axis = 3; axis < 5; axis++)
            {
                if (quad[vertex * 8 + axis] < -1.0E-5
                        || quad[vertex * 8 + axis] > 1.00001)
                {
                    throw new IllegalArgumentException("Gate face UV range");
                }
            }
        }
        // Exactly one normal component may be non-zero and it must be ±1; two non-zero components
        // or a tilted normal throw.
        int normalAxis = -1;
        for (int axis = 0; axis < 3; axis++)
        {
            if (Math.abs(quad[5 + axis]) <= 1.0E-6) continue;
            if (normalAxis >= 0 || Math.abs(Math.abs(quad[5 + axis]) - 1.0F) > 1.0E-6)
            {
                throw new IllegalArgumentException("Connector requires an axis-aligned face");
            }
            normalAxis = axis;
        }
        if (normalAxis < 0) throw new IllegalArgumentException("Missing gate normal");
        for (int vertex = 1; vertex < 4; vertex++)
            for (int axis = 0; axis < 3; axis++)
            {
                if (Math.abs(quad[vertex * 8 + 5 + axis] - quad[5 + axis]) > 1.0E-6)
                {
                    throw new IllegalArgumentException("Inconsistent gate normal");
                }
            }
        double[] e1 = new double[3];
        double[] e2 = new double[3];
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int axis = 0; axis < 3; axis++)
        {
            // Edges from vertex 0 to vertex 1 and to vertex 3 form the face's basis, while min and
            // max bound the face on each axis.
            e1[axis] = quad[8 + axis] - quad[axis];
            e2[axis] = quad[24 + axis] - quad[axis];
            for (int vertex = 0; vertex < 4; vertex++)
            {
                min[axis] = Math.min(min[axis], quad[vertex * 8 + axis]);
                max[axis] = Math.max(max[axis], quad[vertex * 8 + axis]);
            }
        }
        double a = dot(e1, e1);
        double b = dot(e2, e2);
        double c = dot(e1, e2);
        // Gram determinant of the two edges; it is near zero when an edge has no length or the two
        // edges are parallel, and the solve below divides by it.
        double denom = a * b - c * c;
        if (denom < 1.0E-20) throw new IllegalArgumentException("Degenerate gate face");
        double[] boxMin = {box.x0, box.y0, box.z0};
        double[] boxMax = {box.x1, box.y1, box.z1};
        List<double[]> polygon = new ArrayList<>(4);
        double minU = Double.POSITIVE_INFINITY;
        double minV = minU;
        double maxU = Double.NEGATIVE_INFINITY;
        double maxV = maxU;
        for (int vertex = 0; vertex < 4; vertex++)
        {
            double[] projected = new double[8];
            double[] delta = new double[3];
            for (int axis = 0; axis < 3; axis++)
            {
                // Flat axes take the box side the normal points to; other axes snap to the nearer box bound.
                projected[axis] = max[axis] - min[axis] < 1.0E-7
                        ? (quad[5 + axis] < 0.0F ? boxMin[axis] : boxMax[axis])
                        : Math.abs(quad[vertex * 8 + axis] - min[axis])
                        < Math.abs(quad[vertex * 8 + axis] - max[axis]) ? boxMin[axis] : boxMax[axis];
                delta[axis] = projected[axis] - quad[axis];
            }
            // Least-squares coordinates of the projected point in the e1/e2 basis, from solving [a
            // c; c b][s t] = [delta·e1, delta·e2]. UV is then extrapolated linearly, so a point
            // past the original face gets a UV outside 0..1.
            double right = dot(delta, e1);
            double down = dot(delta, e2);
            double s = (right * b - down * c) / denom;
            double t = (down * a - right * c) / denom;
            projected[3] = quad[3] + s * (quad[11] - quad[3]) + t * (quad[27] - quad[3]);
            projected[4] = quad[4] + s * (quad[12] - quad[4]) + t * (quad[28] - quad[4]);
            for (int axis = 0; axis < 3; axis++) projected[5 + axis] = quad[5 + axis];
            minU = Math.min(minU, projected[3]);
            maxU = Math.max(maxU, projected[3]);
            minV = Math.min(minV, projected[4]);
            maxV = Math.max(maxV, projected[4]);
            polygon.add(projected);
        }
        int firstU = (int) Math.floor(minU);
        // Range of integer UV cells touched; the small epsilon keeps an exact integer maximum from
        // adding an empty cell, so U from 0.25 to 2.0 gives cells 0 and 1.
        int lastU = (int) Math.ceil(maxU - 1.0E-9) - 1;
        int firstV = (int) Math.floor(minV);
        int lastV = (int) Math.ceil(maxV - 1.0E-9) - 1;
        // Limits the work: more than 65 cells along one axis, or more than 128 cells in total,
        // throws; 12 by 11 = 132 cells already fails.
        if (lastU - firstU > 64 || lastV - firstV > 64
                || (long) (lastU - firstU + 1) * (lastV - firstV + 1) > 128L)
        {
            throw new IllegalArgumentException("Gate connector UV capacity");
        }
        int emitted = 0;
        for (int u = firstU; u <= lastU; u++)
            for (int v = firstV; v <= lastV; v++)
            {
                // Clips the polygon on its U component (index 3) at u and u + 1, then on V (index
                // 4) at v and v + 1, leaving the part inside this cell.
                List<double[]> clipped = PanelTextureMapping.clip(polygon, 3, u, true);
                clipped = PanelTextureMapping.clip(clipped, 3, u + 1, false);
                clipped = PanelTextureMapping.clip(clipped, 4, v, true);
                clipped = PanelTextureMapping.clip(clipped, 4, v + 1, false);
                // Fan-triangulates the clipped polygon from its first point, repeating the third
                // vertex so that each triangle fills four vertex slots; fewer than three points
                // emit nothing.
                for (int point = 1; point + 1 < clipped.size(); point++)
                {
                    for (double[] vertex : new double[][] {clipped.get(0), clipped.get(point),
                            clipped.get(point + 1), clipped.get(point + 1)})
                    {
                        // UVs are shifted to the cell origin and clamped to 0..1 to absorb
                        // rounding from the clip.
                        sink.vertex(vertex[0], vertex[1], vertex[2],
                                Math.max(0.0, Math.min(1.0, vertex[3] - u)),
                                Math.max(0.0, Math.min(1.0, vertex[4] - v)),
                                (float) vertex[5], (float) vertex[6], (float) vertex[7]);
                        emitted++;
                    }
                }
            }
        return emitted;
    }

    private static double dot(double[] left, double[] right)
    {
        return left[0] * right[0] + left[1] * right[1] + left[2] * right[2];
    }
}
