/*
 * Splits a budget over up to six output faces, each capped by its capacity, in repeated
 * equal-share rounds; a face drops out once full. For budget 10, faces 0 to 2 with capacities 2,
 * 10, 10 and start 0: share 3 gives 2, 3, 3, then share 1 gives 2, 4, 4.
 */
package com.evmevel.ports;

import java.util.Arrays;

public final class PortOutputBalance {
    private PortOutputBalance() {
    }

    /** Allocates complete resource units across acceptant selected faces, in the caller's stable rotary order. */
    public static void allocate(long budget, int outputMask, int start, long[] capacity, long[] granted) {
        // Arrays must be distinct, six long, start in 0 to 5 and the mask within six bits.
        if (budget < 0 || (outputMask & ~0x3f) != 0 || start < 0 || start >= 6
                || capacity == null || granted == null || capacity == granted
                || capacity.length != 6 || granted.length != 6) {
            throw new IllegalArgumentException("Invalid resource port budget");
        }
        for (long value : capacity) if (value < 0) {
            throw new IllegalArgumentException("Negative resource port acceptance");
        }
        Arrays.fill(granted, 0L);
        // Faces enter the active mask only when selected and with positive capacity.
        int active = 0;
        for (int side = 0; side < 6; side++) {
            if ((outputMask & (1 << side)) != 0 && capacity[side] > 0) {
                active |= 1 << side;
            }
        }
        while (budget > 0 && active != 0) {
            int count = Integer.bitCount(active);
            long share = budget / count;
            // When budget is below the active count, single units go to active faces in rotary
            // order from start; budget 2 over three faces from start 4 feeds the first two
            // reached.
            if (share == 0) {
                for (int offset = 0; offset < 6 && budget > 0; offset++) {
                    int side = (start + offset) % 6;
                    if ((active & (1 << side)) != 0) {
                        granted[side]++;
                        budget--;
                    }
                }
                break;
            }
            for (int offset = 0; offset < 6; offset++) {
                int side = (start + offset) % 6;
                if ((active & (1 << side)) == 0) continue;
                // The share is capped by remaining room, so budget left by full faces is shared
                // out in the next round.
                long amount = Math.min(share, capacity[side] - granted[side]);
                granted[side] += amount;
                budget -= amount;
                if (granted[side] == capacity[side]) active &= ~(1 << side);
            }
        }
    }
}
