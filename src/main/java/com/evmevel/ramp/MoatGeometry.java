/*
 * Splits a block's box into tread bands along a face and moves each band between a closed pose and
 * an open pose. pieces cuts a box into bands, and step tells which tread a band belongs to.
 * transform and point turn a pose into smoothed progress and add a displacement that swings a row
 * forward along the face and down on a quarter arc, while a band's box blends from its closed
 * section (its span along the face mapped onto the height of a shape) to its own box. sweep bounds
 * that motion over a pose range, and boxes and sweeps run the whole chain for one block at x, y,
 * z.
 */
package com.evmevel.ramp;

import java.util.ArrayList;
import java.util.List;

/** Tread partitioning and motion math for a Moat. */
public final class MoatGeometry {
    private MoatGeometry() {}

    /**
     * Unit step on x for a face: EAST gives 1, WEST gives -1, every other direction 0; dz does the
     * same on z, with SOUTH as 1 and NORTH as -1.
     */
    private static int dx(RampGeometry.Direction d) {
        return d == RampGeometry.Direction.EAST ? 1 : d == RampGeometry.Direction.WEST ? -1 : 0;
    }

    private static int dz(RampGeometry.Direction d) {
        return d == RampGeometry.Direction.SOUTH ? 1 : d == RampGeometry.Direction.NORTH ? -1 : 0;
    }

    /**
     * Clamps to [0, 1]. Discrete values pass through unchanged; others go through the smoothstep
     * 3t² − 2t³, so motion starts and stops with zero slope, e.g. 0.25 gives 0.15625 and 0.5 stays
     * 0.5. The curve rises monotonically on [0, 1], so a pose range maps onto the progress range
     * between its two ends.
     */
    private static double progress(double value, boolean discrete) {
        value = Math.max(0.0, Math.min(1.0, value));
        return discrete ? value : value * value * (3.0 - (2.0 * value));
    }

    /** Split {@code local} into the tread bands of {@code face}. */
    public static List<RampGeometry.Box> pieces(RampGeometry.Direction face, RampGeometry.Box local, int treadPixels) {
        // treadPixels must pass validTreadPixels before treadCount is used; otherwise the call
        // throws IllegalArgumentException.
        if (!ControllerPlatform.validTreadPixels(treadPixels))
            throw new IllegalArgumentException("Invalid Moat tread size");
        List<RampGeometry.Box> result = new ArrayList<>();
        int count = ControllerPlatform.treadCount(treadPixels);
        for (int step = 0; step < count; step++) {
            // Each step's band is built with the box's own Y range, so only X and Z need clipping
            // below.
            RampGeometry.Box band =
                    RampGeometry.footprintPixels(face, step, treadPixels, local.minY, local.maxY);
            double minX = Math.max(local.minX, band.minX);
            double maxX = Math.min(local.maxX, band.maxX);
            double minZ = Math.max(local.minZ, band.minZ);
            double maxZ = Math.min(local.maxZ, band.maxZ);
            // An overlap of 1e-8 or less on X or Z counts as empty, so bands that only touch the
            // box yield no piece; a box outside every band gives an empty list.
            if (maxX - minX > 1.0e-8 && maxZ - minZ > 1.0e-8)
                result.add(new RampGeometry.Box(minX, local.minY, minZ, maxX, local.maxY, maxZ));
        }
        return result;
    }

    /** The tread occupied by the center of a piece produced by {@link #pieces}. */
    public static int step(RampGeometry.Direction face, RampGeometry.Box piece, int treadPixels) {
        // Midpoint of the band along the face axis, x for EAST and WEST and z otherwise, in the
        // block-local units that pieces works in.
        double center = dx(face) != 0 ? (piece.minX + piece.maxX) / 2.0
                : (piece.minZ + piece.maxZ) / 2.0;
        // For WEST and NORTH the axis runs backwards, so the midpoint is mirrored within the block
        // to count treads from the same side.
        if (dx(face) < 0 || dz(face) < 0) center = 1.0 - center;
        // A tread is treadPixels sixteenths of a block wide; e.g. treadPixels 4 and midpoint 0.3
        // give floor(1.2) = 1, while for NORTH the mirrored 0.7 gives 2. The result is clamped to
        // [0, treadCount − 1].
        return Math.max(0, Math.min(ControllerPlatform.treadCount(treadPixels) - 1,
                (int) Math.floor(center * 16.0 / treadPixels)));
    }

    /**
     * Offset from offsetPixels for this row and step at the given height; every other argument is
     * fixed, so the start and end offsets differ only through height.
     */
    private static double contribution(int row, int step, int length, int treadPixels, double height,
            int interpolation) {
        return ControllerPlatform.offsetPixels(
                row, step, length, treadPixels, 0.0, height, 1.0, false, true, interpolation);
    }

