/*
 * Collects nanosecond timings and other values, keyed by phase and name, for one vehicle chosen
 * during the boarding-coldclose phase, and prints sorted summary statistics on dump(). When the
 * system property is unset, selecting and recording do nothing.
 */
package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Samples are recorded only when the evmevel.checkVehicleAnimation system property is set. */
public final class VehicleAnimationDiagnostics {
    public static final boolean ENABLED = Boolean.getBoolean("evmevel.checkVehicleAnimation");
    public static volatile java.util.UUID selected;
    public static volatile String phase = "setup";
    private static final Map<String, List<Long>> samples = new TreeMap<>();

    private VehicleAnimationDiagnostics() {}

    public static void selectInstall(EntityGroundVehicle craft) {
        // Picks the first vehicle seen with field_72995_K false in that phase; selected then stays
        // fixed.
        if (ENABLED && selected == null && !craft.field_70170_p.field_72995_K
                && "boarding-coldclose".equals(phase)) selected = craft.func_110124_au();
    }

    public static long start(EntityGroundVehicle craft) {
        // Zero is the sentinel that makes elapsed() skip recording, whether for other vehicles or
        // when disabled.
        return ENABLED && craft != null && craft.func_110124_au().equals(selected) ? System.nanoTime() : 0L;
    }

    public static void elapsed(EntityGroundVehicle craft, String name, long start) {
        if (start == 0L) return;
        value((craft.field_70170_p.field_72995_K ? "client/" : "server/") + name, System.nanoTime() - start);
    }

    public static void value(String name, long value) { valueAt(phase, name, value); }

    public static synchronized void valueAt(String at, String name, long value) {
        if (!ENABLED) return;
        List<Long> list = samples.computeIfAbsent(at + "/" + name, unused -> new ArrayList<>());
        // Each key keeps at most its first 4096 samples; a new list always receives one, so no
        // list is empty.
        if (list.size() < 4096) list.add(value);
    }

    public static synchronized void dump() {
        for (Map.Entry<String, List<Long>> entry : samples.entrySet()) {
            List<Long> values = new ArrayList<>(entry.getValue());
            Collections.sort(values);
            long sum = 0;
            for (long value : values) sum += value;
            // Integer statistics over the sorted copy: with n=10, p50 is index 5, p95 is index
            // (9*95)/100 = 8, and max is index 9.
            System.out.println("[evmevel][reprolab] vehicle-animation " + entry.getKey()
                    + " n=" + values.size() + " mean=" + sum / values.size()
                    + " p50=" + values.get(values.size() / 2)
                    + " p95=" + values.get((values.size() - 1) * 95 / 100)
                    + " max=" + values.get(values.size() - 1)
                    + " units=nanoseconds-unless-count");
        }
    }
}
