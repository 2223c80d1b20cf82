package com.evmevel.navigation;

import java.util.ArrayList;

/** Reusable integer storage for layer-local atlas sampling. */
public final class CruiseScratch {
    /**
     * Only the pool last reset on the current thread is active.
     */
    private static final ThreadLocal<CruiseScratch> CURRENT = new ThreadLocal<>();
    private final ArrayList<int[]> arrays = new ArrayList<>();
    private int cursor;

    void reset() {
        cursor = 0;
        CURRENT.set(this);
    }

    void release() {
        CURRENT.remove();
    }

    /**
     * Returns null when no pool is active on this thread. Arrays may be longer than requested and
     * keep their old contents.
     */
    public static int[] allocate(int size) {
        CruiseScratch pool = CURRENT.get();
        if (pool == null) return null;

        // Hand out pooled arrays in call order, growing a slot when it is too small.
        int i = pool.cursor++;
        if (i == pool.arrays.size()) {
            // New slots hold at least 256 ints.
            pool.arrays.add(new int[Math.max(256, size)]);
        } else if (pool.arrays.get(i).length < size) {
            pool.arrays.set(i, new int[size]);
        }
        return pool.arrays.get(i);
    }
}
