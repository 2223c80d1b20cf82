/*
 * Stateless rules taking plain values instead of entities, so support checks can be evaluated and
 * tested without a world.
 */
package com.evmevel.motion;

/** Pure support-attribution rules. */
public final class PlatformSupportPolicy {

    private PlatformSupportPolicy() {}

    public static boolean available(boolean removed, boolean noClip, boolean riding,
                                    boolean flying) {
        return !removed && !noClip && !riding && !flying;
    }

    public static boolean eligible(boolean available, double verticalMotion) {
        return available && verticalMotion <= 0.1;
    }

    /**
     * Same cut as PlatformRiders' clipSupport but on heights: feet 64.0 with box 63.5..64.3 gives
     * 64.0, box 64.1..64.3 gives NaN, and a top of 64.6 stays 64.6.
     */
    public static double supportTop(double minY, double maxY, double feetY) {
        if (maxY > feetY && maxY - feetY <= 0.5) return minY >= feetY ? Double.NaN : feetY;
        return maxY;
    }

    /**
     * Ages 0 through 20 inclusive pass, and each horizontal axis may drift at most 0.75 from the
     * support.
     */
    public static boolean recent(boolean sameDimension, long ageTicks,
                                 double entityX, double entityZ,
                                 double supportX, double supportZ) {
        return sameDimension && ageTicks >= 0 && ageTicks <= 20
            && !(Math.abs(entityX - supportX) > 0.75)
            && !(Math.abs(entityZ - supportZ) > 0.75);
    }

    /**
     * The top must be within 0.001 of the expected height, and the support point may lie up to 0.3
     * outside the box's footprint.
     */
    public static boolean provenFloor(double minX, double maxX, double minZ,
                                      double maxZ, double top, double supportX,
                                      double supportZ, double expectedTop) {
        return !(Math.abs(top - expectedTop) > 0.001)
            && !(supportX < minX - 0.3 || supportX > maxX + 0.3
                || supportZ < minZ - 0.3 || supportZ > maxZ + 0.3);
    }

    /**
     * When overlap is set, a move toward the obstacle is shortened to the gap: bodyMax 1.0,
     * obstacleMin 1.2 and delta 0.5 give 0.2; moves away, or bodies already overlapping on this
     * axis, keep delta.
     */
    public static double axisOffset(double obstacleMin, double obstacleMax,
                                    double bodyMin, double bodyMax,
                                    double delta, boolean overlap) {
        if (overlap) {
            if (delta > 0 && bodyMax <= obstacleMin) {
                double gap = obstacleMin - bodyMax;
                if (gap < delta) delta = gap;
            } else if (delta < 0 && bodyMin >= obstacleMax) {
                double gap = obstacleMax - bodyMin;
                if (gap > delta) delta = gap;
            }
        }
        return delta;
    }
}
