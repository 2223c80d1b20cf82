package com.evmevel.render;

import java.util.HashMap;
import java.util.Map;

public final class GlassPanePixels {

    public static final int NATIVE_ALPHA_FLOOR = 27;

    private GlassPanePixels() {}

    public static int singleAlpha(int alpha) {
        if (alpha < 0 || alpha > 255) throw new IllegalArgumentException("Alpha outside byte range");
        // Squares the residual transparency, rounded to the nearest byte.
        int residual = 255 - alpha;
        // Equals the coverage of two stacked layers of this alpha, e.g. 128 gives 255 - 16256 /
        // 255 = 192. 0 stays 0 and 255 stays 255.
        return 255 - ((residual * residual + 127) / 255);
    }

    public static int single(int pixel) {
        return singleAlpha(pixel >>> 24) << 24 | (pixel & 0x00FFFFFF);
    }

    // Raises any nonzero alpha below the floor up to the floor.
    public static int floor(int pixel) {
        int alpha = pixel >>> 24;
        // Alpha 0 is left alone so fully transparent pixels stay transparent. Only 1 to 26 are
        // raised.
        return alpha > 0 && alpha < NATIVE_ALPHA_FLOOR
                ? (NATIVE_ALPHA_FLOOR << 24) | (pixel & 0x00FFFFFF)
                : pixel;
    }

    public static int nativePixel(int sourcePixel, boolean tempered) {
        // Tempering runs first, so the floor applies to the final alpha.
        return floor(tempered ? single(sourcePixel) : sourcePixel);
    }

    // Most frequent pixel value; on a tie the value that reached the count first wins.
    public static int dominant(int[] pixels) {
        if (pixels.length == 0) return 0;
        Map<Integer, Integer> counts = new HashMap<>();
        int best = pixels[0];
        // Starting at 0 lets the first pixel take the lead. An empty array returns 0.
        int bestCount = 0;
        for (int pixel : pixels) {
            int count = counts.getOrDefault(pixel, 0) + 1;
            counts.put(pixel, count);
            if (count > bestCount) {
                best = pixel;
                bestCount = count;
            }
        }
        return best;
    }
}