    /**
     * With p the progress, forward = row·sin(pπ/2) + skew·(1 − p) and vertical = −row·(1 −
     * cos(pπ/2)) + rise·p, where skew and rise are the contributions at the start and end heights.
     * At p = 0 only the skew shift applies; at p = 1 the row sits row blocks forward and row
     * blocks lower, plus rise. E.g. row 2, p 0.5: forward 1.414 + 0.5·skew, vertical −0.586 +
     * 0.5·rise.
     */
    private static double[] displacement(RampGeometry.Direction face, int baseY, int length,
            int treadPixels, double start, double end,
            double progress, int interpolation, int sourceY, int step) {
        int row = sourceY - baseY;
        double horizontal = row * Math.sin(progress * Math.PI / 2.0)
                + contribution(row, step, length, treadPixels, start,
                        interpolation) * (1.0 - progress);
        double vertical = -row * (1.0 - Math.cos(progress * Math.PI / 2.0))
                + contribution(row, step, length, treadPixels, end,
                        interpolation) * progress;
        // The forward amount goes onto x or z with the face's sign; a direction with neither a dx
        // nor a dz step gets no horizontal shift.
        return new double[] {dx(face) * horizontal, vertical, dz(face) * horizontal};
    }

    /** Move one point of a tread to the given pose. */
    public static double[] point(RampGeometry.Direction face, int baseY, int length,
            int treadPixels, double start, double end, double pose,
            boolean discrete, int interpolation, int sourceY, int step, double x, double y, double z) {
        // Applies the same motion that transform and at use, so single points stay in step with
        // the moved boxes.
        double[] delta = displacement(face, baseY, length, treadPixels, start,
                end, progress(pose, discrete), interpolation, sourceY, step);
        return new double[] {x + delta[0], y + delta[1], z + delta[2]};
    }

    /** Maps the piece's span along the face onto the height of {@code shape}. */
    private static RampGeometry.Box closed(RampGeometry.Direction face,
            RampGeometry.Box piece, RampGeometry.Box shape) {
        boolean xAxis = dx(face) != 0;
        boolean reversed = dx(face) < 0 || dz(face) < 0;
        double begin = xAxis ? shape.minX : shape.minZ;
        double terminal = xAxis ? shape.maxX : shape.maxZ;
        double pieceBegin = xAxis ? piece.minX : piece.minZ;
        double pieceEnd = xAxis ? piece.maxX : piece.maxZ;
        // Fractions along the shape's face axis of the piece's near and far edges, counted from
        // the opposite end for WEST and NORTH. E.g. EAST, shape x 0..1, piece x 0.25..0.5 gives
        // 0.25..0.5; the same piece facing WEST gives 0.5..0.75.
        double minimum = reversed ? (terminal - pieceEnd) / (terminal - begin)
                : (pieceBegin - begin) / (terminal - begin);
        double maximum = reversed ? (terminal - pieceBegin) / (terminal - begin)
                : (pieceEnd - begin) / (terminal - begin);
        // Keeps the whole X and Z extent of shape and takes those fractions of its height, so
        // bands lying side by side along the face end up stacked one above another.
        return new RampGeometry.Box(shape.minX, shape.minY + (shape.maxY - shape.minY) * minimum,
                shape.minZ, shape.maxX, shape.minY + (shape.maxY - shape.minY) * maximum,
                shape.maxZ);
    }

    private static RampGeometry.Box blend(RampGeometry.Box state, RampGeometry.Box tread,
            double progress) {
        // Interpolates every bound linearly: progress 0 gives state and 1 gives tread.
        return new RampGeometry.Box(
                state.minX + (tread.minX - state.minX) * progress,
                state.minY + (tread.minY - state.minY) * progress,
                state.minZ + (tread.minZ - state.minZ) * progress,
                state.maxX + (tread.maxX - state.maxX) * progress,
                state.maxY + (tread.maxY - state.maxY) * progress,
                state.maxZ + (tread.maxZ - state.maxZ) * progress);
    }

    /** The unit cell around a piece, spanning the piece's height. */
    private static RampGeometry.Box defaultShape(RampGeometry.Box piece, int sourceY) {
        // The 1e-8 nudge puts a minX or minZ that rounding left just below a whole number into
        // that number's cell rather than the one below.
        double cellX = Math.floor(piece.minX + 1.0e-8);
        double cellZ = Math.floor(piece.minZ + 1.0e-8);
        return new RampGeometry.Box(
                cellX, piece.minY, cellZ, cellX + 1.0, piece.maxY, cellZ + 1.0);
    }

