/*
 * Draws flight instruments through a Canvas supplied by the caller, so the same geometry serves
 * any backend that takes vertices and text labels. draw takes one of two paths. HUD instruments
 * push a scaled, anchored HUD frame, draw a pitch ladder, a flight path marker and outlined
 * readouts, then pop the frame. Round gauges draw a rim and a face, then the marks or needles for
 * that instrument, then title and value labels. Geometry is emitted between canvas.begin and
 * canvas.end as four-vertex groups built by line and arcDisc, and labels are issued after end, in
 * a 128-unit logical width. Each group carries a depth value, which is larger for layers drawn
 * over others.
 */
package com.evmevel.screen;

import java.util.Locale;

/** Backend-neutral flight instrument drawing. */
public final class FlightInstrumentFace {
    private static final double TAU = Math.PI * 2.0;
    private static final int FACE = 0xff19232d;
    private static final int EDGE = 0xff6d8796;
    private static final int MARK = 0xffcadddf;
    private static final int POINTER = 0xffffbb52;
    private static final int STEPS = 32;
    /**
     * Fraction of the surface size used as the vertical position of the HUD anchor for fixed-wing
     * vehicles; other vehicles use 0.5.
     */
    public static final double LONG_SLOPE_HUD_CENTER = 0.33;

    /**
     * vertex calls between begin and end form groups of four corners; pushHud and popHud bracket a
     * scaled, anchored frame used only for HUD drawing.
     */
    public interface Canvas {
        void begin();
        void end();
        void background(int size, int color);
        void vertex(double x, double y, double z, int color);
        void label(String text, double x, double y, double width, float scale, int color);
        void pushHud(float scale, double anchorU, double anchorV, double pivotX, double pivotY);
        void popHud();
    }

    private FlightInstrumentFace() {
    }

