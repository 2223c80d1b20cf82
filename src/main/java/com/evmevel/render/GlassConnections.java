/*
 * Computes all eight flags once, at construction, from the Neighbors callback and exposes them as
 * final fields. calculate is the only way to build an instance.
 */
package com.evmevel.render;

/**
 * Which frame pieces a glass pane draws from its joined neighbours: an outer edge on every side
 * without a joined neighbour, and an inner corner where both sides beside a corner join but the
 * diagonal neighbour does not.
 */
public final class GlassConnections {
    @FunctionalInterface
    public interface Neighbors {
        /** Whether the pane dx to the right and dy up joins this one. */
        boolean joined(int dx, int dy);
    }

    public final boolean left, right, bottom, top;
    public final boolean innerBottomLeft, innerBottomRight, innerTopLeft, innerTopRight;

    private GlassConnections(Neighbors n) {
        left = !n.joined(-1, 0);
        right = !n.joined(1, 0);
        bottom = !n.joined(0, -1);
        top = !n.joined(0, 1);
        // With the left and bottom neighbours joined but (-1, -1) not, left and bottom are false
        // and innerBottomLeft is true; if the diagonal also joins, no piece is drawn at that
        // corner.
        innerBottomLeft = !left && !bottom && !n.joined(-1, -1);
        innerBottomRight = !right && !bottom && !n.joined(1, -1);
        innerTopLeft = !left && !top && !n.joined(-1, 1);
        innerTopRight = !right && !top && !n.joined(1, 1);
    }

    public static GlassConnections calculate(Neighbors neighbors) {
        return new GlassConnections(neighbors);
    }
}
