/*
 * Derives a craft's flight limits and speed curves from its mass and thrust, as stateless static
 * functions. takeoffMass, thrust times 1024, is the base: canFly, takeoffLoad and thrustReserve
 * compare the mass to it. maximumAltitude, runwayLength, burnLoadFactor, response and the cruise
 * curves are built from those ratios. smoothClearance and descentSpeed each turn a previous value
 * into the next one, moving it by a bounded amount per call. Tuning values come from FlightTuning,
 * but the altitude, speed and mass constants declared in this class are the ones these formulas
 * read.
 */
package com.evmevel.physics;

import static com.evmevel.physics.FlightTuning.APPROACH_CEILING;
import static com.evmevel.physics.FlightTuning.APPROACH_FLOOR;
import static com.evmevel.physics.FlightTuning.APPROACH_LONG_LENGTH;
import static com.evmevel.physics.FlightTuning.APPROACH_SHORT_LENGTH;
import static com.evmevel.physics.FlightTuning.APPROACH_SMOOTHING;
import static com.evmevel.physics.FlightTuning.APPROACH_SPEED;
import static com.evmevel.physics.FlightTuning.BASE_ACCELERATION;
import static com.evmevel.physics.FlightTuning.CLIMB_BAND_MAX;
import static com.evmevel.physics.FlightTuning.CLIMB_BAND_MIN;
import static com.evmevel.physics.FlightTuning.CLIMB_BAND_PER_SPEED;
import static com.evmevel.physics.FlightTuning.DESCENT_SPEED_STEP;
import static com.evmevel.physics.FlightTuning.LOW_SPEED_MAX;
import static com.evmevel.physics.FlightTuning.LOW_SPEED_MIN;
import static com.evmevel.physics.FlightTuning.MAXWELL_LOAD_BURN_SHARE;
import static com.evmevel.physics.FlightTuning.MAX_RESPONSE;
import static com.evmevel.physics.FlightTuning.MIN_EFFECTIVE_SHARE;
import static com.evmevel.physics.FlightTuning.MIN_RESPONSE;
import static com.evmevel.physics.FlightTuning.RUNWAY_LOAD_EXPONENT;
import static com.evmevel.physics.FlightTuning.RUNWAY_MAX;
import static com.evmevel.physics.FlightTuning.RUNWAY_MIN;
import static com.evmevel.physics.FlightTuning.RUNWAY_TAKEOFF_SPEED;

/** Flight limits and speed curves derived from mass and thrust. */
public final class FlightEnvelope {
    public static final int WORLD_CEILING = 256;
    public static final int CRUISE_ALTITUDE = 320;
    public static final int MAX_HANDOFF_ALTITUDE = 512;
    public static final int DESCENT_BRAKING_ALTITUDE = 1536;
    public static final int MAX_ALTITUDE = 10000;
    public static final int REENTRY_ALTITUDE = 200;
    public static final double TAKEOFF_SPEED = 0.32;
    /** Cruise speed at the world ceiling. */
    public static final double LOW_SPEED = 1.5;
    public static final double MAX_CRUISE_SPEED = 15.0;
    private static final double EARLY_CRUISE_SHARE = 0.55;
    private static final double EARLY_CLIMB_HEIGHT = 320.0;
    public static final float MAX_PITCH = 45.0F;
    private static final double MASS_PER_THRUST = 1024.0;
    private static final double THRUST_ALTITUDE_LIMIT = 100000.0;
    private static final double ALTITUDE_THRUST_FACTOR = 24.0;

    /**
     * Adds the craft's offset from the block coordinate to the player coordinate: player 5, block
     * 100 and craft 130 give 35.
     */
    public static double mapCoordinate(double playerCoordinate, double blockCoordinate, double craftCoordinate) {
        return playerCoordinate + (craftCoordinate - blockCoordinate);
    }

    private FlightEnvelope() {
    }

    /** Adds 5% per joined part beyond the first, up to eight parts. */
    public static double joinedEfficiency(int legs) {
        // The part count is clamped to 1..8: 0 parts give 1.0, 3 give 1.10, and 12 give 1.35.
        int arms = Math.max(1, Math.min(8, legs));
        return 1.0 + 0.05 * (arms - 1);
    }

