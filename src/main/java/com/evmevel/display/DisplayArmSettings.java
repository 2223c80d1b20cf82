/*
 * Immutable set of eight placement values: two flags, three offsets and three angles in degrees.
 * The constructor clamps rather than rejects, while valid reports whether raw values already lie
 * in range; equals and hashCode compare the clamped fields.
 */
package com.evmevel.display;

/** Display arm placement settings, clamped to their allowed ranges. */
public final class DisplayArmSettings {
    /**
     * Offset range for right, height and forward, in the units of the geometry's 16-unit cell.
     */
    public static final int MIN_OFFSET = -32;
    public static final int MAX_OFFSET = 32;
    /**
     * Forward 4 places the display 4 units in front of the cell center along its facing.
     */
    public static final DisplayArmSettings DEFAULT = new DisplayArmSettings(false, false, 0, 0, 4, 0, 0, 0);

    public final boolean half, input;
    public final int right, height, forward, yaw, pitch, roll;

    public DisplayArmSettings(boolean half, boolean input, int right, int height, int forward, int yaw, int pitch, int roll) {
        this.half = half;
        this.input = input;
        this.right = clamp(right, MIN_OFFSET, MAX_OFFSET);
        this.height = clamp(height, MIN_OFFSET, MAX_OFFSET);
        this.forward = clamp(forward, MIN_OFFSET, MAX_OFFSET);
        // Angles are clamped, not wrapped: a yaw of 190 becomes 180.
        this.yaw = clamp(yaw, -180, 180);
        this.pitch = clamp(pitch, -90, 90);
        this.roll = clamp(roll, -180, 180);
    }

    /**
     * Checks the same ranges the constructor clamps to, so it returns true exactly when
     * construction would change no value.
     */
    public static boolean valid(boolean half, boolean input, int right, int height, int forward,
                                int yaw, int pitch, int roll) {
        return right >= MIN_OFFSET && right <= MAX_OFFSET && height >= MIN_OFFSET && height <= MAX_OFFSET
                && forward >= MIN_OFFSET && forward <= MAX_OFFSET
                && yaw >= -180 && yaw <= 180 && pitch >= -90 && pitch <= 90 && roll >= -180 && roll <= 180;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    @Override public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof DisplayArmSettings)) return false;
        DisplayArmSettings s = (DisplayArmSettings)object;
        return half == s.half && input == s.input && right == s.right && height == s.height && forward == s.forward
                && yaw == s.yaw && pitch == s.pitch && roll == s.roll;
    }

    @Override public int hashCode() {
        // Folds both flags, then each int, with the 31 multiplier, over the same fields equals
        // compares.
        int result = ((half ? 1 : 0) * 31) + (input ? 1 : 0);
        for (int value : new int[] {right, height, forward, yaw, pitch, roll}) result = 31 * result + value;
        return result;
    }
}
