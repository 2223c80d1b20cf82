/*
 * Computes an axis-aligned box that holds a canopy face over the whole move between two progress
 * values, in the block's local frame and after turning to the world frame. For faces that rotate,
 * each coordinate follows c + A·cos θ + B·sin θ in the hinge angle θ. The Context fits A, B and c
 * from three sampled poses and adds any interior extremum that falls inside the swept angle range.
 * Other faces only need the two endpoint poses. Axes whose bounds came from this fit are padded so
 * that rounding errors cannot shrink the box.
 */
package com.evmevel.canopy;

import com.evmevel.persistence.CanopySettingsData;

public final class CanopySweepBounds {
    public static final class Context {
        private final boolean large;
        private final boolean opening;
        private final boolean hinged;
        private final CanopyTransform start;
        private final CanopyTransform finish;
        private final CanopyTransform zero;
        private final CanopyTransform half;
        private final CanopyTransform end;
        private final double low;
        private final double high;
        /**
         * cos(θ) − 1 and sin(θ) at half and at the full angle: the offsets of the half and end
         * samples from the zero sample, per unit of A and B.
         */
        private final double halfCosDelta;
        private final double halfSin;
        private final double fullCosDelta;
        private final double fullSin;
        /**
         * Cramer's-rule denominator for the 2×2 system that solves A and B from those two offsets.
         */
        private final double determinant;
        private final double padding;
        private final boolean interval;
        /**
         * Bit 0 = x, 1 = y, 2 = z. It is set in bounds and describes only the most recent call, so
         * conservativeWorld must follow bounds for the same face.
         */
        private int uncertainAxes;
        /**
         * Scratch arrays reused by each bounds call, so one Context must not be used by two
         * callers at once.
         */
        private final double[] min = new double[3];
        private final double[] max = new double[3];

        public Context(String kind, int width, CanopySettingsData settings,
                double from, double to) {
            if (!Double.isFinite(from) || !Double.isFinite(to) || from < 0.0
                    || from > 1.0 || to < 0.0 || to > 1.0) {
                throw new IllegalArgumentException("Canopy sweep interval");
            }
            interval = from != to;
            // Eight ulps of an upper estimate of the coordinate size; e.g. width 2 and depth 16
            // give max(1, 5) = 5, and 8·ulp(5) ≈ 7.1e-15.
            padding = 8.0 * Math.ulp(Math.max(1.0, width + settings.depth / 16.0 + 2.0));
            large = CanopySettingsData.supports(kind) && settings.openable;
            opening = kind.equals("canopy") || kind.equals("long_canopy");
            hinged = settings.motion != 0;
            // 105 degrees in radians
            double angle = 1.8325957145940461;
            double middle = angle / 2.0;
            halfCosDelta = Math.cos(middle) - 1.0;
            halfSin = Math.sin(middle);
            fullCosDelta = Math.cos(angle) - 1.0;
            fullSin = Math.sin(angle);
            determinant = halfCosDelta * fullSin - fullCosDelta * halfSin;
            // The smoothstep p²(3 − 2p) rises on [0, 1], so the smaller and larger progress values
            // give the ends of the swept angle; e.g. progress 0.5 gives angle/2.
            low = angle * Math.min(
                    from * from * (3.0 - 2.0 * from), to * to * (3.0 - 2.0 * to));
            high = angle * Math.max(
                    from * from * (3.0 - 2.0 * from), to * to * (3.0 - 2.0 * to));
            start = new CanopyTransform(kind, width, settings, from);
            finish = new CanopyTransform(kind, width, settings, to);
            zero = new CanopyTransform(kind, width, settings, 0.0);
            // Progress 0.5 maps to pose 0.5 and so to exactly half the angle, which matches
            // halfCosDelta and halfSin.
            half = new CanopyTransform(kind, width, settings, 0.5);
            end = new CanopyTransform(kind, width, settings, 1.0);
        }

        public int uncertainAxes() {
            return uncertainAxes;
        }

        public double padding() {
            return padding;
        }

        private static double coordinate(CanopyPoint p, int axis) {
            return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
        }

