/*
 * Collects per-family render timings when system properties enable it, and appends them as CSV.
 * begin clears the data and starts recording. Callers pair start with end, which adds elapsed
 * nanoseconds and a call to the main or shadow bucket of a family. write stops recording, appends
 * non-empty buckets, then clears the map.
 */
package com.evmevel.client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Opt-in timing of render submissions per family, written as CSV. */
final class VehicleRenderProfile {
    /**
     * && binds tighter than ||, so this is on when both benchmark flags are set, or when
     * sceneProfile is set alone.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("evmevel.largeVehicleBenchmark")
                    && Boolean.getBoolean("evmevel.largeBenchmarkFamilies")
                    || Boolean.getBoolean("evmevel.sceneProfile");
    /** True between begin() and write(). */
    private static boolean recording;
    static boolean enabled() {
        return ENABLED;
    }

    private static final Map<Object, Bucket[]> families = new LinkedHashMap<>();

    private static final class Bucket { long nanos; long calls; }

    static void begin() {
        if (!ENABLED) return;
        families.clear();
        recording = true;
    }

    /**
     * Zero doubles as "not recording", and end ignores such a token.
     */
    static long start() { return recording ? System.nanoTime() : 0L; }

    static void end(Object family, boolean shadow, long started) {
        if (started == 0) return;
        long elapsed = System.nanoTime() - started;
        Bucket[] pair = families.get(family);
        if (pair == null) {
            // Cap the number of tracked families so the map stays bounded.
            if (families.size() >= 128) return;
            // Slot 0 accumulates main-pass time and slot 1 shadow-pass time.
            pair = new Bucket[] { new Bucket(), new Bucket() };
            families.put(family, pair);
        }
        Bucket bucket = pair[shadow ? 1 : 0];
        bucket.nanos += elapsed;
        ++bucket.calls;
    }

    static void write(File directory, String scene, int frames) throws IOException {
        if (!ENABLED) return;
        recording = false;
        File file = new File(directory, "vehicle-render-families.csv");
        // The header is written only when the file is new; every write appends rows.
        boolean header = !file.exists();
        try (PrintWriter out = new PrintWriter(
                new FileWriter(file, true))) {
            if (header) out.println("scene,pass,family,frames,calls,calls_per_frame,submission_mean_ms_per_frame");
            for (Map.Entry<Object, Bucket[]> entry : families.entrySet())
                for (int pass = 0; pass < 2; ++pass) {
                    Bucket b = entry.getValue()[pass];
                    if (b.calls == 0) continue;
                    Object key = entry.getKey();
                    String label = key instanceof Class ? ((Class<?>)key).getName() : key.toString();
                    // Per-frame values divide by frames; for example, 50 calls and 20,000,000 ns
                    // over 10 frames give 5.000 calls per frame and 2.000000 ms.
                    out.printf(Locale.ROOT, "%s,%s,%s,%d,%d,%.3f,%.6f%n", scene,
                            pass == 0 ? "main" : "shadow", label, frames,
                            b.calls, b.calls / (double)frames, b.nanos / 1.0e6 / frames);
                }
        }
        families.clear();
    }

    private VehicleRenderProfile() { }
}
