package com.evmevel.render;

/** Lighting helpers for housing faces. */
public final class HousingLightPolicy {

    private HousingLightPolicy() {}

    // Takes the maximum of the upper and lower 16-bit halves separately.
    public static int max(int local, int neighbor) {
        // Halves compare as unsigned values, e.g. 0x00050003 and 0x00020007 give 0x00050007.
        return Math.max(local >>> 16, neighbor >>> 16) << 16
                | Math.max(local & 0xFFFF, neighbor & 0xFFFF);
    }
}
