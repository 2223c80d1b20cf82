package com.evmevel.physics;

/**
 * Pure aircraft attitude policy: pitch, bank and their rates, recovery and
 * flare behaviour.
 */
public final class AircraftAttitude {
    private AircraftAttitude() {}

    public static final float TRIM_PITCH = 45f;
    public static final float MAX_PITCH = 75f;
    public static final float MIN_PITCH = -85f;
    private static final float ROLL_RATE = 8.5f;

    /**
     * Applies a pitch input; beyond the trim pitch the result is eased back
     * toward trim, and it is clamped to the pitch limits.
     */
    public static float pitch(float current, float strokeDegrees) {
        float next = current + strokeDegrees;
        // Removes 8.5% of the excess over trim on each call. For example, 45 + 10 = 55 becomes
        // 54.15 before the clamp to -85..75.
        if (next > TRIM_PITCH) next -= (next - TRIM_PITCH) * 0.085f;
        return Math.max(MIN_PITCH, Math.min(MAX_PITCH, next));
    }

    /**
     * Finite-rate aileron integrator. Without roll input the rate is zero.
     */
    public static float rollRate(float current, int roll, double response) {
        if (roll == 0) return 0f;
        // Roll 1 with response 1 targets 8.5 × 0.79 = 6.715. The rate moves toward it by at most
        // 1.35 per call.
        float target = ROLL_RATE * roll * (float)(0.72 + 0.07 * response);
        return approach(current, target, 1.35f);
    }

    /** Always have authority when returning to trim, then finitely rate out. */
    public static float elevatorRate(float current, float target) {
        // With a zero target the step is at least |current|, so the rate reaches 0 in one call.
        // Otherwise the step is 34% of |target|, never below 0.01.
        float step = target == 0f ? Math.max(Math.abs(current), 0.01f)
                : Math.max(Math.abs(target) * 0.34f, 0.01f);
        // On a sign reversal the rate restarts from zero instead of first unwinding the opposite
        // rate.
        if (target != 0f && Math.signum(target) != Math.signum(current)) current = 0f;
        return approach(current, target, step);
    }
    /** Integrates the bank rate and wraps the result into [-180, 180). */
    public static float bank(float current, float rate) { return wrap(current + rate); }

    /** Moves the bank toward level by at most 4 degrees. */
    public static float levelBank(float current) { return approach(wrap(current), 0f, 4f); }

    /** Coordinated-turn approximation: turn rate follows the sine of the bank. */
    public static float coordinatedTurn(double bank, double response) {
        // bank is in radians. Response scales the rate by 0.95 + 0.30 × response.
        return (float)(Math.sin(bank) * (0.95 + 0.30 * response));
    }

    /** Sink caused by lift inclination; zero when upright. */
    public static double bankSink(double bank, double speed) {
        // The speed factor is capped at 0.28. For example, speed 10 gives 0.065 + 0.16 = 0.225,
        // times (1 - cos bank).
        return (1.0 - Math.cos(bank)) * Math.min(0.28, 0.065 + speed * 0.016);
    }

    /**
     * First-order glide/stall recovery that lowers the nose toward a glide
     * angle, steeper with more excess altitude when not gliding.
     */
    public static float recoveryPitch(float pitch, float elevator,
            double altitudeAboveTrim, boolean gliding) {
        // Gliding aims at -14 degrees. Otherwise the target is -5 minus up to 11 more; altitude 9
        // adds ln(10) × 1.35 ≈ 3.1, giving ≈ -8.1.
        float gravitySense = gliding ? 14f : 5f;
        if (!gliding) gravitySense += (float)Math.min(
                11.0, Math.log1p(altitudeAboveTrim) * 1.35);
        // The result never exceeds the elevator value.
        return Math.min(elevator, approach(
                pitch, -gravitySense, 2.25f));
    }

    /** Height at which the flare begins, bounded between 5 and 20. */
    public static double flareHeight(double hullLength, double sink) {
        // For example, hull 40 with sink 0.5 gives 6 + 5 = 11.
        return Math.min(20.0, Math.max(5.0, hullLength * 0.15 + 10.0 * Math.max(0.0, sink)));
    }

    /** Let thrust trim the tail down slowly instead of hinging the nose into grass. */
    public static float flarePitch(float current, double size) {
        // The target is a shallow nose-down angle capped at 4 degrees. Size 30 gives atan(0.75 /
        // 15) ≈ 2.9 degrees.
        double degrees = Math.toDegrees(Math.atan2(0.75, Math.max(1.0, size * 0.5)));
        return approach(current, (float)-Math.min(4.0, degrees), 2.25f);
    }

    /** Propulsion factor, reduced for pitch beyond the trim pitch. */
    public static double propulsion(float pitch) {
        // Full thrust up to 45 degrees, falling linearly to 0.35 at 75. For example, pitch 60
        // gives 0.675.
        return 1.0 - 0.65 * Math.min(1.0f, Math.max(0f, (pitch - TRIM_PITCH) / 30f));
    }

    public static boolean validPitch(float pitch) {
        return Float.isFinite(pitch) && pitch >= MIN_PITCH && pitch <= MAX_PITCH;
    }

    public static boolean validBank(float bank) {
        return Float.isFinite(bank) && bank >= -180f && bank < 180f;
    }

    public static float wrap(float degrees) {
        // Java's % keeps the dividend's sign, so both corrections may be needed. For example, 190
        // becomes -170 and -190 becomes 170, giving [-180, 180).
        degrees %= 360f;
        if (degrees >= 180f) degrees -= 360f;
        if (degrees < -180f) degrees += 360f;
        return degrees;
    }

    private static float approach(float current, float target, float maxStep) {
        // Moves at most maxStep and never overshoots the target.
        return current + Math.max(-maxStep, Math.min(maxStep, target - current));
    }
}
