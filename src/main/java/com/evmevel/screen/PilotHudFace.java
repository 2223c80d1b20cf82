/*
 * Draws a windshield HUD as line strokes sent to a Strokes callback, in units centred on the
 * aircraft symbol at (0, 0). draw lays out a boxed three-digit heading above, speed on the left
 * and altitude on the right as segment digits, a pitch ladder rotated by bank, and a fixed
 * aircraft symbol.
 */
package com.evmevel.screen;

/** Windshield HUD artwork as line strokes, independent of any rendering backend. */
public final class PilotHudFace {
    private PilotHudFace() {
    }

    @FunctionalInterface
    public interface Strokes {
        void line(double u0, double v0, double u1, double v1, double thickness);
    }

    private static final int[] DIGITS = {63, 6, 91, 79, 102, 109, 125, 7, 127, 111};
    private static final int[][] SEGMENTS = {
            {1, 0, 5, 0}, {6, 1, 6, 4}, {6, 6, 6, 9}, {1, 10, 5, 10},
            {0, 6, 0, 9}, {0, 1, 0, 4}, {1, 5, 5, 5}
    };

    public static void draw(Strokes out, double pitch, double bank, double heading, double altitude, double speed) {
        double s = 1.8;
        box(out, -15, -28, 15, -12, s);
        // Heading wraps into 0–359. Adding 1000 and dropping the first character pads it to three
        // digits: 7 becomes "1007", then "007".
        int course = (int) Math.floorMod(Math.round(heading), 360);
        digits(out, Integer.toString(course + 1000).substring(1), 0, -25, 1);
        // Speed is clamped to 0–9999 and altitude to -9999–99999, so each string holds only digits
        // or a leading minus, the only characters digits can draw.
        digits(out, Long.toString(Math.min(9999, Math.max(0, Math.round(speed)))), -46, -5, 1);
        digits(out, Long.toString(Math.min(99999, Math.max(-9999, Math.round(altitude)))), 46, -5, 1);
        // Tick marks beside the speed and altitude readouts at y=-9 and y=9.
        out.line(-34, -9, -30, -9, s);
        out.line(-34, 9, -30, 9, s);
        out.line(30, -9, 34, -9, s);
        out.line(30, 9, 34, 9, s);

        double r = Math.toRadians(bank), cosine = Math.cos(r), sine = Math.sin(r);
        // Only the three 10° rungs around the rounded pitch are tried, at 1.15 units per degree.
        // Any rung more than 15 units away or beyond ±90° is dropped. For example, pitch 14 tries
        // rungs 0, 10 and 20 at 16.1, 4.6 and -6.9, and rung 0 is dropped.
        int nearest = (int) (Math.rint(pitch / 10.0) * 10.0);
        for (int m = nearest - 10; m <= nearest + 10; m += 10) {
            double v = (pitch - m) * 1.15;
            if (Math.abs(m) > 90 || Math.abs(v) > 15) {
                continue;
            }
            double inner = m == 0 ? 16 : 12, outer = m == 0 ? 27 : 18;
            for (int side = -1; side <= 1; side += 2) {
                double u0 = side * inner, u1 = side * outer;
                // Each rung end (u, v) is rotated by bank. The horizon rung spans 16–27 units on
                // each side, and the other rungs span 12–18.
                out.line(cosine * u0 + sine * v, cosine * v - sine * u0,
                        cosine * u1 + sine * v, cosine * v - sine * u1, s);
            }
        }
        // Fixed aircraft symbol: flat arms with a small V at the centre.
        out.line(-9, 0, -4, 0, s);
        out.line(-4, 0, -1, 3, s);
        out.line(1, 3, 4, 0, s);
        out.line(4, 0, 9, 0, s);
    }

    private static void digits(Strokes out, String text, double center, double v, double scale) {
        // Centres the text on center: each character is 8 units wide, less 2 units of trailing
        // gap, so three digits start 11 units left. Bit s of a mask draws SEGMENTS[s] in a 6-by-10
        // cell, and '-' uses bit 6, the middle bar.
        double u = center - (8 * text.length() - 2) * scale / 2;
        for (int i = 0; i < text.length(); ++i) {
            char character = text.charAt(i);
            int mask = character == '-' ? 64 : DIGITS[character - '0'];
            for (int s = 0; s < SEGMENTS.length; ++s) {
                if ((mask & (1 << s)) != 0) {
                    int[] p = SEGMENTS[s];
                    out.line(u + p[0] * scale, v + p[1] * scale, u + p[2] * scale, v + p[3] * scale,
                            1.8 * scale);
                }
            }
            u += 8 * scale;
        }
    }

    private static void box(Strokes out, double u0, double v0, double u1, double v1, double s) {
        out.line(u0, v0, u1, v0, s);
        out.line(u1, v0, u1, v1, s);
        out.line(u1, v1, u0, v1, s);
        out.line(u0, v1, u0, v0, s);
    }
}
