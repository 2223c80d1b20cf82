/*
 * Cuts a trapdoor frame into border strips around an empty centre, then places them on a moving
 * leaf. build finds which corner axes carry artwork U and V, borders only the joined sides, and
 * stores per strip its unit corners, artwork UVs, depth-scaled edge UVs and a surface layout. emit
 * maps each strip into the leaf's box, sends the artwork pair through that surface layout and
 * writes the other faces with computed normals.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

/** Splits a frame into border strips with artwork and edge UV sections.*/
public final class TrapdoorFrameLayout {
    private final List<Strip> strips;
    private final int first;

    private TrapdoorFrameLayout(int first, List<Strip> strips) {
        this.first = first;
        this.strips = strips;
    }

    /**
     * Estimates retained memory as a fixed base, plus a fixed cost per strip, plus each strip
     * surface's own estimate.
     */
    public long retainedBytes() {
        long bytes = 64L;
        for (Strip strip : strips) {
            bytes += 1536L + strip.surface.retainedBytes();
        }
        return bytes;
    }

    public static TrapdoorFrameLayout build(
            double[][] uv,
            int first,
            boolean lockFront,
            double depth,
            int joins,
            double[] border,
            double atlasPlaneAspect) {
        // first picks the artwork face pair, 0 or 2. joins is -1 to infer joins from the UV
        // bounds; otherwise it is a 4-bit mask in which a cleared bit marks a joined side.
        if (first != 0 && first != 2 || joins < -1 || joins > 15
                || border.length != 4
                || !Double.isFinite(atlasPlaneAspect) || atlasPlaneAspect <= 0.0D) {
            throw new IllegalArgumentException("frame descriptor");
        }
        for (double value : border) {
            if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) {
                throw new IllegalArgumentException("frame border");
            }
        }
        if (!Double.isFinite(depth) || depth < 0.0D || depth > 1.0D) {
            throw new IllegalArgumentException("frame depth");
        }
        int face = first == 0 ? 2 : 1;
        // face is the UV component read as V. u0 and v0 are the corner axes along which U and V
        // change most, and fixed is the remaining axis, which holds depth.
        int u0 = axis(uv, 0);
        int v0 = axis(uv, face);
        int fixed = 3 - u0 - v0;
        double deltaU = uv[1 << u0][0] - uv[0][0];
        double deltaV = uv[1 << v0][face] - uv[0][face];
        double minU = Math.min(uv[0][0], uv[1 << u0][0]);
        double maxU = Math.max(uv[0][0], uv[1 << u0][0]);
        double minV = Math.min(uv[0][face], uv[1 << v0][face]);
        double maxV = Math.max(uv[0][face], uv[1 << v0][face]);
        // lockFront joins all four sides. An inferred join needs that UV edge within 0.002 of 0 or
        // 1, and only joined sides get a border.
        boolean leftJoin = lockFront || (joins < 0 ? minU < 0.002D : (joins & 1) == 0);
        boolean rightJoin = lockFront || (joins < 0 ? maxU > 0.998D : (joins & 2) == 0);
        boolean sideJoin = lockFront || (joins < 0 ? minV < 0.002D : (joins & 4) == 0);
        boolean edgeJoin = lockFront || (joins < 0 ? maxV > 0.998D : (joins & 8) == 0);
        double left = leftJoin ? border[0] : 0.0D;
        double right = rightJoin ? border[1] : 0.0D;
        double bottom = sideJoin ? border[2] : 0.0D;
        double top = edgeJoin ? border[3] : 0.0D;
        double[] cutsU = {0.0D, left, 1.0D - right, 1.0D};
        double[] cutsV = {0.0D, bottom, 1.0D - top, 1.0D};
        // An unjoined side has an outer band of zero width, so its artwork still begins at the
        // border inset.
        double[] textureU = {leftJoin ? 0.0D : border[0], border[0],
                1.0D - border[1], rightJoin ? 1.0D : 1.0D - border[1]};
        double[] textureV = {sideJoin ? 0.0D : border[2], border[2],
                1.0D - border[3], edgeJoin ? 1.0D : 1.0D - border[3]};
        List<Strip> list = new ArrayList<>(8);
        for (int v = 0; v < 3; v++) {
            for (int u = 0; u < 3; u++) {
                // Skips the centre cell and any band narrower than 1e-9, which leaves at most
                // eight strips.
                if (u == 1 && v == 1 || cutsU[u + 1] - cutsU[u] < 1.0E-9D
                        || cutsV[v + 1] - cutsV[v] < 1.0E-9D) {
                    continue;
                }
                Strip strip = new Strip();
                for (int corner = 0; corner < 8; corner++) {
                    // Chooses this band's low or high cut for the corner. With U increasing along
                    // u0, a corner with that bit clear takes cut u and a corner with it set takes
                    // u+1; otherwise the choice is reversed.
                    int fu = u + (((corner & (1 << u0)) == 0 ? 1 : 0) == (deltaU > 0.0D ? 1 : 0) ? 0 : 1);
                    int fv = v + (((corner & (1 << v0)) == 0 ? 1 : 0) == (deltaV > 0.0D ? 1 : 0) ? 0 : 1);
                    double profileU = cutsU[fu];
                    double profileV = cutsV[fv];
                    // Mirrors the position when the artwork runs against the axis, so a cut at
                    // 0.25 lands at 0.75.
                    if (deltaU < 0.0D) {
                        profileU = 1.0D - profileU;
                    }
                    if (deltaV < 0.0D) {
                        profileV = 1.0D - profileV;
                    }
                    strip.corners[corner][u0] = profileU;
                    strip.corners[corner][v0] = profileV;
                    strip.corners[corner][fixed] = (corner & (1 << fixed)) == 0 ? 0.0D : 1.0D;
                    for (int axis = 0; axis < 3; axis++) {
                        // Side faces show only a depth-thick slice, because the fixed axis is
                        // scaled by depth.
                        strip.edgeUv[corner][axis] = strip.corners[corner][axis] * (axis == fixed ? depth : 1.0D);
                    }
                    strip.uv[corner][0] = textureU[fu];
                    // V is divided by the atlas plane aspect, so with aspect 2 a cut at 0.5
                    // becomes 0.25.
                    strip.uv[corner][face] = textureV[fv] / atlasPlaneAspect;
                    strip.uv[corner][fixed] = (corner & (1 << fixed)) == 0 ? 0.0D : 1.0D;
                }
                strip.surface = TrapdoorSurfaceLayout.build(strip.uv, first, first + 2, false, false, false);
                list.add(strip);
            }
        }
        return new TrapdoorFrameLayout(first, list);
    }

    public void emit(double[][] moving, double[][] corners, TrapdoorSurfaceLayout.Sink artworkSink, TrapdoorSurfaceLayout.Sink edgeSink) {
        for (Strip strip : strips) {
            for (int corner = 0; corner < 8; corner++) {
                for (int axis = 0; axis < 3; axis++) {
                    // Affine map from the unit cube into the leaf box, using corners 1, 2 and 4 as
                    // edges from corner 0. The caller's buffer is overwritten for each strip.
                    corners[corner][axis] = moving[0][axis]
                            + strip.corners[corner][0] * (moving[1][axis] - moving[0][axis])
                            + strip.corners[corner][1] * (moving[2][axis] - moving[0][axis])
                            + strip.corners[corner][2] * (moving[4][axis] - moving[0][axis]);
                }
            }
            strip.surface.emit(corners, artworkSink);
            for (int directionFace = 0; directionFace < 6; directionFace++) {
                // The pair first and first+1 is skipped here, since the surface layout above was
                // built for that pair.
                if (directionFace >= first && directionFace < first + 2) {
                    continue;
                }
                int[] corner = TrapdoorGeometry.FACES[directionFace];
                double[] a = corners[corner[0]];
                double[] b = corners[corner[1]];
                double[] c = corners[corner[2]];
                double ux = b[0] - a[0];
                double uy = b[1] - a[1];
                double uz = b[2] - a[2];
                double vx = c[0] - a[0];
                double vy = c[1] - a[1];
                double vz = c[2] - a[2];
                // The cross product of two face edges, normalised below, gives the normal from the
                // winding in FACES.
                double nx = uy * vz - uz * vy;
                double ny = uz * vx - ux * vz;
                double nz = ux * vy - uy * vx;
                double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
                for (int unique : corner) {
                    double[] profile = corners[unique];
                    double[] texture = strip.edgeUv[unique];
                    // Faces 0 and 1 take edge UVs from axes 0 and 2, faces 2 and 3 from axes 0 and
                    // 1, and faces 4 and 5 from axes 2 and 1.
                    edgeSink.vertex(profile[0], profile[1], profile[2],
                            directionFace < 4 ? texture[0] : texture[2],
                            directionFace < 2 ? texture[2] : texture[1],
                            false, (float) (nx / length), (float) (ny / length), (float) (nz / length));
                }
            }
        }
    }

    /**
     * Returns the axis whose corner differs most from corner 0 in the given component. Ties keep
     * the lower axis.
     */
    private static int axis(double[][] uv, int component) {
        int best = 0;
        for (int axis = 1; axis < 3; axis++) {
            if (Math.abs(uv[1 << axis][component] - uv[0][component])
                    > Math.abs(uv[1 << best][component] - uv[0][component])) {
                best = axis;
            }
        }
        return best;
    }

    private static final class Strip {
        final double[][] corners = new double[8][3];
        final double[][] uv = new double[8][3];
        final double[][] edgeUv = new double[8][3];
        TrapdoorSurfaceLayout surface;
    }
}
