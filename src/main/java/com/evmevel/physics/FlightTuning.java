/*
 * Holds shared flight tuning numbers as constants. FlightEnvelope reads the approach, runway,
 * climb-band, response, hover-share, low-speed, descent-step and burn-share values from here. It
 * uses its own WORLD_CEILING, speed, altitude and MASS_PER_THRUST fields rather than these, so
 * editing those names here does not change its formulas.
 */
package com.evmevel.physics;

public final class FlightTuning {
    public static final int WORLD_CEILING = 256;
    public static final int CRUISE_ALTITUDE = 320;
    public static final int MAX_HANDOFF_ALTITUDE = 512;
    public static final int DESCENT_BRAKING_ALTITUDE = 1536;
    public static final int MAX_ALTITUDE = 10000;
    public static final int REENTRY_ALTITUDE = 200;

    public static final double TAKEOFF_SPEED = 0.32;
    public static final double LOW_SPEED = 1.5;
    public static final double MAX_CRUISE_SPEED = 15.0;
    /**
     * 0.95 blocks per tick times 720 display units is 684, the speed-hold floor, and it equals
     * APPROACH_MAX_SPEED.
     */
    public static final double MIN_FLIGHT_SPEED = 0.95;
    public static final double EARLY_CRUISE_SHARE = 0.55;
    public static final double EARLY_CLIMB_HEIGHT = 320.0;
    /**
     * This is the largest speed drop descentSpeed applies in one call.
     */
    public static final double DESCENT_SPEED_STEP = 0.15;

    public static final double JOIN_BONUS_PER_STEP = 0.05;
    public static final double THRUSTER_FLIGHT_THRUST = 0.08;
    public static final double THRUSTER_ONLY_CEILING = 318.0;
    public static final double THRUSTER_ONLY_MAX_SPEED = 1.0;

    public static final double MASS_PER_THRUST = 1024.0;
    public static final double THRUST_ALTITUDE_LIMIT = 100000.0;
    public static final double ALTITUDE_THRUST_FACTOR = 24.0;
    public static final double LIFT_REDUCTION_PER_UNIT = 24.0;
    public static final int PLATE_FLIGHT_LIFT_UNITS = 1;
    public static final int REPULSOR_FLIGHT_LIFT_UNITS = 2;
    /**
     * In effectiveMass, hover lift can remove at most three quarters of the mass.
     */
    public static final double MIN_EFFECTIVE_SHARE = 0.25;
    /**
     * This is multiplied by a response in MIN_RESPONSE..MAX_RESPONSE, giving 0.012..0.048 per
     * tick.
     */
    public static final double BASE_ACCELERATION = 0.012;
    public static final double MIN_RESPONSE = 1.0;
    public static final double MAX_RESPONSE = 4.0;

    public static final double GLIDE_SPEED = 0.78;
    public static final double GLIDE_DIVE_GAIN_PER_DEGREE = 0.026;
    public static final double GLIDE_DIVE_MAX_GAIN = 0.68;
    public static final double GLIDE_ACCELERATION = 0.009;

    public static final double FLIGHT_DECELERATION = 0.019;
    public static final double FLIGHT_DECELERATION_PER_EXCESS = 0.024;
    public static final double MAX_FLIGHT_DECELERATION = 0.12;
    public static final double LAUNCH_CLIMB_SPEED = 0.17;
    /**
     * The climb band is the climb times 80, clamped: climbs up to 0.15 use 12, and climbs of 2.4
     * or more use 192.
     */
    public static final double CLIMB_BAND_MIN = 12.0;
    public static final double CLIMB_BAND_MAX = 192.0;
    public static final double CLIMB_BAND_PER_SPEED = 80.0;

    public static final float TRIM_PITCH = 45.0F;
    public static final float MAX_PITCH = 75.0F;
    public static final float MIN_PITCH = -85.0F;
    public static final float PITCH_TRIM_DECAY = 0.085F;
    public static final double STEEP_CLIMB_THRUST_LOSS = 0.65;

    public static final double PITCH_RATE = 0.7;
    public static final double PITCH_RATE_PER_RESPONSE = 0.36;
    public static final float ELEVATOR_EASE = 0.34F;
    public static final float ROLL_RATE = 8.5F;
    public static final double ROLL_SHARE = 0.72;
    public static final double ROLL_SHARE_PER_RESPONSE = 0.07;
    public static final double TURN_RATE = 0.95;
    public static final double TURN_RATE_PER_RESPONSE = 0.30;
    public static final double BANK_SINK = 0.065;
    public static final double BANK_SINK_PER_SPEED = 0.016;
    public static final double MAX_BANK_SINK = 0.28;