    /**
     * Draws one instrument on a surface of size units, with angles in degrees; projectedMax sets
     * the full scale of the airspeed dial and the optional MAX readout.
     */
    public static void draw(
            Canvas canvas,
            VehicleInstrument instrument,
            int size,
            double pitch,
            double bank,
            double heading,
            double altitude,
            double projectedSpeed,
            double projectedMax,
            boolean groundedAirplane,
            boolean fixedWing,
            boolean largeHorizontalSurface) {
        if (instrument.isHud()) {
            // Large horizontal surfaces halve the HUD scale. HUD gives 0.48, or 0.24 on a large
            // surface, and any other instrument whose isHud is true gives 0.96, or 0.48 on a large
            // surface.
            float scale = instrument == VehicleInstrument.HUD ? (largeHorizontalSurface ? 0.24f : 0.48f)
                    : (largeHorizontalSurface ? 0.48f : 0.96f);
            // The try/finally keeps pushHud and popHud paired even if drawing throws, so the
            // scaled frame does not carry over into later drawing.
            canvas.pushHud(scale, 64.0, (fixedWing ? LONG_SLOPE_HUD_CENTER : 0.5) * size, 64.0,
                    (groundedAirplane ? 0.48 : 0.40) * size);
            try {
                drawHud(canvas, size, pitch, bank, heading, altitude, projectedSpeed, groundedAirplane, fixedWing, largeHorizontalSurface);
            } finally {
                canvas.popHud();
            }
            return;
        }
        double logicalSize = 128.0;
        // Surfaces under 96 units use a wide layout, with the dial at x 96 and three text lines to
        // its left. Taller surfaces centre the dial, with the title above and the readout below.
        boolean wide = size < 96;
        double centerX = wide ? logicalSize * 0.75 : logicalSize * 0.5;
        double centerY = wide ? size * 0.5 : size * 0.5 + 1.0;
        // The radius is capped at 29 or 45 and leaves room for the text. For example, size 64
        // gives min(29, 29) = 29 and size 128 gives min(45, 49) = 45. If the radius would be under
        // 2, nothing is drawn.
        double radius = wide ? Math.min(29.0, size * 0.5 - 3.0) : Math.min(45.0, size * 0.5 - 15.0);
        if (radius < 2.0) return;
        // The airspeed full scale rounds projectedMax up to a multiple of 10, with a minimum of
        // 30: 47 gives 50, and 0 or a negative value gives 30.
        double speedScale = Math.max(30.0, Math.ceil(projectedMax / 10.0) * 10.0);

        canvas.begin();
        canvas.background(size, 0xff101a22);
        // The rim disc is drawn first, then the face disc, 1.4 units smaller and at a greater
        // depth, which leaves a thin edge ring showing.
        arcDisc(canvas, centerX, centerY, radius, 0.010, EDGE, 0.0, TAU, centerX, centerY);
        arcDisc(canvas, centerX, centerY, radius - 1.4, 0.015, FACE, 0.0, TAU, centerX, centerY);
        switch (instrument) {
            case ATTITUDE -> attitude(canvas, centerX, centerY, radius - 3.0, pitch, bank);
            case COMPASS -> {
                marks(canvas, centerX, centerY, radius, 12, 360.0, 0.0);
                needle(canvas, centerX, centerY, radius * 0.68, heading, 0.035, POINTER);
            }
            case ALTIMETER -> {
                marks(canvas, centerX, centerY, radius, 20, 360.0, 0.0);
                // The short needle turns 0.036° per metre and the long one 0.36°, so the long
                // needle circles once per 1000 m and the short one once per 10000 m. At 2500 m
                // they point to 90° and 900°, which is 180°.
                needle(canvas, centerX, centerY, radius * 0.44, altitude * 0.036, 0.030, MARK);
                needle(canvas, centerX, centerY, radius * 0.72, altitude * 0.36, 0.035, POINTER);
            }
            case AIRSPEED -> {
                marks(canvas, centerX, centerY, radius, 20, 270.0, -135.0);
                // Speed maps linearly onto the 270° arc starting at -135°, and Math.min holds it
                // at +135° above the scale. For example, 25 on a 50 scale lands at 0°, the middle
                // of the arc.
                needle(canvas, centerX, centerY, radius * 0.72, -135.0 + 270.0 * Math.min(1.0, projectedSpeed / speedScale), 0.035, POINTER);
            }
            default -> {}
        }
        canvas.end();

        String title;
        String primary;
        String secondary;
        switch (instrument) {
            case ATTITUDE -> {
                title = "ATTITUDE";
                primary = String.format(Locale.ROOT, "%+.0f° pitch", pitch);
                secondary = String.format(Locale.ROOT, "%+.0f° bank", bank);
            }
            case COMPASS -> {
                title = "COMPASS";
                // floorMod wraps the rounded heading into 0–359 and %03d pads it, so -5.4 shows as
                // 355° and 7 as 007°.
                primary = String.format(Locale.ROOT, "%03d°", Math.floorMod(Math.round(heading), 360));
                secondary = "";
                compassLabels(canvas, centerX, centerY, radius, wide);
            }
            case ALTIMETER -> {
                title = "ALTIMETER";
                primary = String.format(Locale.ROOT, "%,.0f m", altitude);
                secondary = "";
                scaleLabels(canvas, centerX, centerY, radius, wide, 0.0, 360.0, new String[] {"0", "2", "4", "6", "8"});
            }
            case AIRSPEED -> {
                title = "AIRSPEED";
                primary = String.format(Locale.ROOT, "%,.1f kb/h", projectedSpeed);
                // The MAX line appears only when projectedMax is positive.
                secondary = projectedMax > 0 ? String.format(Locale.ROOT, "MAX %,.1f", projectedMax) : "";
                scaleLabels(canvas, centerX, centerY, radius, wide, -135.0, 270.0,
                        new String[] {"0", Long.toString(Math.round(speedScale / 2.0)), Long.toString(Math.round(speedScale))});
            }
            default -> {
                title = "";
                primary = "";
                secondary = "";
            }
        }
        // The wide layout stacks three labels left of the dial. Otherwise the title goes at the
        // top, and primary and secondary share the bottom line, joined by three spaces when
        // secondary is not empty.
        if (wide) {
            canvas.label(title, 35.0, centerY - 14.0, logicalSize * 0.5, 0.86f, 0xcadddf);
            canvas.label(primary, 35.0, centerY - 3.0, logicalSize * 0.5, 1.0f, 0xffffff);
            canvas.label(secondary, 35.0, centerY + 8.0, logicalSize * 0.5, 0.82f, 0xa7bbca);
        } else {
            canvas.label(title, logicalSize * 0.5, 4.0, 120.0, 1.0f, 0xcadddf);
            canvas.label(primary + (secondary.isEmpty() ? "" : "   " + secondary), logicalSize * 0.5, size - 9, 120.0, 0.86f, 0xffffff);
        }
    }

