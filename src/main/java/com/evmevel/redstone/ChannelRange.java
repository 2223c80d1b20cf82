/*
 * Validates channel numbers and the increments that shift them; only positive channels count as
 * enabled, and channel zero is left unchanged. shift checks the increment first, then adds in long
 * arithmetic so the 1..MAX_ID range test sees the true sum.
 */
package com.evmevel.redstone;

public final class ChannelRange {
    public static final int MAX_ID = Integer.MAX_VALUE;
    /**
     * Set one below MAX_ID, so channel 1 shifted by MAX_INCREMENT lands exactly on MAX_ID.
     */
    public static final int MAX_INCREMENT = Integer.MAX_VALUE - 1;
    public static final int INCREMENT_TEXT_LENGTH = 11;

    private ChannelRange() {
    }

    public static boolean enabled(int channel) {
        return channel > 0;
    }

    public static boolean validIncrement(int increment) {
        return increment >= -MAX_INCREMENT && increment <= MAX_INCREMENT;
    }

    public static int clampIncrement(int increment) {
        // Only values outside the bounds change; for example, Integer.MAX_VALUE becomes
        // 2147483646.
        return Math.max(-MAX_INCREMENT, Math.min(MAX_INCREMENT, increment));
    }

    public static void requireIncrement(int increment) {
        if (!validIncrement(increment)) {
            throw new IllegalArgumentException("Channel increment must be between -" + MAX_INCREMENT + " and " + MAX_INCREMENT);
        }
    }

    /**
     * Applies an increment only to enabled channels; channel zero stays zero.
     */
    public static int shift(int channel, int increment) {
        requireIncrement(increment);
        if (channel == 0) {
            return 0;
        }
        // Widening avoids wraparound: 2147483000 plus 1000 stays 2147484000 and is rejected
        // instead of becoming negative.
        long shifted = (long) channel + increment;
        // Negative channels fail as not enabled, and enabled ones may not be pushed to zero or
        // below.
        if (!enabled(channel) || shifted < 1L || shifted > MAX_ID) {
            throw new IllegalArgumentException("Channel " + channel + " cannot be shifted by " + increment
                    + "; enabled channels must remain within 1.." + Integer.MAX_VALUE);
        }
        return (int) shifted;
    }
}
