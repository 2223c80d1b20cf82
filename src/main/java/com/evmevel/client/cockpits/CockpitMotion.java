/*
 * Turns a control's position, measured in detents from 0 to 3, into a rig part's value by linear
 * interpolation, and animates that position over ticks. Control keeps the previous and current
 * position so a frame can blend between ticks.
 */
package com.evmevel.client.cockpits;

/** Pure detent and interpolation math shared by rendering and controls. */
public final class CockpitMotion {

    private CockpitMotion() { }

    public static double clampDetent(double detent) {
        if (!Double.isFinite(detent)) throw new IllegalArgumentException("A detent must be finite");
        return Math.max(0.0D, Math.min(3.0D, detent));
    }

    public static double sample(double[] values, double detent) {
        if (values == null || values.length != 4)
            throw new IllegalArgumentException("Expected four detent values");
        double clamped = clampDetent(detent);
        // Capping at 2 keeps lower + 1 in range: detent 3 uses lower 2 and fraction 1, giving
        // values[3], while 1.25 gives values[1] + 0.25 * (values[2] - values[1]).
        int lower = Math.min(2, (int) Math.floor(clamped));
        double fraction = clamped - lower;
        return values[lower] + (values[lower + 1] - values[lower]) * fraction;
    }

    /** One independently animated control moving towards its target detent. */
    public static final class Control {
        private double previous;
        private double current;
        private int target;

        public Control(int initialDetent) { snapTo(initialDetent); }
        public void setTarget(int detent) {
            if (detent < 0 || detent > 3) throw new IllegalArgumentException("Detent must be 0, 1, 2 or 3");
            target = detent;
        }
        public void snapTo(int detent) { setTarget(detent); previous = current = detent; }
        public void tick(double detentsPerTick) {
            if (!Double.isFinite(detentsPerTick) || detentsPerTick <= 0.0D)
                throw new IllegalArgumentException("Animation speed must be positive");
            // Moves at most detentsPerTick toward target without passing it; at the target delta
            // is 0, so current stays put.
            previous = current;
            double delta = target - current;
            current += Math.copySign(Math.min(Math.abs(delta), detentsPerTick), delta);
        }
        public double interpolated(float partialTicks) {
            double weight = Math.max(0.0D, Math.min(1.0D, partialTicks));
            return previous + (current - previous) * weight;
        }
    }
}