        /**
         * Returns a box holding the face at every progress between from and to. When from equals
         * to, it is just the box of that single pose.
         */
        public CanopyPhysics.Box bounds(CanopyFace face) {
            uncertainAxes = 0;
            // Matches the cases where CanopyTransform rotates: large canopies, and hinged shells
            // of opening kinds.
            boolean rotating = large
                    || opening && hinged && face.group.equals("shell");
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Double.POSITIVE_INFINITY;
                max[axis] = Double.NEGATIVE_INFINITY;
            }
            for (int vertex = 0; vertex < face.points(); vertex++) {
                CanopyPoint original = face.vertex(vertex);
                CanopyPoint startPoint = start.apply(original, face.group);
                CanopyPoint finishPoint = finish.apply(original, face.group);
                // Without rotation, each coordinate moves monotonically with progress (fixed, or
                // sliding by lift and travel), so the start and finish poses already bound it.
                CanopyPoint zeroPoint = rotating ? zero.apply(original, face.group) : startPoint;
                CanopyPoint halfPoint = rotating ? half.apply(original, face.group) : startPoint;
                CanopyPoint endPoint = rotating ? end.apply(original, face.group) : finishPoint;
                for (int axis = 0; axis < 3; axis++) {
                    double startValue = coordinate(startPoint, axis);
                    double finishValue = coordinate(finishPoint, axis);
                    double zeroValue = coordinate(zeroPoint, axis);
                    double halfValue = coordinate(halfPoint, axis);
                    double endValue = coordinate(endPoint, axis);
                    min[axis] = Math.min(min[axis], Math.min(startValue, finishValue));
                    max[axis] = Math.max(max[axis], Math.max(startValue, finishValue));
                    if (!rotating) {
                        continue;
                    }
                    // Solves A·halfCosDelta + B·halfSin = half − zero and A·fullCosDelta +
                    // B·fullSin = end − zero. A negative hinge angle only flips the sign of B, so
                    // the fit still holds.
                    double cosCoef = ((halfValue - zeroValue) * fullSin
                            - (endValue - zeroValue) * halfSin) / determinant;
                    double sinCoef = (halfCosDelta * (endValue - zeroValue)
                            - fullCosDelta * (halfValue - zeroValue)) / determinant;
                    // At θ = 0 the value is c + A, so c = zero − A.
                    double constant = zeroValue - cosCoef;
                    // A coordinate that does not depend on the angle, such as the coordinate along
                    // the hinge, keeps its endpoint bounds.
                    if (Math.abs(cosCoef) + Math.abs(sinCoef) < 1.0e-12) {
                        continue;
                    }
                    // The axis is marked whenever the fitted curve is in play over a real
                    // interval, even if no extremum lands inside it.
                    if (interval) {
                        uncertainAxes |= 1 << axis;
                    }
                    // A·cos θ + B·sin θ has its extremes at atan2(B, A) + kπ. Trying k from −2 to
                    // 2 covers every one that can fall in [0, angle] for any atan2 result.
                    double extremum = Math.atan2(sinCoef, cosCoef);
                    for (int turn = -2; turn <= 2; turn++) {
                        double theta = extremum + turn * Math.PI;
                        // The open range leaves the endpoints to the start and finish samples,
                        // which were added exactly.
                        if (theta > low && theta < high) {
                            double value = constant + cosCoef * Math.cos(theta)
                                    + sinCoef * Math.sin(theta);
                            min[axis] = Math.min(min[axis], value);
                            max[axis] = Math.max(max[axis], value);
                        }
                    }
                }
            }
            return new CanopyPhysics.Box(
                    min[0], min[1], min[2], max[0], max[1], max[2]);
        }
    }

    /**
     * Facings 4 and 5 swap x and z, so bits 0 and 2 trade places; e.g. 0b011 becomes 0b110.
     */
    public static int worldAxes(int axes, int facing) {
        return facing == 4 || facing == 5
                ? (axes & 2) | ((axes & 1) << 2) | ((axes & 4) >> 2)
                : axes;
    }

    /**
     * Pads the marked axes by the padding in local space, turns the box to the world, then moves
     * each marked world bound out by one more ulp to cover rounding in that step.
     */
    public static CanopyPhysics.Box conservativeWorld(
            Context context, CanopyPhysics.Box local, int facing, int x, int y, int z) {
        int axes = context.uncertainAxes();
        double p = context.padding();
        CanopyPhysics.Box expanded = new CanopyPhysics.Box(
                local.minX - ((axes & 1) != 0 ? p : 0.0),
                local.minY - ((axes & 2) != 0 ? p : 0.0),
                local.minZ - ((axes & 4) != 0 ? p : 0.0),
                local.maxX + ((axes & 1) != 0 ? p : 0.0),
                local.maxY + ((axes & 2) != 0 ? p : 0.0),
                local.maxZ + ((axes & 4) != 0 ? p : 0.0));
        CanopyPhysics.Box world = world(expanded, facing, x, y, z);
        int mapped = worldAxes(axes, facing);
        return new CanopyPhysics.Box(
                (mapped & 1) != 0 ? Math.nextDown(world.minX) : world.minX,
                (mapped & 2) != 0 ? Math.nextDown(world.minY) : world.minY,
                (mapped & 4) != 0 ? Math.nextDown(world.minZ) : world.minZ,
                (mapped & 1) != 0 ? Math.nextUp(world.maxX) : world.maxX,
                (mapped & 2) != 0 ? Math.nextUp(world.maxY) : world.maxY,
                (mapped & 4) != 0 ? Math.nextUp(world.maxZ) : world.maxZ);
    }

    /**
     * Turns the two local corners about the block centre and offsets them by the block position.
     */
    public static CanopyPhysics.Box world(
            CanopyPhysics.Box local, int facing, int x, int y, int z) {
        CanopyPoint a = CanopyTransform.rotate(
                new CanopyPoint(local.minX, local.minY, local.minZ), facing);
        CanopyPoint b = CanopyTransform.rotate(
                new CanopyPoint(local.maxX, local.maxY, local.maxZ), facing);
        return new CanopyPhysics.Box(a.x, a.y, a.z, b.x, b.y, b.z).offset(x, y, z);
    }

    private CanopySweepBounds() {
    }
}
