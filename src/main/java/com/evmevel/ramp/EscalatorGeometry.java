/*
 * Computes the escalator belt's speed, where each tread sits along its loop and how high it rides.
 * It builds its boxes from RampGeometry footprints and ControllerPlatform profiles. treads wraps a
 * travelled distance into a loop of planes blocks and lifts each tread by height.
 */
package com.evmevel.ramp;

import java.util.ArrayList;
import java.util.List;

/** The moving belt of an escalator: treads loop along a run of planes blocks, rising by end over it. */
public final class EscalatorGeometry {
    /** Belt speed in blocks per second by speed: 0 fast, 1 normal, 2 slow. */
    private static final double[] RATES = {2.0, 1.0, 0.5};

    private EscalatorGeometry() {
    }

    public static double rate(int speed) {
        return RATES[Math.max(0, Math.min(2, speed))];
    }

    /** Distance along the loop wrapped into one loop length; the period is given in pixels. */
    public static double phase(double distance, int periodPixels) {
        double period = periodPixels / 16.0;
        if (period <= 0) {
            return 0.0;
        }
        // Java's % keeps the sign of distance, so a negative remainder is moved up one period:
        // period 3 and distance -0.5 give 2.5.
        double wrapped = distance % period;
        return wrapped < 0 ? wrapped + period : wrapped;
    }

    public static double height(double along, int planes, int treadPixels, double end) {
        return height(along, planes, treadPixels, end, 0);
    }

    /** Rise at a distance along the run; the rise holds steady over each tread, like a stair. */
    public static double height(double along, int planes, int treadPixels, double end, int interpolation) {
        double tread = treadPixels / 16.0;
        // run spans from the first tread to the start of the last one; 4 planes with 8-pixel
        // treads give 3.5.
        double run = Math.max(tread, planes - tread);
        // The tiny term keeps an along that lands just under a tread boundary through rounding on
        // that tread. Along 1.3 with 0.5-block treads snaps to 1.0, giving profile(1.0 / 3.5);
        // along beyond run is clamped to full end inside profile.
        double snapped = Math.floor(Math.max(0.0, Math.min(planes, along)) / tread + 1.0E-9) * tread;
        return end * ControllerPlatform.profile(snapped / run, interpolation);
    }

    /**
     * The tread boxes of one cell of the run (row along it), in world coordinates, after the belt
     * moved by distance: each tread once where it is and once a loop behind, so a tread wrapping
     * past the end shows at the start.
     */
    public static List<RampGeometry.Box> treads(RampGeometry.Direction facing, int x, int y, int z, double low,
            double high, int row, int planes, int treadPixels, double end, double distance, int interpolation) {
        List<RampGeometry.Box> result = new ArrayList<>();
        double tread = treadPixels / 16.0, shift = phase(distance, planes * 16);
        boolean alongX = facing == RampGeometry.Direction.EAST || facing == RampGeometry.Direction.WEST;
        boolean reverse = facing == RampGeometry.Direction.NORTH || facing == RampGeometry.Direction.WEST;
        for (int step = 0; step < ControllerPlatform.treadCount(treadPixels); step++) {
            RampGeometry.Box footprint = RampGeometry.footprintPixels(facing, step, treadPixels, low, high);
            // The anchor is the tread's place on the loop after the belt moved, wrapped into
            // 0..planes.
            double anchor = phase(row + step * tread + shift, planes * 16);
            for (int copy = 0; copy < 2; copy++) {
                double at = anchor - copy * planes;
                // delta is the shift from the tread's resting place, negated for NORTH and WEST,
                // whose treads count from the far side.
                double delta = (at - row - step * tread) * (reverse ? -1 : 1);
                double lift = height(at, planes, treadPixels, end, interpolation);
                result.add(new RampGeometry.Box(
                        x + footprint.minX + (alongX ? delta : 0), y + low + lift, z + footprint.minZ + (alongX ? 0 : delta),
                        x + footprint.maxX + (alongX ? delta : 0), y + high + lift, z + footprint.maxZ + (alongX ? 0 : delta)));
            }
        }
        return result;
    }
}
