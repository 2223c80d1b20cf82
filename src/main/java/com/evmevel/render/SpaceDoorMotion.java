/*
 * Maps the saved pair of a sliding flag and a direction number to one door motion with a display
 * label; the sliding and direction fields give the pair back.
 */
package com.evmevel.render;

/**
 * How a space door leaf moves, with the saved sliding flag and slide direction it stands for:
 * 0 sideways, 1 up, 2 down, 3 X split, 4 vertical split, 5 iris, 6 full iris.
 */
public enum SpaceDoorMotion {
    ROTATING(false, 0, "Motion: Rotating"),
    SIDEWAYS(true, 0, "Motion: Sideways"),
    UP(true, 1, "Motion: Up"),
    DOWN(true, 2, "Motion: Down"),
    X_SPLIT(true, 3, "Motion: X Split"),
    VERTICAL_SPLIT(true, 4, "Motion: Vertical Split"),
    IRIS(true, 5, "Motion: Iris"),
    IRIS_FULL(true, 6, "Motion: Full Iris");

    public final boolean sliding;
    public final int direction;
    public final String label;

    SpaceDoorMotion(boolean sliding, int direction, String label) {
        this.sliding = sliding;
        this.direction = direction;
        this.label = label;
    }

    /** A door that does not slide rotates whatever direction it keeps; unknown directions slide sideways. */
    public static SpaceDoorMotion fromSettings(boolean sliding, int direction) {
        // A door that does not slide ignores its direction entirely.
        if (!sliding) {
            return ROTATING;
        }
        // ROTATING never matches here because its sliding is false, and the first match in
        // declaration order wins; a direction such as 9 matches nothing and falls through to
        // SIDEWAYS.
        for (SpaceDoorMotion motion : values()) {
            if (motion.sliding && motion.direction == direction) {
                return motion;
            }
        }
        return SIDEWAYS;
    }
}