    /** Flight mass after hover lift; never less than a quarter of the actual mass. */
    public static double effectiveMass(double mass, double liftUnits) {
        // Each lift unit counts as 24 mass units of lift.
        double lift = liftUnits * 1.0 * ALTITUDE_THRUST_FACTOR;
        double minimum = 1.0 - MIN_EFFECTIVE_SHARE;
        // The result falls from the full mass towards a quarter of it as lift grows. With mass
        // 1000 and 10 units, the lift is 240, and 1000 * (0.25 + 0.75 / 1.24) is about 855.
        // Math.max keeps a zero mass from dividing by zero.
        return mass * (MIN_EFFECTIVE_SHARE + minimum / (1.0 + lift / Math.max(1.0, mass)));
    }

    public static double effectiveMass(double mass, int plates, int hoverRepulsors) {
        // This overload counts each plate as 24 lift and each hover repulsor as 48, then applies
        // the same curve as the lift-unit version.
        double lift = plates * ALTITUDE_THRUST_FACTOR + hoverRepulsors * 2.0 * ALTITUDE_THRUST_FACTOR;
        double minimum = 1.0 - MIN_EFFECTIVE_SHARE;
        return mass * (MIN_EFFECTIVE_SHARE + minimum / (1.0 + lift / Math.max(1.0, mass)));
    }

    public static String weightEquation(double measuredMass, double usefulMass) {
        long actual = Math.round(measuredMass);
        long useful = Math.round(usefulMass);
        // Both masses are rounded before the difference is taken, so the three numbers always add
        // up: 1000.4 and 854.8 read "1000 actual - 145 hover plates = 855".
        return "Weight: " + actual + " actual - " + (actual - useful) + " hover plates = " + useful;
    }

    /** Heaviest mass the given thrust can lift. */
    public static double takeoffMass(double acceleration) {
        return acceleration * MASS_PER_THRUST;
    }

    public static double landingSpeed(double runwayLength) {
        // The runway length maps linearly from 8..56 onto 0..1, so the landing speed runs from 0.7
        // to 0.95; a 32-block runway gives 0.825.
        double runway = Math.max(0.0, Math.min(1.0,
                (runwayLength - APPROACH_SHORT_LENGTH) / (APPROACH_LONG_LENGTH - APPROACH_SHORT_LENGTH)));
        return APPROACH_SPEED + runway * 0.25;
    }

    public static double approachSpeed(double speed, double surfaceClearance, boolean powered) {
        return approachSpeed(speed, surfaceClearance, powered, APPROACH_SHORT_LENGTH);
    }

    /** Eases the speed down to the landing speed over the last stretch of clearance. */
    public static double approachSpeed(double speed, double surfaceClearance, boolean powered,
                                       double runwayLength) {
        double landing = landingSpeed(runwayLength);
        // The speed is left unchanged when powered, when already at or below the landing speed, or
        // when the clearance is not below 30. A NaN clearance fails the comparison and also counts
        // as not below 30.
        if (powered || !(surfaceClearance < APPROACH_CEILING) || speed <= landing) {
            return speed;
        }
        double progress = Math.max(0.0, Math.min(1.0,
                (surfaceClearance - APPROACH_FLOOR) / (APPROACH_CEILING - APPROACH_FLOOR)));
        // Smoothstep makes the easing flat at both ends. With speed 1.5, clearance 17 and an
        // 8-block runway, the progress is 0.5 and stays 0.5, giving 0.7 + 0.8 * 0.5 = 1.1; a
        // clearance of 4 or less gives exactly the landing speed.
        progress = progress * progress * (3.0 - 2.0 * progress);
        return landing + (speed - landing) * progress;
    }

    /** Caps each clearance sample at 60 and moves the average a quarter of the way towards it. */
    public static double smoothClearance(double previousClearance, double observedClearance) {
        double clipped = Double.isFinite(observedClearance)
                ? Math.min(observedClearance, 60.0) : 60.0;
        // Without a finite previous value, the average restarts at the clipped sample instead of
        // carrying NaN or infinity forward.
        if (!Double.isFinite(previousClearance)) {
            return clipped;
        }
        // For example, a previous value of 20 and an observed 100, clipped to 60, give 20 + 40 *
        // 0.25 = 30.
        return previousClearance + (clipped - previousClearance) * APPROACH_SMOOTHING;
    }

    public static boolean canFly(double mass, double acceleration) {
        // A mass exactly at the limit may still fly: thrust 2 allows 2048 but not 2049.
        return mass > 0.0 && acceleration > 0.0 && mass <= takeoffMass(acceleration);
    }

