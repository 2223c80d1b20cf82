/*
 * Tests whether two diagonal wall panels of one mode line up when the second is offset deltaY
 * blocks vertically and normal across, with DiagonalWallGeometry.span as slope. samePlane compares
 * both panels as lines by slope and intercept; endsMeet compares a single end.
 */
package com.evmevel.render;

public final class DiagonalPanelContact {
    private DiagonalPanelContact() {
    }

    public static boolean samePlane(int mode, boolean ai,
                                    boolean bi,
                                    boolean opposite,
                                    int deltaY, double normal) {
        // Each panel is a line c + s·t; inverted negates s and starts at span. WIDE lines give
        // height along the normal, shifted by deltaY − s·normal; others give depth along height,
        // shifted by normal − s·deltaY. opposite reverses the second panel first.
        double span = DiagonalWallGeometry.span(mode);
        double ms = ai ? -span : span;
        double as = bi ? -span : span;

        double mc = ai ? span : 0;
        double ac = bi ? span : 0;
        if (mode == CornerGlassGeometry.WIDE) {
            mc += ai ? 0.5D : 0;
            ac += bi ? 0.5D : 0;
            if (opposite) {
                ac += as;
                as = -as;
            }
            ac += deltaY - as * normal;
        } else {
            if (opposite) {
                ac = 1.0D - ac;
                as = -as;
            }
            ac += normal - as * deltaY;
        }
        return Math.abs(ms - as) < 1.0E-8D
                && Math.abs(mc - ac) < 1.0E-8D;
    }

    /** true=upper end, false=lower end. */
    public static boolean endsMeet(int mode, boolean ai,
                                   boolean bi,
                                   boolean opposite,
                                   int deltaY, double normal,
                                   boolean upper) {
        // t selects the end, 0 lower and 1 upper; both panels are evaluated there in the first
        // panel's frame and compared within 1e-8.
        double t = upper ? 1.0D : 0.0D;
        double span = DiagonalWallGeometry.span(mode);
        double mc = ai ? 1.0D - t : t;
        mc *= span;

        double ac;
        if (mode == CornerGlassGeometry.WIDE) {
            mc += ai ? 0.5D : 0;
            double v = t - normal;
            if (opposite) {
                v = 1.0D - v;
            }
            ac = deltaY + (bi ? 0.5D : 0)
                    + (bi ? 1.0D - v : v) * span;
        } else {
            double v = t - deltaY;
            ac = (bi ? 1.0D - v : v) * span;
            if (opposite) {
                ac = 1.0D - ac;
            }
            ac += normal;
        }
        return Math.abs(mc - ac) < 1.0E-8D;
    }
}