    /**
     * Draws the HUD inside the frame that draw pushed, in the 128-unit width. Grounded aircraft
     * move the centre left to x 45 and change the ladder spacing, the clipping window and the
     * label positions.
     */
    private static void drawHud(
            Canvas canvas,
            int size,
            double pitch,
            double bank,
            double heading,
            double altitude,
            double speed,
            boolean groundedAirplane,
            boolean fixedWing,
            boolean largeHorizontalSurface) {
        final int hudGreen = 0xff8dffbf;
        double centerX = groundedAirplane ? 45.0 : 64.0;
        double centerY = size * (groundedAirplane ? 0.35 : 0.38);
        double angle = Math.toRadians(bank);
        double roll = Math.sin(angle);
        double pitchScreen = Math.cos(angle);
        canvas.begin();
        // Ladder rungs are spaced 10° apart from -90 to 90. Each rung sits (pitch - rung) times
        // size/120 from the centre, or size/130 when grounded. For example, pitch 5 at size 128
        // puts rung 0 at 5.3 units and rung 10 at -5.3.
        for (int i = -90; i <= 90; i += 10) {
            double displacement = (pitch - i) * size / (groundedAirplane ? 130 : 120);
            // Rungs outside a small window are skipped. The window is 0.09 of size when grounded,
            // 0.07 for fixed wing and 0.13 otherwise; at size 128 that is about 11.5, 9 or 16.6
            // units.
            if (Math.abs(displacement) > size * (groundedAirplane ? 0.09 : fixedWing ? 0.07 : 0.13)) {
                continue;
            }
            // Displacement runs along the bank-rotated vertical (sin, cos of bank), and each rung
            // lies perpendicular to it, so the ladder rolls with bank.
            double x = centerX + roll * displacement;
            double y = centerY + pitchScreen * displacement;
            // The horizon rung is longer, with a half-length of 22, or 12 when grounded. Each rung
            // is drawn as two bars with a 3-unit gap either side of its middle.
            double half = i == 0 ? (groundedAirplane ? 12 : 22) : 7;
            double gap = 3;
            line(canvas, x - pitchScreen * half, y + roll * half, x - pitchScreen * gap, y + roll * gap, 1, 0.030, hudGreen);
            line(canvas, x + pitchScreen * gap, y - roll * gap, x + pitchScreen * half, y - roll * half, 1, 0.030, hudGreen);
        }
        // Flight path marker: flat arms out to 7 units, joined by a small V that dips pipCenter
        // units in +y. It is drawn without bank rotation.
        double pipCenter = 2.0;
        line(canvas, centerX - 7, centerY, centerX - pipCenter, centerY, 1, 0.040, POINTER);
        line(canvas, centerX - pipCenter, centerY, centerX, centerY + pipCenter, 1, 0.040, POINTER);
        line(canvas, centerX, centerY + pipCenter, centerX + pipCenter, centerY, 1, 0.040, POINTER);
        line(canvas, centerX + pipCenter, centerY, centerX + 7, centerY, 1, 0.040, POINTER);
        canvas.end();

        double headingX = groundedAirplane ? 83.0 : 64.0;
        double headingY = size * (groundedAirplane ? 0.29 : fixedWing ? 0.62 : 0.26);
        double speedX = groundedAirplane || fixedWing ? 44.0 : 28.0;
        double altitudeX = groundedAirplane || fixedWing ? 84.0 : 100.0;
        double valueY = size * (groundedAirplane ? 0.66 : 0.43);
        hudLabel(canvas, String.format(Locale.ROOT, "%03d°", Math.floorMod(Math.round(heading), 360)), headingX, headingY, 34.0, 1.0f, hudGreen);
        // Large horizontal surfaces show bare rounded speed and altitude. Other surfaces add SPD
        // and ALT captions 9 units above, units on the values, one-decimal speed and a signed
        // pitch readout below the heading.
        if (largeHorizontalSurface) {
            hudLabel(canvas, Long.toString(Math.round(speed)), speedX, valueY, 34.0, 1.0f, hudGreen);
            hudLabel(canvas, Long.toString(Math.round(altitude)), altitudeX, valueY, 34.0, 1.0f, hudGreen);
        } else {
            hudLabel(canvas, "SPD", speedX, valueY - 9.0, 32.0, 0.80f, hudGreen);
            hudLabel(canvas, String.format(Locale.ROOT, "%.1f kb/h", speed), speedX, valueY, 34.0, 1.0f, hudGreen);
            hudLabel(canvas, "ALT", altitudeX, valueY - 9.0, 32.0, 0.80f, hudGreen);
            hudLabel(canvas, Math.round(altitude) + " m", altitudeX, valueY, 34.0, 1.0f, hudGreen);
            hudLabel(canvas, String.format(Locale.ROOT, "%+.0f°", pitch), headingX, size * (groundedAirplane ? 0.38 : 0.54), 32.0, 0.85f, hudGreen);
        }
    }

