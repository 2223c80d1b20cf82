/*
 * Places a door's control panel in pixel units, sixteen per block, and tests points against it.
 * Height is the fixed Y0..Y1 band, width comes from side, and depth from z0 and z1 with end and
 * down variants. bounds rotates that box into block units by facing, while the scaled click tests
 * first subtract verticalOffset and divide by the scale.
 */
package com.evmevel.render;

public final class SpaceDoorControlPanel {
    private SpaceDoorControlPanel() {}

    public static final double Y0 = 16.5, Y1 = 19.5;

    public static double verticalOffset(double scale) {
        // Zero at scale 1; at scale 0.5 it is 0.5 * 36 / 32 = 0.5625.
        return (1.0 - scale) * 36.0 / 32.0;
    }

    public static boolean containsScaled(double z, double pixelY, boolean end, boolean down,
                                         double scale) {
        // For scale 1 and pixelY 1.125, unscaledY is 18, inside 16.5..19.5.
        double unscaledY = ((pixelY - verticalOffset(scale)) * 16.0) / scale;
        return contains(z * 16.0, unscaledY, end, down);
    }

    public static boolean containsConfigured(boolean end, boolean down, int panelMode,
                                             int securityMode, double inset, double z,
                                             double pixelY, double size) {
        double unscaledY = ((pixelY - verticalOffset(size)) * 16.0) / size;
        // A securityMode above zero swaps in the taller 15.8..20.2 band.
        double y0 = securityMode > 0 ? 15.8 : Y0;
        double y1 = securityMode > 0 ? 20.2 : Y1;
        if (unscaledY < y0 || unscaledY > y1) return false;
        double start = z0(end, down);
        double finish = start + 3.0;
        if (securityMode > 0) {
            // Secured panels widen with the panel size.
            double extra = 1.5 * (size - 1.0);
            start -= extra;
            finish += extra;
        }
        // depthW is measured from the z = 0 side and depthE from z = 1, both less the inset; only
        // panelMode 2 accepts the far side. Unlike y, z is not divided by the size.
        double depthW = (z - inset) * 16.0;
        if (depthW >= start && depthW <= finish) return true;
        double depthE = (1.0 - z - inset) * 16.0;
        return panelMode == 2 && depthE >= start && depthE <= finish;
    }

    public static Side side(boolean visualLeft, boolean end, boolean pair, boolean leftConnected, boolean rightConnected) {
        // At an end, a lone door puts the panel opposite its visual side and a pair shows it only
        // on the right half; elsewhere it follows the visual side, except that the right half of a
        // pair shows none.
        if (leftConnected && rightConnected) return Side.NONE;
        if (end) return pair ? (visualLeft ? Side.NONE : Side.RIGHT) : (visualLeft ? Side.RIGHT : Side.LEFT);
        return pair && !visualLeft ? Side.NONE : (visualLeft ? Side.LEFT : Side.RIGHT);
    }

    public static double x0(Side side) { return side == Side.RIGHT ? 15.0 : 0.0; }
    public static double x1(Side side) { return side == Side.RIGHT ? 16.0 : 1.0; }
    public static double z0(boolean end) { return end ? 3.0 : 8.24; }
    public static double z1(boolean end) { return z0(end) + 3.0; }
    /**
     * Each depth window is 3 pixels wide; down moves it 7 pixels deeper, so end 3..6 becomes
     * 10..13.
     */
    public static double z0(boolean end, boolean down) { return down ? (end ? 10.0 : 15.24) : z0(end); }
    public static double z1(boolean end, boolean down) { return z0(end, down) + 3.0; }

    public static boolean contains(double z, double y, boolean end) {
        return contains(z, y, end, false);
    }

    public static boolean contains(double z, double y, boolean end, boolean down) {
        return z >= z0(end, down) && z <= z1(end, down) && y >= Y0 && y <= Y1;
    }

    public static <B> B bounds(SpaceDoorBounds.Factory<B> factory, int facing, Side side, double inset, boolean end, boolean down) {
        double x0 = x0(side) / 16.0, x1 = x1(side) / 16.0;
        double z0 = z0(end, down) / 16.0, z1 = z1(end, down) / 16.0;
        double y0 = Y0 / 16.0, y1 = Y1 / 16.0;
        switch (facing) {
            // Facings 2 and 4 measure depth from the far edge, so inset lowers their coordinate,
            // while 5 and other codes raise it; facings 2 and 5 also mirror the width.
            case 2: return factory.create(1.0 - x1, y0, 1.0 - z1 - inset, 1.0 - x0, y1, 1.0 - z0 - inset);
            case 4: return factory.create(1.0 - z1 - inset, y0, x0, 1.0 - z0 - inset, y1, x1);
            case 5: return factory.create(z0 + inset, y0, 1.0 - x1, z1 + inset, y1, 1.0 - x0);
            default: return factory.create(x0, y0, z0 + inset, x1, y1, z1 + inset);
        }
    }

    public static <B> B mirror(SpaceDoorBounds.Factory<B> factory, double x0, double y0, double z0,
                               double x1, double y1, double z1, int facing) {
        // Facings 4 and 5 reflect across x = 0.5, all other codes across z = 0.5.
        if (facing == 4 || facing == 5) return factory.create(1.0 - x1, y0, z0, 1.0 - x0, y1, z1);
        return factory.create(x0, y0, 1.0 - z1, x1, y1, 1.0 - z0);
    }

    public enum Side { LEFT, RIGHT, NONE }
}
