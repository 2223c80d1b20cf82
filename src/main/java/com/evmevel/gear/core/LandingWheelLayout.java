/*
 * Maps each of four wheel cells to a fixed offset from the facing: the part's low bit moves one
 * block sideways and its high bit one block up.
 */
package com.evmevel.gear.core;

/** Exact world offsets for each attached wheel cell in the 2x2 landing pad. */
public final class LandingWheelLayout {
    private LandingWheelLayout() {}

    private static void check(int facing, int part) {
        if (facing < 0 || facing > 3 || part < 0 || part > 3) {
            throw new IllegalArgumentException("Invalid wheel cell");
        }
    }

    public static int x(int facing, int part) {
        check(facing, part);
        // Example: facing 0 with part 3 gives x = -1; facings 1 and 3 always give 0.
        return (part & 1) * (facing == 0 ? -1 : facing == 2 ? 1 : 0);
    }

    public static int y(int part) {
        check(0, part);
        return part >> 1;
    }

    public static int z(int facing, int part) {
        check(facing, part);
        return (part & 1) * (facing == 1 ? -1 : facing == 3 ? 1 : 0);
    }
}
