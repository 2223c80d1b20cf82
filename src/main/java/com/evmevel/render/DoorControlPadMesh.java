/*
 * Builds the pad's six faces from the bounds SpaceDoorControlPanel gives for the chosen side and
 * edge. Each face goes to the sink as one quad, with texture coordinates from the buttons or wall
 * mapping. For a left-side pad, the button mapping's u is mirrored.
 */
package com.evmevel.render;

/**
 * The numeric keypad of a door control panel: a small box on the panel's side of the door, in
 * sixteenths of the door's height space (y 16.5 to 19.5). Its inward face carries the buttons;
 * the other five faces show the wall.
 */
public final class DoorControlPadMesh {
    private DoorControlPadMesh() {
    }

    /** Maps pad coordinates in sixteenths (0..16) to texture coordinates. */
    public interface UV {
        float u(double p);

        float v(double p);
    }

    public interface Sink {
        void quad(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2,
                float x3, float y3, float z3, float u0, float v0, float u1, float v1, float u2, float v2,
                float u3, float v3);
    }

    /** The button face first, then the others; every face is counterclockwise from outside. */
    public static void emit(boolean sliding, boolean farEdge, SpaceDoorControlPanel.Side side, UV buttons, UV wall, Sink sink) {
        double x0 = SpaceDoorControlPanel.x0(side), x1 = SpaceDoorControlPanel.x1(side);
        double y0 = SpaceDoorControlPanel.Y0, y1 = SpaceDoorControlPanel.Y1;
        double z0 = SpaceDoorControlPanel.z0(farEdge), z1 = SpaceDoorControlPanel.z1(farEdge);
        boolean right = side == SpaceDoorControlPanel.Side.RIGHT;
        // inner is the x plane nearer the door's middle: x0 for a right pad, x1 for a left one.
        double inner = right ? x0 : x1, outer = right ? x1 : x0;
        // On the left, u is reflected as 16 - p, so the button texture runs the other way across
        // the face.
        UV pad = right ? buttons : new UV() {
            @Override
            public float u(double p) {
                return buttons.u(16 - p);
            }

            @Override
            public float v(double p) {
                return buttons.v(p);
            }
        };
        // Inward face, facing the door's middle.
        face(sink, pad, right ? new double[][] {{inner, y0, z0}, {inner, y0, z1}, {inner, y1, z1}, {inner, y1, z0}}
                : new double[][] {{inner, y0, z1}, {inner, y0, z0}, {inner, y1, z0}, {inner, y1, z1}}, 2, 1);
        // The outward face carries the wall texture and is wound opposite to the inward face.
        face(sink, wall, right ? new double[][] {{outer, y0, z1}, {outer, y0, z0}, {outer, y1, z0}, {outer, y1, z1}}
                : new double[][] {{outer, y0, z0}, {outer, y0, z1}, {outer, y1, z1}, {outer, y1, z0}}, 2, 1);
        // The bottom and top faces take u from x and v from z; the two z faces take u from x and v
        // from y.
        face(sink, wall, new double[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}}, 0, 2);
        face(sink, wall, new double[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}}, 0, 2);
        face(sink, wall, new double[][] {{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}}, 0, 1);
        face(sink, wall, new double[][] {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}}, 0, 1);
    }

    /** u and v come from the corner's coordinates along the two given axes, scaled onto 0..16. */
    private static void face(Sink sink, UV uv, double[][] c, int uAxis, int vAxis) {
        // These are the face's extent on each texture axis, used to scale its corners onto 0..16.
        double uMin = Double.POSITIVE_INFINITY, uMax = Double.NEGATIVE_INFINITY, vMin = uMin, vMax = uMax;
        for (double[] p : c) {
            uMin = Math.min(uMin, p[uAxis]);
            uMax = Math.max(uMax, p[uAxis]);
            vMin = Math.min(vMin, p[vAxis]);
            vMax = Math.max(vMax, p[vAxis]);
        }
        float[] u = new float[4], v = new float[4];
        for (int i = 0; i < 4; i++) {
            // u grows with the coordinate and v falls, so the top edge maps to 0; on a face from y
            // 16.5 to 19.5, y1 gives 0 and y0 gives 16. The 1e-9 floor avoids dividing by zero on
            // a flat axis.
            u[i] = uv.u((c[i][uAxis] - uMin) / Math.max(1.0E-9, uMax - uMin) * 16);
            v[i] = uv.v((vMax - c[i][vAxis]) / Math.max(1.0E-9, vMax - vMin) * 16);
        }
        sink.quad((float) c[0][0], (float) c[0][1], (float) c[0][2], (float) c[1][0], (float) c[1][1], (float) c[1][2],
                (float) c[2][0], (float) c[2][1], (float) c[2][2], (float) c[3][0], (float) c[3][1], (float) c[3][2],
                u[0], v[0], u[1], v[1], u[2], v[2], u[3], v[3]);
    }
}
