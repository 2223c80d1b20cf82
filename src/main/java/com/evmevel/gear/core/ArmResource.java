/*
 * Names the resource a Rotating Arm moves, reads its saved mode and direction, and stops nested
 * deliveries from looping. Saved modes are indices into the constant order, so read and cycle
 * depend on that order.
 */
package com.evmevel.gear.core;

import java.util.function.Supplier;

/** Resource type a Rotating Arm transfers. */
public enum ArmResource {
    DISABLED("Off"), POWER("RF Power"), FLUID("Fluids"), ITEM("Items");
    public static final String CHOICE = "ResourceTransfer", OUT = "ResourceOut", SAVED_OUT = "ArmResourceOut", SAVED = "ArmResourceTransfer";
    private static final ArmResource[] MODES = values();
    private static final ThreadLocal<Route> ROUTE = ThreadLocal.withInitial(Route::new);
    private final String label;
    ArmResource(String label) { this.label = label; }
    public String label() { return label; }

    public static boolean output(boolean present, boolean bool, int value) {
        if (present && (!bool || value < 0 || value > 1)) throw new IllegalArgumentException("Invalid arm resource direction");
        // Absent means false; when present, the value must be boolean and 0 or 1.
        return present && value == 1;
    }

    public static ArmResource read(boolean present, boolean integer, int value) {
        if (!present) return DISABLED;
        if (!integer || value < 0 || value >= MODES.length) throw new IllegalArgumentException("Invalid arm resource transfer");
        return MODES[value];
    }

    public static ArmResource cycle(ArmResource previous, int step) {
        // Wraps both ways: ITEM plus 1 gives DISABLED, and DISABLED minus 1 gives ITEM.
        return MODES[Math.floorMod(previous.ordinal() + step, MODES.length)];
    }

    private static final class Route {
        final Object[] inputs = new Object[32]; int depth;
    }

    /** Stops a delivery from re-entering an input already on this thread's route, at most 32 deep. */
    public static <T> T forward(Object input, T unavailable, Supplier<T> delivery) {
        Route route = ROUTE.get();
        if (route.depth == route.inputs.length) return unavailable;
        // Inputs are compared by identity, not equals.
        for (int index = 0; index < route.depth; index++) if (route.inputs[index] == input) return unavailable;
        route.inputs[route.depth++] = input;
        // finally pops the entry even when the delivery throws, so later forwards on this thread
        // see the correct depth.
        try { return delivery.get(); }
        finally { route.inputs[--route.depth] = null; }
    }
}