    /**
     * Exposes the closed section, which is the box a piece blends from at progress 0.
     */
    public static RampGeometry.Box storedSection(RampGeometry.Direction face,
            RampGeometry.Box piece, RampGeometry.Box shape) {
        return closed(face, piece, shape);
    }

    public static RampGeometry.Box transform(RampGeometry.Direction face, int baseY, int length,
            int treadPixels, double start, double end, double pose,
            boolean discrete, int interpolation, int sourceY, int step, RampGeometry.Box original) {
        // Uses the unit cell around the piece, at the piece's own height, as the shape.
        return transform(face, baseY, length, treadPixels, start, end,
                pose, discrete, interpolation, sourceY, step, original, defaultShape(original, sourceY));
    }

    public static RampGeometry.Box transform(RampGeometry.Direction face, int baseY, int length,
            int treadPixels, double start, double end, double pose,
            boolean discrete, int interpolation, int sourceY, int step,
            RampGeometry.Box original, RampGeometry.Box shape) {
        return at(face, baseY, length, treadPixels, start, end,
                progress(pose, discrete), interpolation, sourceY, step, original,
                closed(face, original, shape));
    }

    private static RampGeometry.Box at(RampGeometry.Direction face, int baseY, int length,
            int treadPixels, double start, double end, double progress,
            int interpolation, int sourceY, int step, RampGeometry.Box original,
            RampGeometry.Box stored) {
        // At progress 0 the box is the closed section and at 1 it is the piece itself; the
        // displacement then moves both corners equally, so it shifts the box without resizing it.
        RampGeometry.Box section = blend(stored, original, progress);
        double[] delta = displacement(face, baseY, length, treadPixels, start,
                end, progress, interpolation, sourceY, step);
        return new RampGeometry.Box(section.minX + delta[0], section.minY + delta[1],
                section.minZ + delta[2], section.maxX + delta[0], section.maxY + delta[1],
                section.maxZ + delta[2]);
    }

    /**
     * Bounds of a piece over every pose between {@code fromPose} and {@code toPose}.
     * Besides both ends, samples the progress values where a face of the box reaches
     * an extremum.
     */
    public static RampGeometry.Box sweep(RampGeometry.Direction face, int baseY, int length,
            int treadPixels, double start, double end,
            double fromPose, double toPose, boolean discrete, int interpolation,
            int sourceY, int step, RampGeometry.Box original) {
        return sweep(face, baseY, length, treadPixels, start, end,
                fromPose, toPose, discrete, interpolation, sourceY, step, original,
                defaultShape(original, sourceY));
    }

