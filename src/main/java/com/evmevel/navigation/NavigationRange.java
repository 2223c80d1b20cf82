package com.evmevel.navigation;

/**
 * Range and radar radius rules for navigation observers.
 */
public final class NavigationRange {
    /** Base range of the standalone antenna. */
    public static final int SENTINEL_BASE = 500;
    /** Base range of the standalone dish. */
    public static final int SURVEY_BASE = 2000;
    /** Radar ring radius of the standalone antenna. */
    public static final int SENTINEL_RADAR_RADIUS = 128;
    /** Radar ring radius of the standalone dish. */
    public static final int SURVEY_RADAR_RADIUS = 256;
    private NavigationRange() {}

    /** Radar radius for a design; other designs have no radar. */
    public static int radarRadius(String design) {
        // Any other design, including null, yields 0.
        return "standalone_antenna".equals(design) ? SENTINEL_RADAR_RADIUS
                : "standalone_dish".equals(design) ? SURVEY_RADAR_RADIUS : 0;
    }

    /** True when an uncrouched point above sea level lies within the radius. */
    public static boolean detects(double seaLevel, double x, double y,
                                  double z, boolean crouched,
                                  int centerX, int centerZ, int radius) {
        double dx = x - centerX, dz = z - centerZ;
        // A radius of zero or below detects nothing; the rim counts, and a point exactly at sea
        // level does not.
        return radius > 0 && !crouched && y > seaLevel
                && dx*dx + dz*dz <= (double) radius * radius;
    }

    public static int radius(int base, double height) {
        return radius(base, height, 1D);
    }

    /**
     * Scales the base by height / 128, clamped to [0.125, 1], plus a bonus of
     * the extra linear scale (capped at 1) that grows from height 64 to 128.
     */
    public static int radius(int base, double height, double linearScale) {
        // Non-positive bases, non-finite inputs and scales below 1 give 0.
        if (base <= 0 || !Double.isFinite(height)
                || !Double.isFinite(linearScale) || linearScale < 1D) return 0;
        // Base 500, height 96, scale 1.5: altitude 0.75, bonus 0.5 × 0.5 = 0.25, radius 500. At
        // height 0 the floor gives 62.5, rounded to 63.
        double altitude = Math.max(0.125, Math.min(1D,
                height / 128D));
        double bankBonus = Math.min(1D, linearScale - 1D)
                * Math.max(0, Math.min(1D, (height - 64D) / 64D));
        return (int) Math.round(base * (altitude + bankBonus));
    }
}
