/*
 * Turns a Moat block as one rigid body about a horizontal hinge line at height baseY, with the
 * angle set by the pose. angle maps a pose through smoothing to an angle between a top and a
 * bottom value. rotated and inverse turn a point forward or back in the plane formed by the face
 * axis and the vertical, and box takes a rotated box's bounds from its eight corners. boxes slices
 * the block into horizontal layers before rotating, and swept bounds the block over a pose range.
 */
package com.evmevel.ramp;

import java.util.ArrayList;
import java.util.List;

/** Rigid rotation of a Moat about its hinge. */
public final class RigidMoatGeometry {
    private RigidMoatGeometry() {}

    private static int dx(RampGeometry.Direction d) {
        return d == RampGeometry.Direction.EAST ? 1 : d == RampGeometry.Direction.WEST ? -1 : 0;
    }

    private static int dz(RampGeometry.Direction d) {
        return d == RampGeometry.Direction.SOUTH ? 1 : d == RampGeometry.Direction.NORTH ? -1 : 0;
    }

    private static double progress(double value, boolean discrete) {
        value = Math.max(0.0, Math.min(1.0, value));
        return discrete ? value : value * value * (3.0 - (2.0 * value));
    }

    /**
     * Hinge position on the signed face axis: minAlong when neither step is negative, and minAlong
     * − 1 for WEST and NORTH.
     */
    private static double hinge(RampGeometry.Direction face, int minAlong) {
        return minAlong - ((dx(face) >= 0 && dz(face) >= 0) ? 0 : 1);
    }

    public static double angle(
            int length, double start, double end, double pose, boolean discrete) {
        // A length below 1 counts as 1. The top angle has tangent start/length, and the bottom
        // angle falls short of π/2 by the angle whose tangent is end/length; e.g. length 4, start
        // 0, end 0 give 0 and π/2, and pose 0.5 gives π/4.
        double top = Math.atan2(start, Math.max(1, length));
        double bottom = Math.PI / 2.0 - Math.atan2(end, Math.max(1, length));
        return top + (bottom - top) * progress(pose, discrete);
    }

    /** Rotates a point by {@code angle} about the hinge line at height {@code baseY}. */
    private static double[] rotated(RampGeometry.Direction face, int minAlong, int baseY,
            double angle, double x, double y, double z) {
        int sx = dx(face), sz = dz(face);
        // forward is the distance from the hinge along the face and vertical is the height above
        // baseY; e.g. EAST, minAlong 10 and x 12 give forward 2.
        double forward = x * sx + z * sz - hinge(face, minAlong);
        double vertical = y - baseY;
        // A positive angle tips points above the hinge forward: forward 0, vertical 1 at angle π/2
        // becomes forward 1, vertical 0.
        double newForward = forward * Math.cos(angle) + vertical * Math.sin(angle);
        double newVertical = -forward * Math.sin(angle) + vertical * Math.cos(angle);
        // Only the coordinate along the face changes; the crosswise coordinate is kept.
        double change = newForward - forward;
        return new double[] {x + sx * change, baseY + newVertical, z + sz * change};
    }

    public static double[] vertex(RampGeometry.Direction face, int minAlong, int baseY,
            int length, double start, double end,
            double pose, boolean discrete, double x, double y, double z) {
        return rotated(face, minAlong, baseY,
                angle(length, start, end, pose, discrete), x, y, z);
    }

    public static double[] inverse(RampGeometry.Direction face, int minAlong, int baseY,
            int length, double start, double end,
            double pose, boolean discrete, double x, double y, double z) {
        int sx = dx(face), sz = dz(face);
        double point = x * sx + z * sz - hinge(face, minAlong);
        double vertical = y - baseY;
        double theta = angle(length, start, end, pose, discrete);
        // Rotates by −theta, which undoes rotated at the same pose.
        double oldPoint = point * Math.cos(theta) - vertical * Math.sin(theta);
        double oldVertical = point * Math.sin(theta) + vertical * Math.cos(theta);
        return new double[] {x + sx * (oldPoint - point), baseY + oldVertical, z + sz * (oldPoint - point)};
    }

    private static void include(double[] limits, double[] point) {
        for (int i = 0; i < 3; i++) {
            limits[i] = Math.min(limits[i], point[i]);
            limits[i + 3] = Math.max(limits[i + 3], point[i]);
        }
    }

