package com.evmevel.render;

/**
 * Quads of a porthole aperture in an upright panel, in sixteenths: x across, y up, z depth, the
 * panel spanning depth 6 to 10. Points carry x, y, z, u, v with u = x and v = 16 - y on the faces;
 * rims map their length to u and their depth, over uvDepth, to v.
 */
public final class PanelApertureEmitter {
    public static final double FRONT = 6.0, BACK = 10.0;

    private PanelApertureEmitter() {
    }

    public interface Sink<C, M, R> {
        void quad(C context, M material, R state, boolean front, double[] a, double[] b, double[] c, double[] d);
    }

    /** A frame quad given by its four (x, y) corners, on the front and the back face. */
    public static <C, M, R> void panelQuad(Sink<C, M, R> sink, C context, M material, R state, double x0, double y0,
            double x1, double y1, double x2, double y2, double x3, double y3) {
        double[][] xy = {{x0, y0}, {x1, y1}, {x2, y2}, {x3, y3}};
        double[][] front = new double[4][], back = new double[4][];
        for (int i = 0; i < 4; i++) {
            front[i] = new double[] {xy[i][0], xy[i][1], FRONT, xy[i][0], 16 - xy[i][1]};
            back[3 - i] = new double[] {xy[i][0], xy[i][1], BACK, xy[i][0], 16 - xy[i][1]};
        }
        sink.quad(context, material, state, true, front[0], front[1], front[2], front[3]);
        sink.quad(context, material, state, false, back[0], back[1], back[2], back[3]);
    }

    /** The inner rim along one outline edge, through the panel's depth. */
    public static <C, M, R> void rimSegment(Sink<C, M, R> sink, C context, M material, R state, double x0, double y0,
            double x1, double y1, double uvDepth) {
        double length = Math.hypot(x1 - x0, y1 - y0);
        if (length < 1.0E-7) return;
        double depth = (BACK - FRONT) / uvDepth * 16;
        sink.quad(context, material, state, true, new double[] {x0, y0, FRONT, 0, 0}, new double[] {x1, y1, FRONT, length, 0},
                new double[] {x1, y1, BACK, length, depth}, new double[] {x0, y0, BACK, 0, depth});
    }

    /** The outer rim on the bottom (y 0) or top (y 16) edge, from x start to end. */
    public static <C, M, R> void topRim(Sink<C, M, R> sink, C context, M material, R state, double y, double start,
            double end, double uvDepth) {
        if (end - start < 1.0E-7) return;
        double depth = (BACK - FRONT) / uvDepth * 16;
        boolean top = y > 8;
        double a = top ? end : start, b = top ? start : end;
        sink.quad(context, material, state, true, new double[] {a, y, FRONT, a, 0}, new double[] {b, y, FRONT, b, 0},
                new double[] {b, y, BACK, b, depth}, new double[] {a, y, BACK, a, depth});
    }

    /** The outer rim on the left (x 0) or right (x 16) edge, from y start to end. */
    public static <C, M, R> void sideRim(Sink<C, M, R> sink, C context, M material, R state, double x, double start,
            double end, double uvDepth) {
        if (end - start < 1.0E-7) return;
        double depth = (BACK - FRONT) / uvDepth * 16;
        boolean right = x > 8;
        double a = right ? start : end, b = right ? end : start;
        sink.quad(context, material, state, true, new double[] {x, a, FRONT, 16 - a, 0}, new double[] {x, b, FRONT, 16 - b, 0},
                new double[] {x, b, BACK, 16 - b, depth}, new double[] {x, a, BACK, 16 - a, depth});
    }
}
