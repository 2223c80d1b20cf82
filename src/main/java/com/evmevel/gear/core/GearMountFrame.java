/*
 * Re-expresses a point in the frame of one of six mounting faces, numbered 0 to 5, and rejects any
 * other number. Face 0 leaves the point unchanged. Face 1 turns it half a turn about X, faces 2
 * and 3 a quarter turn about X in opposite senses, and faces 4 and 5 a quarter turn about Z.
 */
package com.evmevel.gear.core;

public final class GearMountFrame {
    private GearMountFrame() {
    }

    private static void face(final int face) {
        if (face < 0 || face > 5) {
            throw new IllegalArgumentException("Unknown arm mounting face");
        }
    }

    public static double x(final int face, final double x, final double y, final double z) {
        face(face);
        switch (face) {
            case 4: return y;
            case 5: return -y;
            default: return x;
        }
    }

    /**
     * For example, face 2 maps (0, 1, 0) to (0, 0, 1), and face 1 maps it to (0, -1, 0).
     */
    public static double y(final int face, final double x, final double y, final double z) {
        face(face);
        switch (face) {
            case 1: return -y;
            case 2: return -z;
            case 3: return z;
            case 4: return -x;
            case 5: return x;
            default: return y;
        }
    }

    public static double z(final int face, final double x, final double y, final double z) {
        face(face);
        switch (face) {
            case 1: return -z;
            case 2: return y;
            case 3: return -y;
            default: return z;
        }
    }
}
