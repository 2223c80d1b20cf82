/*
 * Rotates baked quad vertex data for a block model by quarter turns about the point (0.5, 0.5,
 * 0.5). It uses sixteen 4x4 matrices built once in the static initialiser, one for each pair of X
 * and Y quarter-turn counts. Callers pass angles in degrees, and each lookup reduces them with
 * floorMod and divides by 90, so 450 and -270 both select one quarter turn. quad moves the four
 * positions through position and picks a face with direction or objDirection. It then either snaps
 * the quad onto its bounding box in a fixed corner order or turns its packed normals.
 */
package com.evmevel.propulsion;

/** Rotation of engine model quads in 90-degree steps around the block centre. */
public final class PropulsionModelRotation {
    /**
     * Corner order for each face of a snapped quad. Each index encodes a bounding-box corner: bit
     * 4 chooses max X, bit 2 max Y and bit 1 max Z. quad writes output vertex v at corner
     * CORNERS[face][v].
     */
    private static final int[][] CORNERS = {
            {1, 0, 4, 5}, {2, 3, 7, 6}, {6, 4, 0, 2},
            {3, 1, 5, 7}, {2, 0, 1, 3}, {7, 5, 4, 6}
    };
    /**
     * Row-major 4x4 matrices indexed xTurns * 4 + yTurns, each turning by -90 degrees per step.
     */
    private static final float[][] MATRICES = new float[16][];
    /**
     * Same indexing as MATRICES; each entry is a row-major 3x3 inverse transpose of a matrix's
     * rotation part, used to transform normals.
     */
    private static final float[][] NORMALS = new float[16][];