    private static double[] bounds() {
        // Starts from infinite limits, so the first included point sets every bound.
        return new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY};
    }

    private static RampGeometry.Box box(double[] limits) {
        return new RampGeometry.Box(limits[0], limits[1], limits[2],
                limits[3], limits[4], limits[5]);
    }

    public static RampGeometry.Box box(RampGeometry.Direction face, int minAlong, int baseY,
            int length, double start, double end,
            double pose, boolean discrete, RampGeometry.Box source) {
        double[] limits = bounds();
        double angle = angle(length, start, end, pose, discrete);
        // The axis-aligned bounds of a rotated box equal those of its eight rotated corners.
        for (int ix = 0; ix < 2; ix++)
            for (int iy = 0; iy < 2; iy++)
                for (int iz = 0; iz < 2; iz++)
                    include(limits, rotated(face, minAlong, baseY, angle,
                            ix == 0 ? source.minX : source.maxX,
                            iy == 0 ? source.minY : source.maxY,
                            iz == 0 ? source.minZ : source.maxZ));
        return box(limits);
    }

    public static List<RampGeometry.Box> slices(RampGeometry.Box source, int pixels) {
        if (!ControllerPlatform.validTreadPixels(pixels))
            throw new IllegalArgumentException("Invalid Moat tread size");
        List<RampGeometry.Box> result = new ArrayList<>();
        double step = pixels / 16.0;
        // Cuts fall on a grid of pixels/16 blocks measured from Y 0, not from source.minY; e.g.
        // pixels 4 and Y 10.1..10.6 give 10.1–10.25, 10.25–10.5 and 10.5–10.6. Layers of 1e-8 or
        // less are dropped.
        int from = (int) Math.floor(source.minY / step);
        int to = (int) Math.ceil(source.maxY / step);
        for (int i = from; i < to; i++) {
            double minY = Math.max(source.minY, i * step);
            double maxY = Math.min(source.maxY, (i + 1) * step);
            if (maxY - minY > 1.0e-8)
                result.add(new RampGeometry.Box(source.minX, minY, source.minZ,
                        source.maxX, maxY, source.maxZ));
        }
        return result;
    }

    public static List<RampGeometry.Box> boxes(RampGeometry.Direction face, int minAlong, int baseY,
            int length, int pixels, double low, double high, double start, double end,
            double pose, boolean discrete, int x, int y, int z) {
        List<RampGeometry.Box> result = new ArrayList<>();
        // The union of the layers' rotated bounds lies within the rotated bounds of the whole
        // block, so layering gives a closer fit.
        for (RampGeometry.Box slice : slices(new RampGeometry.Box(x, y + low,
                z, x + 1, y + high, z + 1), pixels))
            result.add(box(face, minAlong, baseY, length, start, end,
                    pose, discrete, slice));
        return result;
    }

    /** Bounds of the block over every pose between {@code fromPose} and {@code toPose}. */
    public static RampGeometry.Box swept(RampGeometry.Direction face, int minAlong, int baseY,
            int length, int pixels, double low, double high, double start, double end,
            double fromPose, double toPose, boolean discrete, int x, int y, int z) {
        if (!ControllerPlatform.validTreadPixels(pixels))
            throw new IllegalArgumentException("Invalid Moat tread size");
        // Taking min and max covers a decreasing range, whether it comes from toPose below
        // fromPose or from a bottom angle below the top.
        double fromAngle = angle(length, start, end, fromPose, discrete);
        double toAngle = angle(length, start, end, toPose, discrete);
        double minAngle = Math.min(fromAngle, toAngle), maxAngle = Math.max(fromAngle, toAngle);
        double[] limits = bounds();
        for (int ix = 0; ix < 2; ix++)
            for (int iy = 0; iy < 2; iy++)
                for (int iz = 0; iz < 2; iz++) {
                    // Corners suffice: at each angle the bounds come from the corners, so the
                    // extreme of those bounds over all angles is the extreme, over the corners, of
                    // each corner's arc.
                    double worldX = x + ix, worldY = y + (iy == 0 ? low : high);
                    double worldZ = z + iz;
                    double forward = worldX * dx(face) + worldZ * dz(face)
                            - hinge(face, minAlong);
                    double vertical = worldY - baseY;
                    include(limits, rotated(face, minAlong, baseY, fromAngle, worldX, worldY, worldZ));
                    include(limits, rotated(face, minAlong, baseY, toAngle, worldX, worldY, worldZ));
                    // Each coordinate is extremal where the angle passes one of these, modulo pi.
                    for (double base : new double[] {Math.atan2(vertical, forward),
                            Math.atan2(-forward, vertical)}) {
                        // forward' = f·cos θ + v·sin θ is extremal where tan θ = v/f, and
                        // vertical' = −f·sin θ + v·cos θ where tan θ = −f/v. from and to bound the
                        // whole shifts base + kπ that fall inside [minAngle, maxAngle], so each
                        // such angle is sampled once.
                        int from = (int) Math.ceil((minAngle - base) / Math.PI);
                        int to = (int) Math.floor((maxAngle - base) / Math.PI);
                        for (int cycle = from; cycle <= to; cycle++)
                            include(limits, rotated(face, minAlong, baseY, base + cycle * Math.PI,
                                    worldX, worldY, worldZ));
                    }
                }
        return box(limits);
    }
}