    public static double maximumAltitude(double mass, double acceleration) {
        if (!canFly(mass, acceleration)) {
            return 0.0;
        }
        // The load is the share of the lift limit in use, between 0 and 1 here because canFly
        // passed.
        double load = mass / takeoffMass(acceleration);
        double margin = 1.0 - load;
        double altitudeCharge = ALTITUDE_THRUST_FACTOR * load;
        // The ceiling is a weighted average of 100000 (weight: spare margin) and the world ceiling
        // (weight: 24 times the load), capped at 10000. Load 0.5 gives (50000 + 3072) / 12.5,
        // about 4246; full load gives exactly 256; load 0.1 gives about 27459, capped to 10000.
        return Math.min(MAX_ALTITUDE,
                (margin * THRUST_ALTITUDE_LIMIT + altitudeCharge * WORLD_CEILING) / (margin + altitudeCharge));
    }

    public static double cruiseSpeed(double altitude) {
        double progress = Math.max(0.0, Math.min(1.0,
                (altitude - WORLD_CEILING) / (MAX_ALTITUDE - WORLD_CEILING)));
        // The speed rises quadratically from 1.5 at the world ceiling to 15 at 10000; altitude
        // 5128 is halfway and gives 1.5 + 13.5 * 0.25 = 4.875.
        return LOW_SPEED + (MAX_CRUISE_SPEED - LOW_SPEED) * progress * progress;
    }

    public static double cruiseSpeed(double altitude, double mass, double acceleration) {
        return cruiseSpeedFrom(LOW_SPEED, altitude, mass, acceleration);
    }

    public static double reserveCruiseSpeed(double altitude, double mass, double acceleration) {
        if (maximumAltitude(mass, acceleration) == 0.0) {
            return 0.0;
        }
        // This is the same curve as cruiseSpeed with mass, but it starts from the
        // reserve-dependent lowAltitudeSpeed instead of the fixed LOW_SPEED.
        return cruiseSpeedFrom(lowAltitudeSpeed(mass, acceleration), altitude, mass, acceleration);
    }

    /** Rises from LOW_SPEED_MIN to LOW_SPEED_MAX as the thrust reserve goes from half to full. */
    public static double lowAltitudeSpeed(double mass, double acceleration) {
        // A craft that passes canFly has a reserve of at least 0.5, so this covers its whole
        // range: reserve 0.75 gives a surplus of 0.5 and a speed of 1.5.
        double surplus = Math.max(0.0,
                Math.min(1.0, (thrustReserve(mass, acceleration) - 0.5) / 0.5));
        return LOW_SPEED_MIN + (LOW_SPEED_MAX - LOW_SPEED_MIN) * surplus;
    }

    private static double thrustReserve(double mass, double acceleration) {
        // The reserve reaches 1 once the mass is half the lift limit or less.
        return Math.min(1.0, takeoffMass(acceleration) / (2.0 * mass));
    }

    /** Fraction of the takeoff mass in use; 1 without thrust. */
    public static double takeoffLoad(double mass, double acceleration) {
        // The ratio is clamped to 0..1, and no thrust counts as full load.
        return acceleration > 0.0 ? Math.max(0.0, Math.min(1.0, mass / takeoffMass(acceleration))) : 1.0;
    }

    public static double runwayLength(double mass, double acceleration) {
        // The runway is 30 + 170 * load², so load 0.5 needs 72.5 blocks and full load needs 200.
        return RUNWAY_MIN + (RUNWAY_MAX - RUNWAY_MIN) * Math.pow(takeoffLoad(mass, acceleration), RUNWAY_LOAD_EXPONENT);
    }

    public static double takeoffAcceleration(double mass, double acceleration) {
        // This is v² / (2d), the constant acceleration that reaches 0.6 over the runway: 0.006 on
        // 30 blocks and 0.0009 on 200.
        return RUNWAY_TAKEOFF_SPEED * RUNWAY_TAKEOFF_SPEED / (2.0 * runwayLength(mass, acceleration));
    }

    public static double burnLoadFactor(double currentMass, double providedAcceleration) {
        double minimum = 1.0 - MAXWELL_LOAD_BURN_SHARE;
        // Burn scales from 0.15 when empty to 1.0 at full load.
        return minimum + MAXWELL_LOAD_BURN_SHARE * takeoffLoad(currentMass, providedAcceleration);
    }

