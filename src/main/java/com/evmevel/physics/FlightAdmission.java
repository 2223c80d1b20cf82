/*
 * Decides whether a craft may take off and returns the first failing reason as a player-facing
 * message, or null when all checks pass. The checks run in a fixed order: propulsion present,
 * positive thrust, a measured mass, the FlightEnvelope lift limit, then the main flag.
 */
package com.evmevel.physics;

/** Reason a craft may not fly, or null when it may. */
public final class FlightAdmission {
    private FlightAdmission() {
    }

    public static String blocker(boolean propulsion, double thrust, long fuel, double mass,
                                 boolean main) {
        if (!propulsion) {
            return "Flight needs a Maxwell Drive or thrusters";
        }
        if (thrust <= 0.0) {
            // With no thrust, the message depends on whether any fuel is left.
            return fuel <= 0L ? "Flight: fuel the Maxwell Drive" : "Flight: Maxwell Drive has no throttle";
        }
        if (mass <= 0.0) {
            return "Flight: weighing the craft...";
        }
        if (!FlightEnvelope.canFly(mass, thrust)) {
            // The limit shown is the floored takeoff mass, so thrust 2 and mass 2100.4 read
            // "weight 2100 > limit 2048".
            return "Flight: weight " + Math.round(mass) + " > limit " + (long) Math.floor(FlightEnvelope.takeoffMass(thrust));
        }
        return main ? null : "Flight: sit in the Pilot Seat";
    }
}
