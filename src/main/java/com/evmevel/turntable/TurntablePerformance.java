/*
 * Times named code sections per thread: a caller takes a timestamp from start and passes it to end
 * with a section name. end records the elapsed time in that thread's per-section Samples. Once ten
 * seconds have passed since the window began, it logs the count, mean, recent 95th percentile and
 * max in microseconds, then resets the window.
 */
package com.evmevel.turntable;

import com.evmevel.EvmeVel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Optional measurement for turntable control work. Enable with
 * {@code -Dvandorlabs.profileTurntables=true}; output is logged at most once
 * every 10 seconds per section and thread.
 */
public final class TurntablePerformance {
    /**
     * Read once at class load, so later property changes have no effect.
     */
    public static final boolean ENABLED = Boolean.getBoolean("evmevel.profileTurntables");
    /**
     * Per-thread maps avoid locking.
     */
    private static final ThreadLocal<Map<String, Samples>> SAMPLES = ThreadLocal.withInitial(LinkedHashMap::new);

    private TurntablePerformance() {
    }

    public static long start() {
        return ENABLED ? System.nanoTime() : 0L;
    }

    public static void end(String section, long start) {
        if (!ENABLED) return;
        long now = System.nanoTime(), elapsed = now - start;
        Samples s = SAMPLES.get().computeIfAbsent(section, k -> new Samples());
        // Ring buffer: the 600th call writes slot 87 (599 % 512).
        s.values[s.count % s.values.length] = elapsed;
        s.count++;
        s.total += elapsed;
        s.max = Math.max(s.max, elapsed);
        if (now - s.started < 10_000_000_000L) return;
        // Before 512 calls, only the filled slots are copied.
        long[] sorted = Arrays.copyOf(s.values, Math.min(s.count, s.values.length));
        Arrays.sort(sorted);
        EvmeVel.logger.info("Turntable CPU {} thread={} calls={} mean-us={} recent-p95-us={} max-us={}",
                section, Thread.currentThread().getName(), s.count, s.total / s.count / 1_000,
                sorted[(sorted.length - 1) * 95 / 100] / 1_000, s.max / 1_000);
        // The values array is left as it is, because new writes restart at slot 0 and are the only
        // slots copied.
        s.count = 0;
        s.max = 0;
        s.total = 0;
        s.started = now;
    }

    private static final class Samples {
        final long[] values = new long[512];
        int count;
        long total, max;
        long started = System.nanoTime();
    }
}
