/*
 * Builds the geometry of a panel four units thick inside a 0 to 16 cube and sends it to a
 * caller-supplied Sink as vertex arrays {x, y, z, u, v}. For a diagonal panel, diagonal cuts the
 * height into slabs and finds the panel's z offset at each slab boundary with diagonalSection. It
 * turns each offset into an in-plane outline with filledDiagonalOutline and joins matching edges
 * of the lower and upper outlines into wall quads. It then caps y 0 and y 16 through roofRect. For
 * a flat panel, flat extrudes one outline from flatOutline over the full height and caps it the
 * same way.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Emits the wall and roof quads of diagonal and flat panel segments, including
 * the partial fill on either side of a diagonal corner and its orthogonal arms.
 */
public final class PanelMeshEmitter {
    /**
     * Receives the emitted quads: quad takes a flip flag, while normal also takes a facing sign,
     * the half offset and an optional clip array, whose handling lies with the implementation.
     */
    public interface Sink<C, M> extends PanelQuadSink<C, M> {
        @Override
        void quad(C context, M sprite, boolean flip, double[] vertexA, double[] vertexB, double[] vertexC, double[] vertexD);

        void normal(C context, M sprite, int sign, double halfOffset, double[] clip,
                double[] vertexA, double[] vertexB, double[] vertexC, double[] vertexD);
    }