    /**
     * Draws the text four times in the dark outline colour, offset 0.65 units left, right, up and
     * down, then once in the given colour on top, which gives it an outline.
     */
    private static void hudLabel(Canvas canvas, String text, double x, double y, double width, float scale, int color) {
        final int outline = 0xff18362a;
        canvas.label(text, x - 0.65, y, width, scale, outline);
        canvas.label(text, x + 0.65, y, width, scale, outline);
        canvas.label(text, x, y - 0.65, width, scale, outline);
        canvas.label(text, x, y + 0.65, width, scale, outline);
        canvas.label(text, x, y, width, scale, color);
    }

    /**
     * Draws a sky disc, then a ground segment bounded by a horizon line whose distance from the
     * centre follows pitch, then pitch bars and fixed wings. A pitch of 50° moves the horizon a
     * full radius.
     */
    private static void attitude(Canvas canvas, double centerX, double centerY, double radius, double pitch, double bank) {
        double angle = Math.toRadians(bank);
        double rightX = Math.sin(angle);
        double rightY = Math.cos(angle);
        // The horizon offset is clamped to ±radius so that the acos below stays defined. For
        // example, radius 40 and pitch 10 give 8 units.
        double horizon = Math.max(-radius, Math.min(radius, pitch * radius / 50.0));
        // (rightX, rightY) is the horizon normal rotated by bank, and atan2 gives the angle at
        // which the ground arc is centred. acos(horizon/radius) is half the arc: 0 when horizon
        // equals radius (no ground), π/2 at 0 and π at -radius (the whole disc).
        double horizonNormalAngle = Math.atan2(rightY, rightX);
        double horizonHalfAngle = Math.acos(horizon / radius);
        arcDisc(canvas, centerX, centerY, radius, 0.020, 0xff3c7199, 0.0, TAU, centerX, centerY);
        // The ground fan is anchored on the midpoint of the horizon chord, so its wedges fill the
        // region between the chord and the arc.
        if (horizonHalfAngle > 0.0) {
            arcDisc(canvas, centerX, centerY, radius, 0.025, 0xff845d40,
                    horizonNormalAngle - horizonHalfAngle, horizonNormalAngle + horizonHalfAngle,
                    centerX + rightX * horizon, centerY + rightY * horizon);
        }
        // Bars at ±10° and ±20° use the same pitch scale as the horizon. The 0° line spans its
        // full chord, the others are capped at 0.22 or 0.32 of the radius, and bars outside the
        // disc are skipped.
        for (int i = -20; i <= 20; i += 10) {
            double displacement = horizon + i * radius / 50.0;
            if (Math.abs(displacement) >= radius) continue;
            double half = Math.sqrt(radius * radius - displacement * displacement);
            if (i != 0) half = Math.min(half, radius * (Math.abs(i) == 10 ? 0.22 : 0.32));
            double x = centerX + rightX * displacement;
            double y = centerY + rightY * displacement;
            line(canvas, x - rightY * half, y + rightX * half, x + rightY * half, y - rightX * half,
                    i == 0 ? 1.3 : 0.65, 0.028, MARK);
        }
        // Fixed wings are drawn last and without rotation, with a 0.12-radius gap on each side and
        // a small dot at the centre.
        double wing = radius * 0.58;
        line(canvas, centerX - wing, centerY, centerX - radius * 0.12, centerY, 1.5, 0.035, POINTER);
        line(canvas, centerX + radius * 0.12, centerY, centerX + wing, centerY, 1.5, 0.035, POINTER);
        line(canvas, centerX - 1.0, centerY, centerX + 1.0, centerY, 1.5, 0.035, POINTER);
    }

