/*
 * Holds bit flags for power and item connection faces, combined into one int mask; power tells
 * whether either power bit is set.
 */
package com.evmevel.machines;

public final class SynthesisConnections {
    public static final int POWER_REAR = 1;
    public static final int POWER_BOTTOM = 1 << 1;
    public static final int ITEM_REAR = 1 << 2;
    public static final int ITEM_SIDE = 1 << 3;
    public static final int ITEM_BOTTOM = 1 << 4;

    private SynthesisConnections() {
    }

    public static boolean power(int mask) {
        // For example, mask ITEM_REAR | POWER_BOTTOM (6) gives true.
        return (mask & (POWER_REAR | POWER_BOTTOM)) != 0;
    }
}
