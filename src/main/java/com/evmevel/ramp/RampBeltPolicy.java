package com.evmevel.ramp;

/**
 * Decides when a conveyor belt may run on a ramp and when its reservations hold.
 */
public final class RampBeltPolicy {
    private RampBeltPolicy() {}

    public static boolean eligible(int layout, boolean layoutInFlight) {
        return layout != 0 && !layoutInFlight;
    }

    public static boolean deployed(int layout, boolean layoutInFlight, double settledPose) {
        return eligible(layout, layoutInFlight) && settledPose >= 1.0;
    }

    /**
     * Both poses must be fully out. Unlike deployed, a layout still in flight does not withdraw
     * the reservations.
     */
    public static boolean reservations(int layout, double pose, double remoteAwarePose) {
        return layout != 0
                && pose >= 1.0 && remoteAwarePose >= 1.0;
    }
}
