/*
 * Reads benchmark switches from JVM system properties at each call.
 */
package com.evmevel.client;

/** Switches of the world scene benchmark, read from system properties. */
public final class WorldSceneBenchmark {
    private WorldSceneBenchmark() {
    }

    /** True while the benchmark measures the scene without glazing (-Devmevel.benchmark.omitGlazing=true). */
    public static boolean omitGlazing() {
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case; a
        // missing or other value means false.
        return Boolean.getBoolean("evmevel.benchmark.omitGlazing");
    }
}
