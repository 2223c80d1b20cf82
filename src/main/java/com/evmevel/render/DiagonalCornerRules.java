/*
 * Small rules linking diagonal corner metadata, slope sizes and diagonal walls, delegating labels
 * and size cycling to WallAppearanceDialog and slope continuity to
 * CornerGlassGeometry.joinsDiagonal.
 */
package com.evmevel.render;

import com.evmevel.ui.WallAppearanceDialog;

/**
 * Placement and visual continuity rules for diagonal quadrants.
 */
public final class DiagonalCornerRules {
    private DiagonalCornerRules() {
    }

    /**
     * Same layout CornerGlassGeometry.metadata uses: depth 1 sets bit 2, depth 2 bit 3, other
     * depths neither; turn keeps two bits, so turn 5 becomes 1.
     */
    public static int legacyMetadata(int turn, int depth) {
        return (turn & 3) | (depth == 1 ? 4 : 0)
                | (depth == 2 ? 8 : 0);
    }

    /**
     * Prefers the clicked diagonal's size, then the configured size, then FULL.
     */
    public static int placementSize(int clickedDiagonalSize, int configuredSize) {
        if (valid(clickedDiagonalSize)) {
            return clickedDiagonalSize;
        }
        return valid(configuredSize) ? configuredSize : CornerGlassGeometry.FULL;
    }

    public static boolean valid(int size) {
        return size >= 0 && size <= CornerGlassGeometry.WIDE;
    }

    /**
     * Walls that are not FULL accept any corner; a FULL wall needs a join size other than FULL,
     * and a porthole wall also needs joinPortholes.
     */
    public static boolean wallAcceptsCorner(int wallSize, int diagonalJoin,
                                            boolean porthole,
                                            boolean joinPortholes) {
        return wallSize != CornerGlassGeometry.FULL
                || (diagonalJoin != CornerGlassGeometry.FULL
                && (!porthole || joinPortholes));
    }

    /**
     * Every condition must hold, so straight corners never continue a wall.
     */
    public static boolean continues(CornerGlassGeometry corner,
                                    boolean cornerJoins,
                                    int side,
                                    int wallFacing,
                                    int wallSize,
                                    boolean wallInverted,
                                    boolean wallAccepts) {
        return cornerJoins && wallAccepts
                && corner.sloped()
                && corner.joinsDiagonal(side, wallFacing, wallSize,
                wallInverted);
    }

    public static int opposite(int side) {
        return (side + 2) & 3;
    }

    public static String sizeLabel(int size) {
        return WallAppearanceDialog.sizeLabel(
                size == CornerGlassGeometry.WIDE,
                size == CornerGlassGeometry.FULL);
    }

    public static int nextSize(int size, int direction) {
        return WallAppearanceDialog.nextSize(size, direction);
    }

    /**
     * A WIDE slope with far equal to inverted reads "Slope rises: Outward"; other sizes say
     * "leans".
     */
    public static String slopeLabel(int size, boolean inverted, boolean far) {
        return (size == CornerGlassGeometry.WIDE
                ? "Slope rises: " : "Slope leans: ")
                + ((far == inverted) ? "Outward" : "Inward");
    }

    /**
     * WIDE flips the far bit (8), other sizes the inverted bit (4); turn bits stay.
     */
    public static int toggleSlope(int metadata, int size) {
        return size == CornerGlassGeometry.WIDE
                ? metadata ^ 8 : metadata ^ 4;
    }

    /**
     * Keeps the turn bits and rebuilds with the given flags; mode does not enter metadata, so the
     * result is turn | 4·inverted | 8·far.
     */
    public static int edited(int metadata, boolean inverted, boolean far) {
        return CornerGlassGeometry.diagonal(
                metadata & 3, 1, inverted, far).metadata();
    }
}
