/*
 * Writes the leaf's corners into out. It builds the closed box from TrapdoorGeometry, shears it
 * onto the slope, then slides or swings it by the clamped fraction, mirrors it vertically if
 * inverted, and finally turns it.
 */
package com.evmevel.render;

/**
 * A trapdoor leaf on a diagonal wall: the plain leaf, sheared so it climbs (lift 1) or falls
 * (lift -1) one block across its span, hinged on its far edge when reversed, upside down when
 * inverted. A sliding leaf may slide into the wall instead of out of it.
 */
public final class DiagonalTrapdoorGeometry {
    private DiagonalTrapdoorGeometry() {
    }

    public static void writeCorners(int position, boolean inverted, int turns, boolean sliding, boolean reverse,
            double fraction, double hinge, double travel, int lift, boolean intoWall, double[][] out) {
        // Clamped, so a fraction outside 0..1 leaves the leaf fully closed or fully open.
        double f = Math.max(0.0, Math.min(1.0, fraction));
        double low = TrapdoorGeometry.low(position);
        TrapdoorGeometry.box(out, 0, 1, low, low + TrapdoorGeometry.THICKNESS, 0, 1);
        // The shear follows the closed leaf's slope, so it is applied before the leaf moves.
        for (double[] c : out) {
            double along = reverse ? 1.0 - c[2] : c[2];
            double rise = lift > 0 ? along : 1.0 - along;
            // Subtracting low drops the bottom face to 0 and rise lifts it by up to 1 - THICKNESS;
            // with lift 1 and along 1 the bottom sits at 1 - THICKNESS and the top at 1.
            c[1] = c[1] - low + rise * (1.0 - TrapdoorGeometry.THICKNESS);
        }
        if (sliding) {
            double shift = f * travel * (intoWall ? 1 : -1) * (reverse ? -1 : 1);
            for (double[] c : out) {
                c[2] += shift;
                // Height changes with depth by the same lift sign, so the sliding leaf stays on
                // its slope.
                c[1] += shift * lift * (reverse ? -1 : 1);
            }
        } else {
            // The swing angle reaches a quarter turn of pi (45 degrees) at f = 1, with the sign
            // and hinge position flipped for a reversed leaf.
            TrapdoorGeometry.swing(out, reverse ? 1.0 - hinge : hinge, out[reverse ? 4 : 0][1] + TrapdoorGeometry.THICKNESS,
                    (reverse ? -1 : 1) * f * Math.PI / 4);
        }
        if (inverted) {
            for (double[] c : out) c[1] = 1.0 - c[1];
        }
        TrapdoorGeometry.turn(out, turns);
    }
}
