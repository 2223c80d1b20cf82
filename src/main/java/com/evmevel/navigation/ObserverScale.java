/*
 * Holds the size rules for the two observer designs: a dish has base width 3 and maximum 16, an
 * antenna has base width 2, maximum 8 and a height of twice its width. Any other design string is
 * not an observer, and the width-based methods throw for it.
 */
package com.evmevel.navigation;

/** Per-observer width rules and its saved tag name. */
public final class ObserverScale {
    public static final String WIDTH_TAG = "ObserverWidth";

    private ObserverScale() {
    }

    public static int baseWidth(String design) {
        return "standalone_dish".equals(design) ? 3
                : "standalone_antenna".equals(design) ? 2 : 0;
    }

    public static boolean observer(String design) {
        return baseWidth(design) != 0;
    }

    public static int maximumWidth(String design) {
        if (!observer(design)) {
            throw new IllegalArgumentException("Not an observer");
        }
        return "standalone_antenna".equals(design) ? 8 : 16;
    }

    /**
     * Example: an antenna with saved width 0 gets 2, with 5 gets 5, and with 9 throws because it
     * exceeds 8.
     */
    public static int width(String design, int savedWidth) {
        int base = baseWidth(design);
        if (base == 0) {
            throw new IllegalArgumentException("Not an observer");
        }
        // 0 stands for the base width.
        int width = savedWidth == 0 ? base : savedWidth;
        if (width < base || width > maximumWidth(design)) {
            throw new IllegalArgumentException("Invalid observer width");
        }
        return width;
    }

    public static int height(String design, int width) {
        int valid = width(design, width);
        return "standalone_antenna".equals(design) ? valid * 2 : valid;
    }

    /**
     * Scale relative to the base width; a dish saved at width 6 gives 2.0.
     */
    public static double linearScale(String design, int width) {
        return (double) width(design, width) / baseWidth(design);
    }
}