    /**
     * Bit 1 of fillMask widens the front of each section toward acL and bit 2 widens the back
     * toward acR; lowerEnd and upperEnd, when not NaN, bend the section over the bottom and top
     * four units, and the two cap flags suppress the roof at y 0 or y 16.
     */
    public static <C, M> void diagonal(
            Sink<C, M> sink, C context, M sprite, M metalSprite, boolean roofW, PanelCornerGeometry.Corner corner, double underEdge,
            int fillMask, double acL, double acR, double halfOffset, double lowerEnd, double upperEnd, boolean leftCoveredByCap, boolean rightCoveredByCap,
            double[] clip) {
        // The section runs from southS at y 0 to northS at y 16, and roofW chooses which end is
        // raised by underEdge; for example, roofW with underEdge 16 gives southS 14 and northS -2.
        double southS = (roofW ? underEdge : 0) - 2;
        double northS = (roofW ? 0 : underEdge) - 2;
        // Only a full-height panel with no half offset and two different corner arms counts as
        // filled, and only then is an extra slab break at y 8 added.
        boolean filledDiagonal = underEdge == 16 && Double.isNaN(halfOffset) && corner != null
                && corner.frontRight != null && corner.backRight != null && !corner.frontRight.equals(corner.backRight);
        // Breaks at 4 and 12 match the kinks in diagonalSection, so within each slab the section
        // offset changes linearly between the two outlines.
        double[] slabs = filledDiagonal
                ? new double[] { 0, 2, 4, 8, 12, 14, 16 } : new double[] { 0, 2, 4, 12, 14, 16 };
        for (int i = 0; i < slabs.length - 1; i++) {
            double y0 = slabs[i], y1 = slabs[i + 1];
            double fa = diagonalSection(southS, northS, y0, lowerEnd, upperEnd);
            double fb = diagonalSection(southS, northS, y1, lowerEnd, upperEnd);
            double[][] bottom = filledDiagonalOutline(fa, corner, fillMask, acL, acR);
            double[][] top = filledDiagonalOutline(fb, corner, fillMask, acL, acR);
            // Edge j to j+1 of the lower outline is paired with the same edge of the upper
            // outline, so the upper outline must have at least as many points as the lower one.
            for (int j = 0; j < bottom.length; j++) {
                int k = (j + 1) % bottom.length;
                double[] a0 = bottom[j], a1 = bottom[k], b1 = top[k], b0 = top[j];
                // An edge collapsed to a point at both heights would give a zero-area wall and is
                // skipped; an edge collapsed at only one height still yields a wedge-shaped quad.
                if (Math.abs(a0[0] - a1[0]) + Math.abs(a0[1] - a1[1]) < 1.0E-7
                        && Math.abs(b0[0] - b1[0]) + Math.abs(b0[1] - b1[1]) < 1.0E-7) continue;
                // An edge that runs only along z at one constant x through the slab, and is
                // exactly 4 long, spans the panel's thickness; it takes the metal sprite when
                // nothing is filled.
                boolean capEdge = Math.abs(a0[0] - a1[0]) < 1.0E-7 && Math.abs(b0[0] - b1[0]) < 1.0E-7
                        && Math.abs(a0[0] - b0[0]) < 1.0E-7 && Math.abs(Math.abs(a0[1] - a1[1]) - 4) < 1.0E-7
                        && Math.abs(Math.abs(b0[1] - b1[1]) - 4) < 1.0E-7;
                M wall = capEdge && fillMask == 0 ? metalSprite : sprite;
                double base = fillMask == 0 ? 0 : acL;
                // Edges that run mostly along x take u from x; the others take u from z, shifted
                // by acL when filled so the texture starts at the widened front.
                boolean vertical = Math.abs(a0[0] - a1[0]) + Math.abs(b0[0] - b1[0]) > Math.abs(a0[1] - a1[1]) + Math.abs(b0[1] - b1[1]);
                double u0 = vertical ? a0[0] : a0[1] - base, u1 = vertical ? a1[0] : a1[1] - base;
                double u2 = vertical ? b1[0] : b1[1] - base, u3 = vertical ? b0[0] : b0[1] - base;
                // v counts down from the top, so y 0 maps to v 16 and y 16 to v 0.
                double v0 = 16 - y0, v1 = 16 - y1;
                sink.normal(context, wall, -1, halfOffset, clip,
                        new double[] { a0[0], y0, a0[1], u0, v0 },
                        new double[] { a1[0], y0, a1[1], u1, v0 },
                        new double[] { b1[0], y1, b1[1], u2, v1 },
                        new double[] { b0[0], y1, b0[1], u3, v1 });
            }
        }
        // The cap at y 0 checks leftCoveredByCap and the cap at y 16 checks rightCoveredByCap.
        for (int cap : new int[] { 0, 16 }) {
            if (cap == 0 ? leftCoveredByCap : rightCoveredByCap) continue;
            double fs = diagonalSection(southS, northS, cap, lowerEnd, upperEnd);
            double left = corner == null ? 0 : corner.left(fs), right = corner == null ? 16 : corner.right(fs);
            // near and far repeat the widening in filledDiagonalOutline, so the roof covers the
            // same span in z as the walls at that height.
            double near = (fillMask & 1) != 0 ? Math.min(acL, fs) : fs;
            double far = (fillMask & 2) != 0 ? Math.max(acR, fs + 4) : fs + 4;
            roofRect(sink, context, fillMask == 0 ? metalSprite : sprite, cap, left, right, near, far,
                    fillMask == 0 ? 0 : acL, true, halfOffset, clip);
            // Arm roofs run from the section out to z 0 or z 16, and a side whose fill bit is set
            // gets none, matching the arms that filledDiagonalOutline drops.
            if (corner != null) {
                if (corner.frontRight != null && (fillMask & 1) == 0) {
                    double arm = corner.armLeft(fs, corner.frontRight, true);
                    roofRect(sink, context, metalSprite, cap, arm, arm + 4, 0, fs, 0, true, halfOffset, clip);
                }
                if (corner.backRight != null && (fillMask & 2) == 0) {
                    double arm = corner.armLeft(fs, corner.backRight, false);
                    roofRect(sink, context, metalSprite, cap, arm, arm + 4, fs + 4, 16, 0, true, halfOffset, clip);
                }
            }
        }
    }

