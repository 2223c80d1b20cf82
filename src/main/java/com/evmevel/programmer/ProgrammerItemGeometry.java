/*
 * Fits programmer item quads into the unit block and sizes them for inventory display: normalize
 * rescales one quad in place, while Bounds gathers the projected extent of many quads and turns it
 * into a display transform.
 */
package com.evmevel.programmer;

public final class ProgrammerItemGeometry {
    public static void normalize(int[] data, int stride) {
        // Exactly four vertices of at least three ints each are required; the position is read
        // from the first three ints of each vertex.
        if (stride < 3 || data.length != stride * 4) {
            throw new IllegalArgumentException("Programmer quad stride");
        }
        for (int i = 0; i < 4; i++) {
            int at = i * stride;
            // Halves each axis about a shifted center: x from 0..2 and z from -0.5..1.5 map onto
            // 0..1 (x=2 gives (2-1)*0.5+0.5 = 1), and y from 0..2 maps onto 0..1.
            data[at] = Float.floatToRawIntBits((Float.intBitsToFloat(data[at]) - 1f) * 0.5f + 0.5f);
            data[at + 1] = Float.floatToRawIntBits(Float.intBitsToFloat(data[at + 1]) * 0.5f);
            data[at + 2] = Float.floatToRawIntBits((Float.intBitsToFloat(data[at + 2]) - 0.5f) * 0.5f + 0.5f);
        }
    }

    public static final class Bounds {
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = minX;
        private double maxX = -minX;
        private double maxY = -minX;

        public void include(int[] data, int stride) {
            for (int i = 0; i < 4; i++) {
                int at = i * stride;
                double x = Float.intBitsToFloat(data[at]) - 0.5;
                double y = Float.intBitsToFloat(data[at + 1]) - 0.5;
                double z = Float.intBitsToFloat(data[at + 2]) - 0.5;
                // Centers the vertex on the block, turns it 225 degrees about y, then tilts it 25
                // degrees about x, keeping only the screen-plane x and y.
                double ry = Math.toRadians(225);
                double rx = Math.toRadians(25);
                double px = x * Math.cos(ry) + z * Math.sin(ry);
                double pz = z * Math.cos(ry) - x * Math.sin(ry);
                double py = y * Math.cos(rx) - pz * Math.sin(rx);
                minX = Math.min(minX, px); maxX = Math.max(maxX, px);
                minY = Math.min(minY, py); maxY = Math.max(maxY, py);
            }
        }

        public float[] gui() {
            // With no quads included, returns the same angles with zero offset and unit scale.
            if (!Double.isFinite(minX)) return new float[] {25, 225, 0, 0, 0, 0, 1, 1, 1};
            // The larger span is fitted to 0.76, so a span of 1.52 gives scale 0.5, and the offset
            // recenters the scaled box on zero.
            float scale = (float) (0.76 / Math.max(maxX - minX, maxY - minY));
            return new float[] {25, 225, 0,
                (float) (-(minX + maxX) * scale / 2),
                (float) (-(minY + maxY) * scale / 2), 0, scale, scale, scale};
        }
    }

    private ProgrammerItemGeometry() {}
}