    /**
     * Places ticks from start over sweep degrees, with angles shifted by -90° so that 0° lies
     * along negative y.
     */
    private static void marks(Canvas canvas, double centerX, double centerY, double radius, int divisions, double sweep, double start) {
        // A full circle leaves out the final tick, which would repeat the first. So 12 divisions
        // give 12 ticks 30° apart, while 20 divisions over 270° give 21 ticks 13.5° apart.
        int last = sweep == 360.0 ? divisions - 1 : divisions;
        for (int i = 0; i <= last; ++i) {
            double angle = Math.toRadians(start + i * sweep / divisions - 90.0);
            double fs = Math.cos(angle);
            double fd = Math.sin(angle);
            // Every third tick with 12 divisions, or every fourth otherwise, is longer and starts
            // at 0.82 of the radius instead of 0.90. All ticks end 2 units inside the rim.
            int divisionsPerLabel = divisions == 12 ? 3 : 4;
            double inner = radius * (i % divisionsPerLabel == 0 ? 0.82 : 0.90);
            line(canvas, centerX + fs * inner, centerY + fd * inner, centerX + fs * (radius - 2.0),
                    centerY + fd * (radius - 2.0), 0.7, 0.025, MARK);
        }
    }

    /**
     * Draws a needle 1.5 units wide from 3 units behind the centre out to length along angle,
     * using the same -90° shift as the ticks. A hub disc at depth + 0.001 covers the root of the
     * needle.
     */
    private static void needle(Canvas canvas, double centerX, double centerY, double length, double angle, double depth, int color) {
        double radians = Math.toRadians(angle - 90.0);
        double fs = Math.cos(radians);
        double fd = Math.sin(radians);
        double count = 1.5;
        line(canvas, centerX - fs * 3.0, centerY - fd * 3.0, centerX + fs * length, centerY + fd * length,
                count, depth, color);
        arcDisc(canvas, centerX, centerY, 2.1, depth + 0.001, EDGE, 0.0, TAU, centerX, centerY);
    }

    private static void compassLabels(Canvas canvas, double centerX, double centerY, double radius, boolean wide) {
        scaleLabels(canvas, centerX, centerY, radius, wide, 0.0, 360.0, new String[] {"N", "E", "S", "W"});
    }

    /**
     * Spreads the labels evenly at 0.66 of the radius, 3 units toward negative y. A full circle
     * divides by the label count so no label repeats at 360°; a partial sweep divides by count - 1
     * so the last label lands on the end. The three airspeed labels fall at -135°, 0° and 135°.
     */
    private static void scaleLabels(Canvas canvas, double centerX, double centerY, double radius, boolean wide,
            double start, double sweep, String[] labels) {
        final int gold = 0xcadddf;
        double distance = radius * 0.66;
        for (int i = 0; i < labels.length; ++i) {
            double divisions = sweep == 360.0 ? labels.length : labels.length - 1;
            double angle = Math.toRadians(start + i * sweep / divisions - 90.0);
            double fs = Math.cos(angle), fd = Math.sin(angle);
            canvas.label(labels[i], centerX + fs * distance, centerY + fd * distance - 3.0, radius * 0.56,
                    wide ? 0.62f : 0.76f, gold);
        }
    }

    /**
     * Fills an arc from start to end radians as 32 wedges. Each wedge is a four-vertex group whose
     * last corner repeats the third, making a triangle from the fan anchor to two rim points. With
     * the anchor at the centre the result is a disc; an off-centre anchor gives a circular
     * segment.
     */
    private static void arcDisc(Canvas canvas, double centerU, double centerV, double radius, double depth,
            int color, double start, double end, double fanAnchor, double fanAnchorV) {
        for (int i = 0; i < STEPS; ++i) {
            double startAngle = start + (end - start) * i / STEPS;
            double endAngle = start + (end - start) * (i + 1) / STEPS;
            canvas.vertex(fanAnchor, fanAnchorV, depth, color);
            canvas.vertex(centerU + Math.cos(endAngle) * radius, centerV + Math.sin(endAngle) * radius, depth, color);
            canvas.vertex(centerU + Math.cos(startAngle) * radius, centerV + Math.sin(startAngle) * radius, depth, color);
            canvas.vertex(centerU + Math.cos(startAngle) * radius, centerV + Math.sin(startAngle) * radius, depth, color);
        }
    }

    /**
     * Builds a quad of the given width. (fs, fd) is the segment direction turned 90° and scaled to
     * half the width, and it offsets both ends to either side.
     */
    private static void line(Canvas canvas, double x1, double y1, double x2, double y2, double width,
            double depth, int color) {
        double length = Math.hypot(x2 - x1, y2 - y1);
        double factor = width / (2.0 * length);
        double fs = (y2 - y1) * factor, fd = (x1 - x2) * factor;
        canvas.vertex(x1 + fs, y1 + fd, depth, color);
        canvas.vertex(x2 + fs, y2 + fd, depth, color);
        canvas.vertex(x2 - fs, y2 - fd, depth, color);
        canvas.vertex(x1 - fs, y1 - fd, depth, color);
    }
}