    private static double cruiseSpeedFrom(double firstSpeed, double altitude, double mass,
                                          double acceleration) {
        // A craft that cannot fly gets speed 0, which also keeps the later divisions from seeing a
        // zero ceiling.
        double ceiling = maximumAltitude(mass, acceleration);
        if (ceiling == 0.0) {
            return 0.0;
        }
        // The height counted is above the world ceiling, with the altitude first limited to this
        // craft's own ceiling.
        double above = Math.max(0.0, Math.min(altitude, ceiling) - WORLD_CEILING);
        double cruiseHeight = MAX_ALTITUDE - WORLD_CEILING;
        // This curve is 0.5 at 320 blocks up and levels off towards 1, so most of the early gain
        // comes soon after the ceiling.
        double early = above * above / (EARLY_CLIMB_HEIGHT * EARLY_CLIMB_HEIGHT + above * above);
        double earlyLimit = cruiseHeight * cruiseHeight
                / (EARLY_CLIMB_HEIGHT * EARLY_CLIMB_HEIGHT + cruiseHeight * cruiseHeight);
        // earlyLimit is the blended shape's value at the top of the band, about 0.9994, so
        // dividing by it makes the shape reach 1 at MAX_ALTITUDE.
        earlyLimit = EARLY_CRUISE_SHARE * earlyLimit + (1.0 - EARLY_CRUISE_SHARE);
        double shape = (EARLY_CRUISE_SHARE * early + (1.0 - EARLY_CRUISE_SHARE)
                * (above / cruiseHeight) * (above / cruiseHeight))
                / earlyLimit;
        double power = thrustReserve(mass, acceleration);
        // The thrust reserve scales how much of the gain is reached. At 320 blocks up with a
        // reserve of 1 and a start of 1.5, the shape is about 0.2757, giving about 5.22.
        return firstSpeed + (MAX_CRUISE_SPEED - firstSpeed) * power * shape;
    }

    public static double seedOpacity(double altitude) {
        return seedOpacity(altitude, CRUISE_ALTITUDE);
    }

    /** Smoothly goes from 0 at the world ceiling to 1 at the given altitude. */
    public static double seedOpacity(double altitude, int seedAltitude) {
        if (seedAltitude <= WORLD_CEILING) {
            // A seed altitude at or below the world ceiling leaves no span to blend over, so this
            // is a hard step.
            return altitude > WORLD_CEILING ? 1.0 : 0.0;
        }
        double progress = Math.max(0.0, Math.min(1.0,
                (altitude - WORLD_CEILING) / (seedAltitude - WORLD_CEILING)));
        // For a seed altitude of 320, altitude 288 is halfway and gives smoothstep 0.5.
        return progress * progress * (3.0 - 2.0 * progress);
    }

    /** Scales a climb down when the room left above is smaller than a speed-dependent band. */
    public static double sustainableClimb(double climb, double availableRise) {
        if (climb <= 0.0) {
            return climb;
        }
        double available = Math.max(0.0, availableRise);
        // The band is the climb times 80, kept within 12..192, so a faster climb starts slowing
        // earlier.
        double band = Math.min(CLIMB_BAND_MAX, Math.max(CLIMB_BAND_MIN, climb * CLIMB_BAND_PER_SPEED));
        // With climb 0.5 the band is 40, and 20 blocks of room halve the climb to 0.25. The outer
        // min means the result never exceeds the room left; zero room gives zero.
        return Math.min(available, climb * Math.min(1.0, available / band));
    }

    /** Slows a descending craft towards LOW_SPEED, by at most one step per call. */
    public static double descentSpeed(double current, double surfaceClearance, double descentRate) {
        // Speed is kept when not descending, when already at or below 1.5, or when this step still
        // ends at or above 1536 clearance.
        if (descentRate <= 0.0 || current <= LOW_SPEED || surfaceClearance - descentRate >= DESCENT_BRAKING_ALTITUDE) {
            return current;
        }
        double span = Math.min(surfaceClearance, DESCENT_BRAKING_ALTITUDE) - WORLD_CEILING;
        // The ratio is the height above the world ceiling after this step, divided by the height
        // before it, capped at 1536.
        double ratio = span <= 0.0 ? 0.0 : Math.max(0.0, surfaceClearance - descentRate - WORLD_CEILING) / span;
        double target = LOW_SPEED + (current - LOW_SPEED) * ratio * ratio;
        // The drop per call is at most 0.15. For example, current 10, clearance 1000 and rate 100
        // give a target near 7.87, but the result is 9.85.
        return Math.max(current - DESCENT_SPEED_STEP, target);
    }

    public static double acceleration(double mass, double acceleration) {
        // The response multiplier spans 1..4, so the acceleration spans 0.012..0.048.
        return BASE_ACCELERATION * response(mass, acceleration);
    }

    public static double response(double mass, double acceleration) {
        // The lift limit is compared with the mass and clamped to 1..4: a limit of 2048 against
        // mass 1000 gives 2.048.
        return Math.max(MIN_RESPONSE, Math.min(MAX_RESPONSE, takeoffMass(acceleration) / Math.max(1.0, mass)));
    }
}
