/*
 * Holds the redstone mode constants, validates them, maps them to labels and decides whether a
 * power change fires an appliance.
 */
package com.evmevel.appliance;

/** Redstone automation rules for appliances. */
public final class ApplianceAutomation {
    public static final int MANUAL = 0;
    public static final int ON = 1;
    public static final int OFF = 2;

    public static boolean valid(int mode) {
        return mode >= MANUAL && mode <= OFF;
    }

    public static boolean triggers(int mode, boolean previous, boolean powered) {
        // Fires only on an edge. ON fires on rising power and OFF on falling power. MANUAL never
        // fires, because the expression yields only ON or OFF.
        return previous != powered && mode == (powered ? ON : OFF);
    }

    public static String label(int mode) {
        // Any other value, including invalid ones, is labelled Manual.
        return mode == ON ? "Redstone On" : mode == OFF ? "Redstone Off" : "Manual";
    }

    private ApplianceAutomation() {}
}
