/*
 * Holds a wall's shape settings and clip box. project replaces each point's depth, or for mode 2
 * its height, with the wall's near plane from DiagonalWallGeometry at the point's height fraction,
 * plus the point's own offset from depth 6. The static quad helper projects a polygon, clips it
 * through DiagonalMeshClip and forwards each resulting quad to a PanelQuadSink.
 */
package com.evmevel.render;

import java.util.List;

/**
 * Bends porthole geometry authored for an upright panel (x across, y up, z depth, all in
 * sixteenths; the panel's middle depth plane starts at 6) onto a diagonal wall panel. Each point
 * keeps its height and moves in depth with the wall's near plane; a mode 2 wall, lying flat, turns
 * the panel so its height runs across the block. Projected quads are clipped to the wall's block.
 */
public class DiagonalPortholeProjection {
    /**
     * Subtracting this puts a point on the authored near face exactly on the wall's near plane.
     */
    private static final double UPRIGHT_NEAR = 6.0;

    public final int mode;
    public final boolean inverted;
    public final double lowerEnd, upperEnd;
    /** Clip box {x0, y0, z0, x1, y1, z1} in sixteenths, or maxima {x1, y1, z1} from 0; null clips nothing. */
    public final double[] clip;
    public final PanelCornerGeometry.Corner corner;

    public DiagonalPortholeProjection(int mode, boolean inverted, double lowerEnd, double upperEnd, double[] clip,
            PanelCornerGeometry.Corner corner) {
        this.mode = mode;
        this.inverted = inverted;
        this.lowerEnd = lowerEnd;
        this.upperEnd = upperEnd;
        // Cloned, so later changes to the caller's array do not move the clip.
        this.clip = clip == null ? null : clip.clone();
        this.corner = corner;
    }

    /** One point (x, y, z, then any texture values) on the diagonal wall. */
    public double[] project(double[] point) {
        double[] result = point.clone();
        if (mode == 2) {
            // Mode 2 ignores lowerEnd and upperEnd. For mode 2 not inverted, a point at y 8, z 6
            // gets z 8 and y 16 * (0 + 0.25 * 0.5) + 0 = 2.
            result[2] = point[1];
            result[1] = 16.0 * (DiagonalWallGeometry.band(mode, inverted)
                    + DiagonalWallGeometry.near(mode, inverted, point[1] / 16.0)) + point[2] - UPRIGHT_NEAR;
        } else {
            // For mode 0 not inverted with no flat ends, a point at y 16, z 7 gets z 16 * 0.5 + 7
            // - 6 = 9.
            result[2] = 16.0 * DiagonalWallGeometry.near(mode, inverted, point[1] / 16.0, lowerEnd, upperEnd)
                    + point[2] - UPRIGHT_NEAR;
        }
        return result;
    }

    private double[] box() {
        if (clip == null) return null;
        if (clip.length >= 6) return clip;
        if (clip.length == 3) return new double[] {0, 0, 0, clip[0], clip[1], clip[2]};
        // Any other clip length clips nothing.
        return null;
    }

    /** Projects a polygon and hands it to the sink as quads, clipped to the wall's block. */
    public static <C, M> void quad(PanelQuadSink<C, M> sink, C context, M material, DiagonalPortholeProjection projection,
            boolean front, double[]... vertices) {
        double[][] projected = new double[vertices.length][];
        for (int i = 0; i < vertices.length; i++) projected[i] = projection.project(vertices[i]);
        List<double[]> quads = DiagonalMeshClip.quadsKeepingContactCaps(projection.box(), projected);
        // The clipper always returns groups of four, so no points are left over.
        for (int i = 0; i + 3 < quads.size(); i += 4) {
            sink.quad(context, material, front, quads.get(i), quads.get(i + 1), quads.get(i + 2), quads.get(i + 3));
        }
    }
}
