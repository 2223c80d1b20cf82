package com.evmevel.render;

/** Emits a solid box of a panel (such as a corner arm) as six quads, counterclockwise from outside, in sixteenths. */
public final class PanelBoxEmitter {
    private PanelBoxEmitter() {
    }

    public interface Sink<C, M> {
        void quad(C context, M material, double x0, double y0, double z0, double x1, double y1, double z1,
                double x2, double y2, double z2, double x3, double y3, double z3);
    }

    /**
     * The west and east faces, which meet neighbouring panels' recesses, take the recess material;
     * the rest take the wall. openEnds leaves out the down and up faces, openBack the south face.
     */
    public static <C, M> void box(Sink<C, M> sink, C context, M wall, M recess, boolean openEnds, double x0, double y0,
            double z0, double x1, double y1, double z1, boolean openBack) {
        if (x1 - x0 < 1.0E-7 || y1 - y0 < 1.0E-7 || z1 - z0 < 1.0E-7) return;
        if (!openEnds) {
            sink.quad(context, wall, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
            sink.quad(context, wall, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        }
        sink.quad(context, wall, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        if (!openBack) sink.quad(context, wall, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        sink.quad(context, recess, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        sink.quad(context, recess, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
    }
}
