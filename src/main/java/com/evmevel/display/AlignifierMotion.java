/*
 * Turns how far a player's eye and look direction have moved since a drag began into new integer
 * settings. Drag rewrites the group of DisplayArmSettings fields picked by its mode, and
 * FixtureDrag yields height, direction and tilt step indices for a Fixture. Both capture the eye,
 * look distance, yaw and pitch at the start and compute every result from those start values, so
 * repeated calls during one drag give absolute results rather than piling up. Yaw differences pass
 * through wrap, so a turn across the ±180 seam counts as the short way round.
 */
package com.evmevel.display;

/** Maps look and movement drags to display arm and fixture poses. */
public final class AlignifierMotion {

    /**
     * Drag modes; MODES is their count, and mode() clamps any other int into 0..2.
     */
    public static final int POSITION = 0, AIM = 1, DEPTH_ROLL = 2, MODES = 3;
    /**
     * Drag limit for right, height and forward, narrower than the ±32 that DisplayArmSettings
     * itself allows.
     */
    public static final int MAX_OFFSET = 12;

    /**
     * Each fixture carries its number of height stops and direction stops; zero directions means
     * it cannot be turned.
     */
    public enum Fixture {
        CHAIR(3, 8),
        SEAT(3, 0),
        PILOT(4, 0),
        MOUNT(4, 4);

        private final int heights;
        private final int directions;

        Fixture(int heights, int directions) { this.heights = heights; this.directions = directions; }

        /** Position is always supported; aim needs at least one direction stop. */
        public boolean supports(int mode) {
            // No fixture supports DEPTH_ROLL.
            return mode == POSITION || mode == AIM && directions > 0;
        }
    }

    public static final class FixtureDrag {
        private final double startEyeY, distance;
        private final float yaw, pitch;

        public FixtureDrag(DisplayArmGeometry.Vec eye, double distance, float yaw, float pitch) {
            this.startEyeY = eye.y;
            this.distance = distance;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        /**
         * Vertical eye movement plus look distance times the pitch change in radians (an
         * arc-length estimate) is scaled to 8 steps per unit; for example, eye raised 0.25 with no
         * pitch change gives +2, then clamped to 0..heights-1.
         */
        public int height(int original, Fixture fixture, DisplayArmGeometry.Vec eye, float pitch) {
            double planned = eye.y - startEyeY + distance * Math.toRadians(this.pitch - pitch);
            return Math.max(0, Math.min(fixture.heights - 1, original + (int)Math.round(planned * 8.0)));
        }

        public int direction(int original, Fixture fixture, float yaw) {
            if (fixture.directions == 0) return original;
            int count = fixture.directions;
            // One step per 360/(2·count) degrees: with CHAIR's 8 directions a 45° turn gives
            // round(45·16/360) = 2 steps, and floorMod wraps negative sums too into 0..count-1.
            int steps = Math.round(wrap(yaw - this.yaw) * 2f * count / 360f);
            return Math.floorMod(original + steps, count);
        }

        public int tilt(int original, float pitch) {
            // One tilt step per 7.5° of upward look change, clamped to 0..3.
            return Math.max(0, Math.min(3, original + Math.round((this.pitch - pitch) * 2f / 15f)));
        }
    }

    public static final class Drag {
        private final DisplayArmGeometry.Vec startEye;
        private final double distance;
        private final DisplayArmSettings start;
        private final float yaw, pitch;
        private final int mode;

        public Drag(DisplayArmGeometry.Vec eye, double distance, DisplayArmSettings start, float yaw, float pitch, int mode) {
            this.startEye = eye;
            this.distance = distance;
            this.start = start;
            this.yaw = yaw;
            this.pitch = pitch;
            // Out-of-range modes are clamped here, so adjust only ever sees 0, 1 or 2.
            this.mode = mode(mode);
        }

        /**
         * Fields of the active mode are recomputed from the start settings; every other field,
         * including half and input, is copied from current.
         */
        public DisplayArmSettings adjust(DisplayArmSettings current, DisplayArmGeometry.Vec eye, DisplayArmGeometry.Vec front, float yaw, float pitch) {
            int side = current.right, height = current.height, depth = current.forward;
            int altitude = current.yaw, elevation = current.pitch, angle = current.roll;
            // Upward change of the look direction in degrees since the drag started.
            double elevationDegrees = this.pitch - pitch;
            // Doubled wrapped yaw change, so a 10° head turn becomes 20° of display yaw or roll.
            int turn = Math.round(wrap(yaw - this.yaw) * 2f);

            switch (mode) {
            case POSITION -> {
                DisplayArmGeometry.Vec motion = eye.subtract(startEye);
                double startYaw = Math.toRadians(this.yaw), now = Math.toRadians(yaw);
                // Horizontal reach of the look ray; adding reach times the change in the (-sin,
                // cos) look direction to the eye motion gives how far the looked-at point moved in
                // x and z.
                double horizontal = distance * Math.cos(Math.toRadians(this.pitch));
                double alongX = motion.x + horizontal * (Math.sin(startYaw) - Math.sin(now));
                double alongZ = motion.z + horizontal * (Math.cos(now) - Math.cos(startYaw));
                double planned = motion.y + distance * Math.toRadians(elevationDegrees);
                // The planar cross product with front keeps only the sideways part; movement is
                // scaled by 16 and offset clamps each result to ±12.
                side = offset(start.right, 16.0 * (alongX * front.z - alongZ * front.x));
                height = offset(start.height, 16.0 * planned);
                // Depth follows only the eye's motion along front, not the swing of the look ray.
                depth = offset(start.forward, 16.0 * motion.dot(front));
            }
            case AIM -> {
                // Angles are not wrapped here; DisplayArmSettings clamps a sum past ±180 to the
                // limit.
                altitude = start.yaw + turn;
                elevation = start.pitch + (int)Math.round(elevationDegrees * 2);
            }
            case DEPTH_ROLL -> {
                // One forward unit per 2° of upward look change: 9° gives round(4.5) = +5.
                depth = offset(start.forward, elevationDegrees / 2);
                angle = start.roll + turn;
            }
            default -> throw new IllegalStateException("Invalid alignment mode");
            }

            return new DisplayArmSettings(current.half, current.input, side, height, depth, altitude, elevation, angle);
        }
    }

    private AlignifierMotion() {}

    public static int mode(int value) { return Math.max(0, Math.min(2, value)); }
    /**
     * Clamping the mode keeps the array index in bounds.
     */
    public static String label(int mode) { return LABELS[mode(mode)]; }
    private static final String[] LABELS = {"Position", "Aim", "Depth / Roll"};
    private static int offset(int start, double movement) {
        return Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, start + (int)Math.round(movement)));
    }
    /**
     * Maps into [-180, 180): 350 becomes -10 and -190 becomes 170.
     */
    private static float wrap(float value) { value %= 360f; if (value >= 180f) value -= 360f; if (value < -180f) value += 360f; return value; }
}