    /**
     * Interpolates linearly, then blends toward acL below y 4, reaching it at y 0, and toward acR
     * above y 12, reaching it at y 16. Example: with southS 14, northS -2 and acL 6, y 0 gives 14
     * + (6 - 14) = 6, y 2 gives 12 + (-8)(0.5) = 8, and y 8, where no blend applies, gives 6.
     */
    private static double diagonalSection(double southS, double northS, double y, double acL, double acR) {
        double full = southS + (northS - southS) * (y / 16);
        if (!Double.isNaN(acL) && y < 4) full += (acL - southS) * (1 - y / 4);
        if (!Double.isNaN(acR) && y > 12) full += (acR - northS) * (y / 4 - 3);
        return full;
    }

    /**
     * Extrudes the outline between z fs and fs + 4 over the full height with flip set, then adds
     * metal roof rectangles at y 0 and y 16 for the bar and for each arm; a null corner gives a
     * plain 16-wide bar.
     */
    public static <C, M> void flat(
            Sink<C, M> sink, C context, M sprite, M metalSprite, double fs, PanelCornerGeometry.FlatCorner corner) {
        double[][] outline = corner == null ? new double[][] { { 0, fs }, { 16, fs }, { 16, fs + 4 }, { 0, fs + 4 } } : flatOutline(fs, corner);
        for (int i = 0; i < outline.length; i++) {
            double[] a = outline[i], b = outline[(i + 1) % outline.length];
            if (Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) < 1.0E-7) continue;
            // Metal goes on the 4-long end faces across the bar, and on the 4-wide tip of an arm
            // where it meets z 0 or z 16; a tip only counts when the bar itself does not already
            // sit on that edge.
            boolean capEdge = Math.abs(a[0] - b[0]) < 1.0E-7 && Math.abs(Math.abs(a[1] - b[1]) - 4) < 1.0E-7
                    || Math.abs(a[1] - b[1]) < 1.0E-7 && Math.abs(Math.abs(a[0] - b[0]) - 4) < 1.0E-7
                    && corner != null && (corner.frontArm != null && fs > 0 && a[1] == 0
                    || corner.backArm != null && fs + 4 < 16 && a[1] == 16);
            M wall = capEdge ? metalSprite : sprite;
            // u follows whichever of x or z the edge spans more.
            double u0 = Math.abs(a[0] - b[0]) > Math.abs(a[1] - b[1]) ? a[0] : a[1], u1 = Math.abs(a[0] - b[0]) > Math.abs(a[1] - b[1]) ? b[0] : b[1];
            sink.quad(context, wall, true,
                    new double[] { a[0], 0, a[1], u0, 16 }, new double[] { b[0], 0, b[1], u1, 16 },
                    new double[] { b[0], 16, b[1], u1, 0 }, new double[] { a[0], 16, a[1], u0, 0 });
        }
        for (int cap : new int[] { 0, 16 }) {
            roofRect(sink, context, metalSprite, cap, corner == null ? 0 : corner.left(), corner == null ? 16 : corner.right(), fs, fs + 4);
            if (corner != null && corner.frontArm != null) {
                roofRect(sink, context, metalSprite, cap, corner.frontArm, corner.frontArm + 4, 0, fs);
            }
            if (corner != null && corner.backArm != null) {
                roofRect(sink, context, metalSprite, cap, corner.backArm, corner.backArm + 4, fs + 4, 16);
            }
        }
    }

    /**
     * Walks the front edge at z fs with a detour down to z 0 around a 4-wide front arm, then
     * returns along z fs + 4 with a detour up to z 16 around a back arm. For example, fs 6 with
     * frontArm 6 inserts (6, 6), (6, 0), (10, 0) and (10, 6).
     */
    private static double[][] flatOutline(double fs, PanelCornerGeometry.FlatCorner corner) {
        List<double[]> points = new ArrayList<>();
        points.add(new double[] { corner.left(), fs });
        if (corner.frontArm != null) {
            points.add(new double[] { corner.frontArm, fs });
            points.add(new double[] { corner.frontArm, 0 });
            points.add(new double[] { corner.frontArm + 4, 0 });
            points.add(new double[] { corner.frontArm + 4, fs });
        }
        points.add(new double[] { corner.right(), fs });
        points.add(new double[] { corner.right(), fs + 4 });
        if (corner.backArm != null) {
            points.add(new double[] { corner.backArm + 4, fs + 4 });
            points.add(new double[] { corner.backArm + 4, 16 });
            points.add(new double[] { corner.backArm, 16 });
            points.add(new double[] { corner.backArm, fs + 4 });
        }
        points.add(new double[] { corner.left(), fs + 4 });
        return points.toArray(new double[points.size()][]);
    }

    /** In-plane outline of the diagonal section at one height, widened by the fill mask. */
    private static double[][] filledDiagonalOutline(
            double fs, PanelCornerGeometry.Corner corner, int fill, double acL, double acR) {
        // A set fill bit extends that side of the section to acL or acR and drops that side's arm,
        // which is passed as NaN.
        double flat0 = (fill & 1) != 0 ? Math.min(acL, fs) : fs;
        double flat1 = (fill & 2) != 0 ? Math.max(acR, fs + 4) : fs + 4;
        double left = corner == null ? 0 : corner.left(fs), right = corner == null ? 16 : corner.right(fs);
        double armL = corner != null && corner.frontRight != null && (fill & 1) == 0
                ? corner.armLeft(fs, corner.frontRight, true) : Double.NaN;
        double armR = corner != null && corner.backRight != null && (fill & 2) == 0
                ? corner.armLeft(fs, corner.backRight, false) : Double.NaN;
        return DiagonalCornerOutline.polygon(left, right, flat0, flat1, armL, armR);
    }


    private static double[][] diagonalOutline(double fs, PanelCornerGeometry.Corner corner) {
        return filledDiagonalOutline(fs, corner, 0, 0, 16);
    }

    /**
     * The shorter overloads default to no texture shift, an ordinary quad, no half offset and no
     * clip.
     */
    private static <C, M> void roofRect(Sink<C, M> sink, C context, M sprite, double y, double x0, double x1, double z0, double z1) {
        roofRect(sink, context, sprite, y, x0, x1, z0, z1, 0);
    }

    private static <C, M> void roofRect(Sink<C, M> sink, C context, M sprite, double y, double x0, double x1, double z0, double z1, double acL) {
        roofRect(sink, context, sprite, y, x0, x1, z0, z1, acL, false, Double.NaN);
    }

    private static <C, M> void roofRect(Sink<C, M> sink, C context, M sprite, double y, double x0, double x1, double z0, double z1,
            double acL, boolean vertical, double halfOffset) {
        roofRect(sink, context, sprite, y, x0, x1, z0, z1, acL, vertical, halfOffset, null);
    }

    private static <C, M> void roofRect(Sink<C, M> sink, C context, M sprite, double y, double x0, double x1, double z0, double z1,
            double acL, boolean vertical, double halfOffset, double[] clip) {
        // A zero or negative depth in z emits nothing.
        if (z1 - z0 < 1.0E-7) return;
        // The normal path uses sign -1 on the top cap and 1 otherwise, and the quad path flips
        // only at y 16; in both paths u is x and v is z minus acL.
        if (vertical) {
            sink.normal(context, sprite, y == 16 ? -1 : 1, halfOffset, clip,
                    new double[] { x0, y, z0, x0, z0 - acL },
                    new double[] { x1, y, z0, x1, z0 - acL },
                    new double[] { x1, y, z1, x1, z1 - acL },
                    new double[] { x0, y, z1, x0, z1 - acL });
            return;
        }
        sink.quad(context, sprite, y == 16,
                new double[] { x0, y, z0, x0, z0 - acL }, new double[] { x1, y, z0, x1, z0 - acL },
                new double[] { x1, y, z1, x1, z1 - acL }, new double[] { x0, y, z1, x0, z1 - acL });
    }

    private PanelMeshEmitter() {
    }
}
