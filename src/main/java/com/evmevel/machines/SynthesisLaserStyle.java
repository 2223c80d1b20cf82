/*
 * Computes an ARGB colour for a beam index at a given time, using two phase-shifted sine waves so
 * each channel moves within a fixed band.
 */
package com.evmevel.machines;

public final class SynthesisLaserStyle {
    private SynthesisLaserStyle() {
    }

    public static int color(int beam, double now) {
        double phase = beam * 2.399963229728653;
        double warmth = 0.5 + 0.5 * Math.sin(now * 0.031 + phase);
        double glow = 0.5 + 0.5 * Math.sin(now * 0.047 + phase * 1.71);
        int red = 250 + (int) Math.round(5 * glow);
        int green = 108 + (int) Math.round(48 * warmth);
        int blue = 86 + (int) Math.round(32 * warmth);
        int alpha = 156 + (int) Math.round(40 * glow);
        // Channels stay within red 250-255, green 108-156, blue 86-118 and alpha 156-196, so each
        // fits in its byte before shifting.
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
