/*
 * Box-filters four packed ARGB texels into one. Each texel's colour counts in proportion to its
 * alpha, so fully transparent texels add no colour.
 */
package com.evmevel.render;

/** Averages four texels, weighting each colour by its alpha.*/
public final class TranslucentMip {
    private TranslucentMip() {
    }

    public static int average(int first, int second, int third, int fourth) {
        int alpha = 0;
        int red = 0;
        int green = 0;
        int blue = 0;

        // The unsigned shift yields alpha 0 to 255 with no sign extension. Channel sums peak at 4
        // * 255 * 255, so int cannot overflow.
        int sample = first >>> 24;
        alpha += sample;
        red += sample * ((first >> 16) & 255);
        green += sample * ((first >> 8) & 255);
        blue += sample * (first & 255);

        sample = second >>> 24;
        alpha += sample;
        red += sample * ((second >> 16) & 255);
        green += sample * ((second >> 8) & 255);
        blue += sample * (second & 255);

        sample = third >>> 24;
        alpha += sample;
        red += sample * ((third >> 16) & 255);
        green += sample * ((third >> 8) & 255);
        blue += sample * (third & 255);

        sample = fourth >>> 24;
        alpha += sample;
        red += sample * ((fourth >> 16) & 255);
        green += sample * ((fourth >> 8) & 255);
        blue += sample * (fourth & 255);

        // All-transparent input gives 0. For two opaque reds and two clear texels, alpha is 510
        // and red is 130050 / 510 = 255, so the result is 0x7FFF0000.
        return alpha == 0 ? 0 : (alpha / 4) << 24
                | (red / alpha) << 16
                | (green / alpha) << 8
                | (blue / alpha);
    }
}
