/*
 * Maps trapdoor motion flags to numbered modes and button labels, and steps through motions and
 * group openings with DialogInput.cycle. cycleMotion turns the flags into a mode index with
 * motion, moves it, and rebuilds the flags as a Motion. The other label methods turn stored
 * integers into button text.
 */
package com.evmevel.ui;

/// Trapdoor option labels and the cycles used to step through them.
public final class TrapdoorOptions {
    private TrapdoorOptions() { }

    public static int motion(boolean diagonal, boolean sliding, boolean cover,
            boolean intoWall, boolean overSurface) {
        // Both sets use 0 for rotating; covers use 3 and 4, so the plain set spans five modes and
        // the diagonal set three.
        if (diagonal) return !sliding ? 0 : intoWall ? 2 : 1;
        if (cover) return !sliding ? 3 : 4;
        return !sliding ? 0 : overSurface ? 2 : 1;
    }

    public static String motionLabel(boolean diagonal, boolean sliding, boolean cover,
            boolean intoWall, boolean overSurface) {
        if (diagonal) return !sliding ? "Rotating" :
                intoWall ? "Slide into wall" : "Slide over wall";
        return cover ? (!sliding ? "Rotate into next block" : "Slide into next block")
                : !sliding ? "Rotating" : overSurface ? "Slide over surface" : "Sliding";
    }

    public static String positionLabel(boolean diagonal, int position) {
        return diagonal ? "Width: " + (position == 0 ? "Half" : "Full")
                : "Pos: " + (position == 0 ? "Bottom" : position == 1 ? "Middle" : "Top");
    }

    public static String heightLabel(int position) {
        return "Height: " + (position == 2 ? "Half" : "Full");
    }

    public static String groupOpeningLabel(int mode) {
        return "Opening: " + (mode == 3 ? "North" : mode == 4 ? "East" : mode == 5
                ? "South" : mode == 6 ? "West" : mode == 1 ? "Near edge"
                : mode == 2 ? "Far edge" : "Center split");
    }

    /// Mode 0 is the center split; the cycle visits it and the compass
    /// openings 3-6.
    public static int cycleGroupOpening(int mode, int direction) {
        // Compass modes 3-6 map to indices 1-4 and the center split to 0; edge modes 1 and 2 are
        // also treated as index 0. The result maps back by adding 2, so index 3 becomes mode 5.
        int current = mode >= 3 ? mode - 2 : 0;
        int index = DialogInput.cycle(current, 5, direction);
        return index == 0 ? 0 : index + 2;
    }

    public static String hingeLabel(int mode) {
        return "Hinge: " + (mode == 0 ? "Auto" : mode == 1 ? "Left" : "Right");
    }

    public static String rotationLabel(boolean reverse) {
        return "Rotation: " + (reverse ? "Reverse" : "Normal");
    }

    public static final class Motion {
        public final boolean sliding;
        public final boolean cover;
        public final boolean intoWall;
        public final boolean overSurface;

        private Motion(boolean sliding, boolean cover, boolean intoWall, boolean overSurface) {
            this.sliding = sliding;
            this.cover = cover;
            this.intoWall = intoWall;
            this.overSurface = overSurface;
        }
    }

    public static Motion cycleMotion(boolean diagonal, boolean offsetEligible, boolean sliding,
            boolean cover, boolean intoWall, boolean overSurface, int direction) {
        int mode = motion(diagonal, sliding, cover, intoWall, overSurface);
        // Only offset-eligible plain trapdoors reach the cover modes 3 and 4; otherwise the plain
        // cycle stays within 0-2.
        int modes = diagonal ? 3 : offsetEligible ? 5 : 3;
        mode = DialogInput.cycle(mode, modes, direction);
        // Flags the mode does not govern are kept: diagonal keeps cover and overSurface, plain
        // keeps intoWall. For example, plain mode 4 gives sliding and cover true and overSurface
        // false.
        return diagonal
                ? new Motion(mode != 0, cover, mode == 2, overSurface)
                : new Motion(mode == 1 || mode == 2 || mode == 4, mode >= 3,
                        intoWall, mode == 2);
    }
}
