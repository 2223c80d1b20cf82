package com.evmevel.ports;

/** Charge bars drawn on a battery housing face. */
public final class BatteryChargeBars {
    public interface Sink {
        void beginQuad(int color, float nx, float ny, float nz);
        void vertex(double x, double y, double z);
    }

    /** Remaps a side U coordinate for hexagonal housings. */
    public static double tiledSideU(double u, boolean hexagonal) {
        // Maps u in [0,1] onto [4.0,4.5]. Non-hexagonal housings pass u through unchanged.
        return hexagonal ? 4.0 + u * 0.5 : u;
    }

    /** Emits a bezel, ten bar slots and the filled part of each bar for the given charge. */
    public static void emit(double[] corners, float nx, float ny, float nz, double charge, Sink sink) {
        // The offsets grow from bezel .0015 to slot .002 to fill .0025, so each layer sits in
        // front of the one it covers along the normal.
        rect(corners, .08, .92, .77, .95, .0015, nx, ny, nz, 0x18221f, sink);
        for (int i = 0; i < 10; i++) {
            // Slots are .064 wide at a .078 pitch. The last slot spans .812 to .876, inside the
            // .08 to .92 bezel.
            double left = .11 + i * .078;
            double right = left + .064;
            rect(corners, left, right, .80, .92, .002, nx, ny, nz, 0x233f2b, sink);
            // Each bar takes one tenth of the charge. Example: charge .35 fills bars 0 to 2, fills
            // half of bar 3 (3.5-3), and leaves the rest empty. Values outside [0,1] are clamped
            // per bar.
            double fraction = Math.max(0, Math.min(1, charge * 10 - i));
            if (fraction > 0) {
                rect(corners, left, left + (right - left) * fraction, .80, .92, .0025, nx, ny, nz, 0x62ed82, sink);
            }
        }
    }

    private static void rect(double[] corners, double left, double right, double top, double bottom, double offset,
            float nx, float ny, float nz, int color, Sink sink) {
        sink.beginQuad(color, nx, ny, nz);
        point(corners, left, top, offset, nx, ny, nz, sink);
        point(corners, left, bottom, offset, nx, ny, nz, sink);
        point(corners, right, bottom, offset, nx, ny, nz, sink);
        point(corners, right, top, offset, nx, ny, nz, sink);
    }

    /** Bilinear interpolation over the four quad corners, pushed out along the normal. */
    private static void point(double[] corners, double u, double v, double offset,
            float nx, float ny, float nz, Sink sink) {
        // The weights always sum to 1. The corners array needs 12 values: (u0,v0), (u0,v1),
        // (u1,v1), (u1,v0) in that order.
        double w0 = (1 - u) * (1 - v);
        double w1 = (1 - u) * v;
        double w2 = u * v;
        double w3 = u * (1 - v);
        sink.vertex(corners[0] * w0 + corners[3] * w1 + corners[6] * w2 + corners[9] * w3 + nx * offset,
            corners[1] * w0 + corners[4] * w1 + corners[7] * w2 + corners[10] * w3 + ny * offset,
            corners[2] * w0 + corners[5] * w1 + corners[8] * w2 + corners[11] * w3 + nz * offset);
    }

    private BatteryChargeBars() {}
}