    public static RampGeometry.Box sweep(RampGeometry.Direction face, int baseY, int length,
            int treadPixels, double start, double end,
            double fromPose, double toPose, boolean discrete, int interpolation,
            int sourceY, int step, RampGeometry.Box original, RampGeometry.Box shape) {
        // Works in progress rather than in pose; because the smoothing is monotonic, the pose
        // range covers exactly the progress values between from and to.
        double from = progress(fromPose, discrete);
        double to = progress(toPose, discrete);
        double min = Math.min(from, to), max = Math.max(from, to);
        int row = sourceY - baseY;
        RampGeometry.Box stored = closed(face, original, shape);
        // These are the same skew and rise that displacement uses for this row; they do not depend
        // on progress, so they are computed once.
        double skew = contribution(row, step, length, treadPixels, start, interpolation);
        double rise = contribution(row, step, length, treadPixels, end, interpolation);
        List<Double> isolated = new ArrayList<>();
        isolated.add(min);
        isolated.add(max);
        double[] storedBounds = {stored.minX, stored.minY, stored.minZ,
                stored.maxX, stored.maxY, stored.maxZ};
        double[] originalBounds = {original.minX, original.minY, original.minZ,
                original.maxX, original.maxY, original.maxZ};
        // Each bound equals its stored value plus base·t plus the displacement term, where base is
        // the change from closed to original. With row 0 the displacement is linear in t, so the
        // two ends suffice; interior extrema are searched only when row > 0.
        if (row > 0) {
            for (int coordinate = 0; coordinate < 6; coordinate++) {
                int axis = coordinate % 3;
                double base = originalBounds[coordinate] - storedBounds[coordinate];
                if (axis == 1) {
                    // Vertical bound: (base + rise) * t - row * (1 - cos(t*pi/2)) has its
                    // extremum where its derivative vanishes.
                    double sinValue = (base + rise) / (row * Math.PI / 2.0);
                    // t lies in [0, 1], so tπ/2 lies in [0, π/2], where sine is in [0, 1]; a value
                    // outside that range has no root there. E.g. row 2 and base + rise 1.5 give
                    // sin = 1.5/π ≈ 0.477 and t ≈ 0.317.
                    if (sinValue >= 0.0 && sinValue <= 1.0) {
                        double candidate = Math.asin(sinValue) / (Math.PI / 2.0);
                        if (candidate > min && candidate < max) isolated.add(candidate);
                    }
                } else {
                    // A horizontal bound is stored + base·t + sign·(row·sin(tπ/2) + skew·(1 − t)).
                    // Its derivative vanishes where cos(tπ/2) = (skew − base·sign)/(row·π/2). An
                    // axis the face does not move along is linear in t and is skipped.
                    int sign = axis == 0 ? dx(face) : dz(face);
                    if (sign == 0) continue;
                    double cosValue = (skew - base * sign) / (row * Math.PI / 2.0);
                    if (cosValue < 0.0 || cosValue > 1.0) continue;
                    double candidate = Math.acos(cosValue) / (Math.PI / 2.0);
                    if (candidate > min && candidate < max) isolated.add(candidate);
                }
            }
        }
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        // Each bound reaches its extreme over the range at an end or at a recorded root, so the
        // union of the boxes at these progress values bounds the whole sweep.
        for (double isolatedParameter : isolated) {
            RampGeometry.Box box =
                    at(face, baseY, length, treadPixels, start, end,
                            isolatedParameter, interpolation, sourceY, step, original, stored);
            minX = Math.min(minX, box.minX); minY = Math.min(minY, box.minY);
            minZ = Math.min(minZ, box.minZ); maxX = Math.max(maxX, box.maxX);
            maxY = Math.max(maxY, box.maxY); maxZ = Math.max(maxZ, box.maxZ);
        }
        return new RampGeometry.Box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Transformed tread pieces of the block at {@code x, y, z}. */
    public static List<RampGeometry.Box> boxes(RampGeometry.Direction face,
            int minAlong, int baseY, int length, int treadPixels,
            double low, double high, double start, double end, double pose, boolean discrete,
            int x, int y, int z) {
        // Passes interpolation 0 on to offsetPixels.
        return boxes(face, minAlong, baseY, length, treadPixels, low, high,
                start, end, pose, discrete, 0, x, y, z);
    }

    public static List<RampGeometry.Box> boxes(RampGeometry.Direction face,
            int minAlong, int baseY, int length, int treadPixels,
            double low, double high, double start, double end, double pose, boolean discrete,
            int interpolation,
            int x, int y, int z) {
        List<RampGeometry.Box> result = new ArrayList<>();
        // Bands are cut from the block-local box between low and high, and step is found on that
        // local band. The box itself is moved to x, y, z, and the shape is the block's own box, so
        // each closed section spans that band's fraction of the block's height.
        for (RampGeometry.Box tread : pieces(face,
                new RampGeometry.Box(0, low, 0, 1, high, 1),
                treadPixels)) {
            // The block's y serves as sourceY, so every band of one block shares the row y −
            // baseY.
            result.add(transform(face, baseY, length, treadPixels,
                    start, end, pose, discrete, interpolation,
                    y, step(face, tread, treadPixels),
                    world(tread, x, y, z),
                    new RampGeometry.Box(x, y + low, z,
                            x + 1, y + high, z + 1)));
        }
        return result;
    }

    public static List<RampGeometry.Box> sweeps(RampGeometry.Direction face,
            int baseY, int length, int treadPixels,
            double low, double high, double start, double end, double fromPose, double toPose,
            boolean discrete, int interpolation,
            int x, int y, int z) {
        List<RampGeometry.Box> result = new ArrayList<>();
        for (RampGeometry.Box tread : pieces(face,
                new RampGeometry.Box(0, low, 0, 1, high, 1),
                treadPixels)) {
            // Cuts bands the same way as boxes, but each band yields its bounds over the pose
            // range instead of one pose.
            result.add(sweep(face, baseY, length, treadPixels,
                    start, end, fromPose, toPose, discrete, interpolation,
                    y, step(face, tread, treadPixels),
                    world(tread, x, y, z),
                    new RampGeometry.Box(x, y + low, z,
                            x + 1, y + high, z + 1)));
        }
        return result;
    }

    /**
     * Shifts a block-local box by the block position.
     */
    public static RampGeometry.Box world(RampGeometry.Box piece, int x, int y, int z) {
        return new RampGeometry.Box(x + piece.minX, y + piece.minY, z + piece.minZ,
                x + piece.maxX, y + piece.maxY, z + piece.maxZ);
    }
}
