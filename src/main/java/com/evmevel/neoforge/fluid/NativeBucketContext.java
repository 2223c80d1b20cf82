package com.evmevel.neoforge.fluid;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

/**
 * Thread-local context naming the level and position an action runs for,
 * optionally with an incoming value. Nested contexts restore the previous one.
 */
public final class NativeBucketContext {

    /**
     * The position is held as BlockPos.asLong so that permits compares by value rather than by
     * BlockPos identity.
     */
    private record Entry(Object level, long position, Object incoming) { }

    /**
     * Each thread sees only its own entry, so contexts on different threads never interfere.
     */
    private static final ThreadLocal<Entry> CURRENT = new ThreadLocal<>();

    private NativeBucketContext() { }

    public static boolean permits(Object level, BlockPos target) {
        Entry current = CURRENT.get();
        // The level is compared by reference, not by equals.
        return current != null && current.level == level && current.position == target.asLong();
    }

    /** The incoming value of the current context, or {@code null}. */
    public static Object incoming() {
        Entry current = CURRENT.get();
        return current == null ? null : current.incoming;
    }

    public static <T> T with(Object level, BlockPos target, Supplier<T> action) {
        return with(level, target, null, action);
    }

    public static <T> T with(Object level, BlockPos target, Object incoming, Supplier<T> action) {
        // The finally block restores the outer entry even when the action throws, and removes the
        // slot rather than leaving a null behind.
        Entry previous = CURRENT.get();
        CURRENT.set(new Entry(level, target.asLong(), incoming));
        try {
            return action.get();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
