/*
 * Builds one camera-facing quad for a propulsion particle from its state. The particle's sprite
 * index picks a cell in a 16×16 texture grid, its position is interpolated by the partial tick and
 * made camera-relative, and four corners are pushed to a Sink at full brightness. localU and
 * localV invert the atlas mapping back to 0..16 sprite space.
 */
package com.evmevel.propulsion;

/** Pure deterministic geometry for one camera-facing propulsion particle. */
public final strictfp class PropulsionBillboard {
    private PropulsionBillboard() { }

    /** A minimal, engine-independent vertex target. */
    public interface Sink {
        void vertex(float x, float y, float z, float u, float v, int color, int light);
    }

    public static void emit(PropulsionParticle.State state, float partial,
            double cameraX, double cameraY, double cameraZ, float rightX, float rightY, float rightZ,
            float upX, float upZ, Sink sink) {
        // The sprite index picks a cell in a 16×16 grid: e.g. sprite 37 is column 5, row 2, giving
        // u1 0.3125 and v1 0.125.
        float u1 = (state.sprite % 16) / 16.0F;
        // The width is a little under 1/16 (0.0625), which keeps the quad inside its own grid
        // cell.
        float u2 = u1 + 0.0624375F;
        float v1 = (state.sprite / 16 / 16.0F);
        float v2 = v1 + 0.0624375F;
        float size = 0.10F * state.scale;
        // Interpolates between the previous and current tick by partial, then subtracts the
        // camera, so vertices are camera-relative.
        float x = (float) (state.previousX + (state.x - state.previousX) * partial - cameraX);
        float y = (float) (state.previousY + (state.y - state.previousY) * partial - cameraY);
        float z = (float) (state.previousZ + (state.z - state.previousZ) * partial - cameraZ);
        int red = (int) (state.red * 255.0F);
        int green = (int) (state.green * 255.0F);
        int blue = (int) (state.blue * 255.0F);
        // Red sits in the lowest byte and blue in bits 16–23, with alpha forced opaque.
        int color = red | (green << 8) | (blue << 16) | 0xFF000000;

        // The corners combine ±right and ±up for X and Z, while the vertical offset comes only
        // from rightY, because there is no upY parameter.
        vertex(sink, x, y, z, -rightX * size - upX * size, -rightY * size,
                -rightZ * size - upZ * size, u2, v2, color);
        vertex(sink, x, y, z, -rightX * size + upX * size, rightY * size,
                -rightZ * size + upZ * size, u2, v1, color);
        vertex(sink, x, y, z, rightX * size + upX * size, rightY * size,
                rightZ * size + upZ * size, u1, v1, color);
        vertex(sink, x, y, z, rightX * size - upX * size, -rightY * size,
                rightZ * size - upZ * size, u1, v2, color);
    }

    private static void vertex(Sink sink, float x, float y, float z, float dx, float dy,
            float dz, float u, float v, int color) {
        // Normalizes -0.0 offsets to +0.0
        if (dx == 0.0F) {
            dx = 0.0F;
        }
        if (dy == 0.0F) {
            dy = 0.0F;
        }
        if (dz == 0.0F) {
            dz = 0.0F;
        }
        // 240 in both the low and the high half is full block and sky light, so particles ignore
        // world lighting.
        sink.vertex(x + dx, y + dy, z + dz, u, v, color, 240 | 240 << 16);
    }

    /** Converts an absolute atlas U back to the sprite's local 0..16 space. */
    public static float localU(int sprite, float atlasU) {
        // Inverts u1 above: e.g. sprite 37 with atlasU 0.34375 gives (0.34375 − 0.3125) × 16 =
        // 0.5.
        return (atlasU - (sprite % 16) / 16.0F) * 16.0F;
    }

    public static float localV(int sprite, float atlasV) {
        // Same inversion for V, using the row: sprite 37 and atlasV 0.1875 give 1.0.
        return (atlasV - (sprite / 16 / 16.0F)) * 16.0F;
    }
}
