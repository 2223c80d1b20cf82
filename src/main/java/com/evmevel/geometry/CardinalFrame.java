/*
 * Precomputes an integer rotation for each pair of perpendicular cardinal directions. The rotation
 * maps a local frame, where x is right, y is up and -z is forward, into world axes. The static
 * block builds every frame once and shares it; of rejects a pair with no frame by throwing
 * IllegalArgumentException.
 */
package com.evmevel.geometry;

public final class CardinalFrame {
    /**
     * Direction indices: 0 is -y, 1 +y, 2 -z, 3 +z, 4 -x, 5 +x.
     */
    private static final int[][] VECTOR = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    private static final CardinalFrame[][] FRAMES = new CardinalFrame[6][6];
    private final int forward, up;
    private final int[] matrix = new int[9];

    static {
        for (int forward = 0; forward < 6; forward++) for (int up = 0; up < 6; up++) {
            // Only perpendicular pairs get a frame, four ups for each forward, so 24 of the 36
            // slots are filled.
            if (dot(VECTOR[forward], VECTOR[up]) == 0) FRAMES[forward][up] = new CardinalFrame(forward, up);
        }
    }

    private static int dot(int[] left, int[] right) { return left[0] * right[0] + left[1] * right[1] + left[2] * right[2]; }
    private CardinalFrame(int forward, int up) {
        this.forward = forward;
        this.up = up;
        int[] f = VECTOR[forward], u = VECTOR[up];
        // Column 0 is forward x up, column 1 is up and column 2 is minus forward; e.g. forward +z
        // with up +y gives a right of -x.
        matrix[0] = f[1] * u[2] - f[2] * u[1]; matrix[3] = f[2] * u[0] - f[0] * u[2]; matrix[6] = f[0] * u[1] - f[1] * u[0];
        for (int axis = 0; axis < 3; axis++) { matrix[axis * 3 + 1] = u[axis]; matrix[axis * 3 + 2] = -f[axis]; }
    }
    public static CardinalFrame of(int forward, int up) { if (forward < 0 || forward >= 6 || up < 0 || up >= 6 || FRAMES[forward][up] == null) throw new IllegalArgumentException("Invalid perpendicular frame"); return FRAMES[forward][up]; }
    public static int defaultUp(int forward) { if (forward < 0 || forward >= 6) throw new IllegalArgumentException("Invalid frame facing"); return forward < 2 ? 2 : 1; }
    public int forward() { return forward; }
    public int up() { return up; }
    public int component(int row, int column) { return matrix[row * 3 + column]; }
    public double transform(int coordinate, double x, double y, double z) { return matrix[coordinate * 3] * x + matrix[coordinate * 3 + 1] * y + matrix[coordinate * 3 + 2] * z; }
    /**
     * Maps a local direction index to a world one; e.g. with forward 3 and up 1, local 2 (-z) maps
     * to 3.
     */
    public int direction(int source) {
        int[] vector = VECTOR[source];
        int x = (int) transform(0, vector[0], vector[1], vector[2]), y = (int) transform(1, vector[0], vector[1], vector[2]), z = (int) transform(2, vector[0], vector[1], vector[2]);
        for (int candidate = 0; candidate < 6; candidate++) if (VECTOR[candidate][0] == x && VECTOR[candidate][1] == y && VECTOR[candidate][2] == z) return candidate;
        throw new AssertionError("Non-cardinal frame direction");
    }
}
