/*
 * Places the vertices of a panel quad onto a tread pose: treadPose picks the pose of the strip a
 * quad lies in, and vertex rotates one eight-float vertex by that pose and a quarter-turn
 * rotation, then offsets it.
 */
package com.evmevel.segmented;

public final class SegmentedPanelTransform {
    private SegmentedPanelTransform() {
    }

    /**
     * Strips run along y when descriptor[11] is below 2 and along x otherwise; the quad's mean
     * coordinate picks the strip, so with 4-pixel strips a mean of 9 gives strip 2 and a mean of
     * 16 clamps to 3.
     */
    public static void treadPose(float[] vertices, int quad, double[] descriptor, double[] out) {
        int axis = descriptor[11] < 2 ? 1 : 0;
        double midpoint = 0;
        for (int v = 0; v < 4; v++) {
            midpoint += vertices[quad + v * 8 + axis] / 4.0;
        }
        int pixels = (int) descriptor[12];
        int strip = Math.max(0, Math.min(16 / pixels - 1, (int) Math.floor(midpoint / pixels)));
        SegmentedTreads.pose(descriptor, strip, out);
    }

    /**
     * Scales pixels to blocks, rotates by the pose's sin and cos about x when vertical and about y
     * otherwise, then applies the quarter turns within the unit block; out receives the position,
     * then the normal.
     */
    public static void vertex(float[] vertices, int at, double[] pose, int rotation,
                              double x, double y, double z, double[] out) {
        boolean vertical = pose[5] != 0;
        double sin = pose[3];
        double cos = pose[4];
        double px = vertices[at] / 16.0;
        double py = vertices[at + 1] / 16.0 - 0.5;
        double pz = vertices[at + 2] / 16.0;
        double nx = vertices[at + 5];
        double ny = vertices[at + 6];
        double nz = vertices[at + 7];
        double rx;
        double ry;
        double rz;
        double rnx;
        double rny;
        double rnz;
        if (vertical) {
            rx = px;
            ry = pose[1] + cos * py - sin * pz;
            rz = pose[2] + sin * py + cos * pz;
            rnx = nx;
            rny = cos * ny - sin * nz;
            rnz = sin * ny + cos * nz;
        } else {
            rx = pose[0] + cos * (px - 0.5) - sin * pz;
            ry = pose[1] + py;
            rz = pose[2] + sin * (px - 0.5) + cos * pz;
            rnx = cos * nx - sin * nz;
            rny = ny;
            rnz = sin * nx + cos * nz;
        }
        out[0] = x + (rotation == 1 ? rz : rotation == 2 ? 1 - rx : rotation == 3 ? 1 - rz : rx);
        out[1] = y + ry;
        out[2] = z + (rotation == 1 ? 1 - rx : rotation == 2 ? 1 - rz : rotation == 3 ? rx : rz);
        out[3] = rotation == 1 ? rnz : rotation == 2 ? -rnx : rotation == 3 ? -rnz : rnx;
        out[4] = rny;
        out[5] = rotation == 1 ? -rnx : rotation == 2 ? -rnz : rotation == 3 ? rnx : rnz;
    }
}
