package com.evmevel.persistence;

/**
 * The packed block position of the 1.12 saves: signed x in the top 26 bits, y in the middle 12 and
 * z in the low 26.
 */
public final class LegacyBlockPosition {
    private LegacyBlockPosition() {
    }

    public static long pack(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) y & 0xFFFL) << 26 | (long) z & 0x3FFFFFFL;
    }

    public static int x(long packed) {
        return (int) (packed >> 38);
    }

    public static int y(long packed) {
        return (int) (packed << 26 >> 52);
    }

    public static int z(long packed) {
        return (int) (packed << 38 >> 38);
    }
}