    static {
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                float[] forward = identity();
                float[] back = identity();
                for (int a = 0; a < 3; a++) {
                    forward[a * 4 + 3] = 0.5F;
                    back[a * 4 + 3] = -0.5F;
                }
                // Applied to a column vector, the product shifts the block centre to the origin,
                // turns about X, then about Y, and shifts back. Example: with x = 0 and y = 1, the
                // point (1, 0.5, 0.5) becomes about (0.5, 0.5, 1).
                MATRICES[x * 4 + y] = multiply(multiply(forward, multiply(rotation(1, -y * 90),
                        rotation(0, -x * 90))), back);
                NORMALS[x * 4 + y] = normal(MATRICES[x * 4 + y]);
            }
        }
    }

    private PropulsionModelRotation() {}

    /**
     * Builds the cofactor matrix of the upper-left 3x3 and divides it by the determinant, which
     * gives the transpose of the inverse. For these pure rotations the result is close to the
     * rotation itself.
     */
    private static float[] normal(float[] m) {
        double a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6];
        double g = m[8], h = m[9], i = m[10];
        double[] cof = {e * i - f * h, f * g - d * i, d * h - e * g,
                c * h - b * i, a * i - c * g, b * g - a * h,
                b * f - c * e, c * d - a * f, a * e - b * d};
        double det = a * cof[0] + b * cof[1] + c * cof[2];
        float[] result = new float[9];
        for (int n = 0; n < 9; n++) result[n] = (float) (cof[n] / det);
        return result;
    }

    public static float normal(int x, int y, int row, float a, float b, float c) {
        // floorMod keeps negative angles in range, so x = -90 becomes 270 and step 3. Angles
        // between steps round down, so 45 maps to step 0.
        int index = (Math.floorMod(x, 360) / 90) * 4 + (Math.floorMod(y, 360) / 90);
        float[] m = NORMALS[index];
        return m[row * 3] * a + m[row * 3 + 1] * b + m[row * 3 + 2] * c;
    }

    private static float[] identity() {
        float[] m = new float[16];
        for (int i = 0; i < 4; i++) m[i * 4 + i] = 1F;
        return m;
    }

    private static float[] rotation(int axis, int angle) {
        float[] m = identity();
        // Converts degrees to radians; at -90 degrees the cosine comes out near zero rather than
        // exactly zero.
        float radians = angle * 0.017453292F;
        float c = (float) Math.cos(radians), s = (float) Math.sin(radians);
        // a and b are the two other axes in cyclic order, so the sine signs give a right-handed
        // turn about the axis.
        int a = (axis + 1) % 3, b = (axis + 2) % 3;
        m[a * 4 + a] = c;
        m[b * 4 + b] = c;
        m[a * 4 + b] = -s;
        m[b * 4 + a] = s;
        // The entry for the rotation axis comes to about one, so that coordinate passes through
        // unchanged.
        m[axis * 4 + axis] = c + (1F - c);
        return m;
    }

    /**
     * Row-major product a * b, so when applied to column vectors, b takes effect first.
     */
    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) for (int col = 0; col < 4; col++) {
            r[row * 4 + col] = a[row * 4] * b[col] + a[row * 4 + 1] * b[4 + col]
                    + a[row * 4 + 2] * b[8 + col] + a[row * 4 + 3] * b[12 + col];
        }
        return r;
    }

    public static float element(int x, int y, int row, int col) {
        return MATRICES[(Math.floorMod(x, 360) / 90) * 4 + Math.floorMod(y, 360) / 90][row * 4 + col];
    }

    /**
     * Dot product of one matrix row with (a, b, c, w). w is 1 for a point, so the translation
     * applies, and 0 for a direction, which is only rotated.
     */
    public static float component(int x, int y, int row, float a, float b, float c, boolean point) {
        float[] m = MATRICES[(Math.floorMod(x, 360) / 90) * 4 + Math.floorMod(y, 360) / 90];
        return m[row * 4] * a + m[row * 4 + 1] * b
                + m[row * 4 + 2] * c + (point ? m[row * 4 + 3] : 0F);
    }

    /**
     * Takes the normal (p2 - p1) x (p0 - p1) from the first three vertices and normalizes it.
     * Returns the face whose direction has the largest strictly positive dot product with it, or
     * face 1 when none does, including the NaN case from a degenerate triangle.
     */
    public static int direction(int[] data, int stride) {
        float ux = Float.intBitsToFloat(data[0]) - Float.intBitsToFloat(data[stride]);
        float uy = Float.intBitsToFloat(data[1]) - Float.intBitsToFloat(data[stride + 1]);
        float uz = Float.intBitsToFloat(data[2]) - Float.intBitsToFloat(data[stride + 2]);
        float vx = Float.intBitsToFloat(data[stride * 2]) - Float.intBitsToFloat(data[stride]);
        float vy = Float.intBitsToFloat(data[stride * 2 + 1]) - Float.intBitsToFloat(data[stride + 1]);
        float vz = Float.intBitsToFloat(data[stride * 2 + 2]) - Float.intBitsToFloat(data[stride + 2]);
        float nx = vy * uz - vz * uy, ny = vz * ux - vx * uz, nz = vx * uy - vy * ux;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= length;
        ny /= length;
        nz /= length;
        int best = 1;
        float score = 0F;
        for (int face = 0; face < 6; face++) {
            float value = nx * PropulsionEmission.dx(face) + ny * PropulsionEmission.dy(face)
                    + nz * PropulsionEmission.dz(face);
            if (value >= 0F && value > score) {
                score = value;
                best = face;
            }
        }
        return best;
    }

    /** Picks the face closest to the normal spanned by the quad's diagonals. */
    public static int objDirection(int[] data, int stride) {
        float ux = Float.intBitsToFloat(data[stride * 2]) - Float.intBitsToFloat(data[0]);
        float uy = Float.intBitsToFloat(data[stride * 2 + 1]) - Float.intBitsToFloat(data[1]);
        float uz = Float.intBitsToFloat(data[stride * 2 + 2]) - Float.intBitsToFloat(data[2]);
        float vx = Float.intBitsToFloat(data[stride * 3]) - Float.intBitsToFloat(data[stride]);
        float vy = Float.intBitsToFloat(data[stride * 3 + 1]) - Float.intBitsToFloat(data[stride + 1]);
        float vz = Float.intBitsToFloat(data[stride * 3 + 2]) - Float.intBitsToFloat(data[stride + 2]);
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float inverse = (float) (1D / Math.sqrt(nx * nx + ny * ny + nz * nz));
        nx *= inverse;
        ny *= inverse;
        nz *= inverse;
        // Score starts at Float.MIN_VALUE, the smallest positive float, so a face must score above
        // zero to win; otherwise face 2 is returned.
        int best = 2;
        float score = Float.MIN_VALUE;
        for (int face = 0; face < 6; face++) {
            float value = nx * PropulsionEmission.dx(face) + ny * PropulsionEmission.dy(face)
                    + nz * PropulsionEmission.dz(face);
            if (value > score) {
                score = value;
                best = face;
            }
        }
        return best;
    }

    /**
     * Each vertex record is data.length / 4 ints, with the position as float bits in slots 0..2
     * and a packed normal in slot 7, so a record needs at least eight ints. With snap, positions
     * become exact corners of the quad's own bounding box in face order; without it, only the
     * normals are turned. Returns the chosen face.
     */
    public static int quad(int[] data, int x, int y, boolean snap) {
        int stride = data.length / 4;
        for (int v = 0; v < 4; v++) position(data, v * stride, x, y);
        int face = snap ? direction(data, stride) : objDirection(data, stride);
        if (snap) {
            // Start values of ±999 assume every coordinate lies inside that range.
            float[] lo = {999F, 999F, 999F}, hi = {-999F, -999F, -999F};
            for (int v = 0; v < 4; v++) for (int a = 0; a < 3; a++) {
                float n = Float.intBitsToFloat(data[v * stride + a]);
                if (n < lo[a]) lo[a] = n;
                if (n > hi[a]) hi[a] = n;
            }
            // Matching runs against an untouched copy because the loop overwrites data in place.
            int[] source = data.clone();
            for (int v = 0; v < 4; v++) {
                int corner = CORNERS[face][v], dst = v * stride;
                float[] coordinates = {(corner & 4) == 0 ? lo[0] : hi[0],
                        (corner & 2) == 0 ? lo[1] : hi[1],
                        (corner & 1) == 0 ? lo[2] : hi[2]};
                // Copies the whole record of the source vertex found at this corner, bringing its
                // UV and other slots along. If several match, the last wins; if none match, the
                // slot keeps the record it already held.
                for (int w = 0; w < 4; w++) if (Math.abs(coordinates[0]
                        - Float.intBitsToFloat(source[w * stride])) < 0.00001F
                        && Math.abs(coordinates[1]
                        - Float.intBitsToFloat(source[w * stride + 1])) < 0.00001F
                        && Math.abs(coordinates[2]
                        - Float.intBitsToFloat(source[w * stride + 2])) < 0.00001F) {
                    System.arraycopy(source, w * stride, data, dst, stride);
                }
                data[dst] = Float.floatToRawIntBits(coordinates[0]);
                data[dst + 1] = Float.floatToRawIntBits(coordinates[1]);
                data[dst + 2] = Float.floatToRawIntBits(coordinates[2]);
                // The low three bytes receive the face direction scaled by 127, so a component of
                // -1 becomes 0x81; the top byte is kept.
                data[dst + 7] = (data[dst + 7] & 0xff000000)
                        | (PropulsionEmission.dx(face) * 127 & 0xff)
                        | ((PropulsionEmission.dy(face) * 127 & 0xff) << 8)
                        | ((PropulsionEmission.dz(face) * 127 & 0xff) << 16);
            }
            return face;
        }
        for (int v = 0; v < 4; v++) {
            int dst = v * stride, packed = data[dst + 7];
            // Casting to byte reads each normal byte as signed, so 0x81 becomes -127 and divides
            // to -1.
            float a = (byte) packed / 127F, b = (byte) (packed >>> 8) / 127F,
                    c = (byte) (packed >>> 16) / 127F;
            // Normals use the rotation part of MATRICES without translation, then are renormalized
            // to absorb rounding from the packed bytes.
            float nx = component(x, y, 0, a, b, c, false);
            float ny = component(x, y, 1, a, b, c, false);
            float nz = component(x, y, 2, a, b, c, false);
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            data[dst + 7] = (packed & 0xff000000)
                    | ((byte) Math.round(nx / length * 127F) & 0xff)
                    | (((byte) Math.round(ny / length * 127F) & 0xff) << 8)
                    | (((byte) Math.round(nz / length * 127F) & 0xff) << 16);
        }
        return face;
    }

    /**
     * All three coordinates are read before any is written, because each output coordinate depends
     * on the original three.
     */
    public static void position(int[] data, int dst, int x, int y) {
        float px = Float.intBitsToFloat(data[dst]);
        float py = Float.intBitsToFloat(data[dst + 1]);
        float pz = Float.intBitsToFloat(data[dst + 2]);
        for (int a = 0; a < 3; a++) {
            data[dst + a] = Float.floatToRawIntBits(component(x, y, a, px, py, pz, true));
        }
    }
}