    public static final double TAXI_SPEED = 0.4;
    public static final double UNPOWERED_TAXI_SPEED = 0.3;
    public static final double DRIVE_ACCELERATION = 0.018;
    public static final double BOOST_ACCELERATION = 0.028;
    public static final double COAST_DECELERATION = 0.008;
    public static final double BRAKE_DECELERATION = 0.045;
    public static final double ROLLOUT_BRAKE_DECELERATION = 0.055;
    public static final double ROLLOUT_DECELERATION = 0.025;

    public static final int PLATE_HOVER_LIFT = 36;
    public static final int REPULSOR_HOVER_LIFT = 72;
    public static final int VERTICAL_THRUSTER_HOVER_LIFT = 36;
    public static final int MIN_LIFT_BLOCKS = 3;
    public static final double HOVER_SPEED = 0.8;
    public static final double HOVER_SPRINT_MULTIPLIER = 1.25;
    public static final double HOVER_VERTICAL_SPEED = 0.42;
    public static final double HOVER_VERTICAL_ACCELERATION_MIN = 0.030;
    public static final double HOVER_VERTICAL_ACCELERATION_RANGE = 0.105;

    public static final double MAXWELL_VOLUME_PER_THRUST = 36.0;
    public static final int MAXWELL_CAPACITY = 1000;
    public static final int MAXWELL_BURN_UNITS_PER_MB = 3000;
    public static final double MAXWELL_DRY_MASS_PER_THRUST = 160.0;

    public static final double RUNWAY_TAKEOFF_SPEED = 0.6;
    public static final double APPROACH_MAX_SPEED = 0.95;
    /**
     * Runways of 8 blocks or less land at 0.7, and 56 or more at 0.95; lengths between them scale
     * linearly.
     */
    public static final double APPROACH_SHORT_LENGTH = 8.0;
    public static final double APPROACH_LONG_LENGTH = 56.0;
    /**
     * Unpowered approach speed eases between 30 and 4 blocks of clearance.
     */
    public static final double APPROACH_CEILING = 30.0;
    public static final double APPROACH_FLOOR = 4.0;
    public static final double APPROACH_SPEED = 0.7;
    /**
     * Each clearance sample moves the average a quarter of the way, after clipping at 60.
     */
    public static final double APPROACH_SMOOTHING = 0.25;
    public static final double APPROACH_DECELERATION = 0.06;
    /**
     * The runway is 30 + 170 * load², so a full load needs 200 blocks.
     */
    public static final double RUNWAY_MIN = 30.0;
    public static final double RUNWAY_MAX = 200.0;
    public static final double RUNWAY_LOAD_EXPONENT = 2.0;
    /**
     * Low-altitude cruise runs from 1.0 to 2.0 as the thrust reserve goes from half to full.
     */
    public static final double LOW_SPEED_MIN = 1.0;
    public static final double LOW_SPEED_MAX = 2.0;

    private FlightTuning() {
    }

    /** Per-width Maxwell Drive values; the two arrays below follow MAXWELL_WIDTHS. */
    public static final int[] MAXWELL_WIDTHS = {3, 4, 5, 6, 7, 9};
    /**
     * The same index lines up across the arrays: width 7 is index 4, giving dry mass 127.0 and
     * burn 1.29.
     */
    public static final double[] MAXWELL_SIZED_DRY_MASS_PER_THRUST =
            {160.0, 150.0, 140.0, 130.0, 127.0, 120.0};
    public static final double[] MAXWELL_SIZED_BURN_PER_THRUST =
            {1.00, 1.08, 1.16, 1.24, 1.29, 1.40};
    public static final int MAXWELL_TANK_PER_THRUST = 250;
    public static final double MAXWELL_BURN_PER_MINUTE = 100.0;
    /**
     * burnLoadFactor gives 0.15 at no load and 1.0 at full load.
     */
    public static final double MAXWELL_LOAD_BURN_SHARE = 0.85;
    public static final int MAXWELL_BURN_MICRO_PER_MB = 1_000_000;

    public static final double THRUSTER_PUSH = 200.0;
    public static final double MIN_THRUSTER_SPEED_SHARE = 0.35;
}
