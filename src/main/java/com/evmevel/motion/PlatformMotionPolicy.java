package com.evmevel.motion;

/**
 * Pure rules for platform-motion transport: header validity, sequence
 * ordering, and the client-side physical-plausibility gates.
 */
public final class PlatformMotionPolicy {

    private PlatformMotionPolicy() {}

    /** Header validity: same dimension, finite values, non-negative sequence. */
    public static boolean header(boolean sameDimension, long sequence, double x,
                                 double z, double before, double after) {
        // after is checked only through after - before. With a finite before, that value is finite
        // exactly when after is.
        return sameDimension
            && Double.isFinite(x) && Double.isFinite(z)
            && Double.isFinite(before) && Double.isFinite(after - before)
            && sequence >= 0;
    }

    /** Sequenced packets must advance past the previous one; unsequenced or first packets always pass. */
    public static boolean ordered(long sequence, boolean hasPrevious, long previous) {
        // Sequence 0 counts as unsequenced. With previous 7, sequences 6 and 7 are rejected and 8
        // passes.
        return sequence <= 0 || !hasPrevious || sequence > previous;
    }

    /**
     * Horizontal movement may not exceed 4 blocks per axis, the entity must be
     * within 0.75 blocks of the expected position, and its feet within half a
     * block of either support level.
     */
    public static boolean physical(boolean available, double velocityY, double currentX,
                                   double currentZ, double feet, double x, double z,
                                   double before, double after,
                                   double dx, double dz) {
        // The feet gate uses the nearer level. Feet 64.3 with before 64.0 and after 65.0 passes,
        // because 0.3 is within 0.5.
        return available && !(velocityY > 0.1)
            && Double.isFinite(dx) && Double.isFinite(dz)
            && !(Math.abs(dx) > 4 || Math.abs(dz) > 4)
            && Double.isFinite(after)
            && !(Math.abs(currentX - x) > 0.75
                || Math.abs(currentZ - z) > 0.75)
            && !(Math.min(Math.abs(feet - before),
                Math.abs(feet - after)) > 0.5);
    }
}
