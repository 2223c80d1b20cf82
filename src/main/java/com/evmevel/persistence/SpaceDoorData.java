/*
 * Holds a space door's settings as an immutable value with tag reading and writing, plus static
 * helpers that turn settings into validity checks, open state and motion distances. read gives any
 * missing key a fresh door's value and any out-of-range number its default. write stores every
 * field back under the same keys. equals and hashCode cover all nine fields, so instances can be
 * compared or hashed.
 */
package com.evmevel.persistence;

/**
 * The body of a space door: design (0..29) and detail (0..2) of its artwork, frame, slide direction
 * (see SpaceDoorMotion), middle position, sliding or rotating motion, hinges (paired leaves),
 * redstone trigger and whether it shows a control panel.
 */
public final class SpaceDoorData {
    /** Triggers: 0 manual, 1 open while powered, 2 open while unpowered. */
    public static final int TRIGGERS = 3;

    public final int design, detail;
    public final boolean framed;
    public final int direction;
    public final boolean middle, sliding, hinges;
    public final int trigger;
    public final boolean panel;

    public SpaceDoorData(int design, int detail, boolean framed, int direction, boolean middle,
            boolean sliding, boolean hinges, int trigger, boolean panel) {
        this.design = design;
        this.detail = detail;
        this.framed = framed;
        this.direction = direction;
        this.middle = middle;
        this.sliding = sliding;
        this.hinges = hinges;
        this.trigger = trigger;
        this.panel = panel;
    }

    public static boolean validTrigger(int trigger) {
        return trigger >= 0 && trigger < TRIGGERS;
    }

    /** Large doors take every direction 0..6; ordinary doors have no split motions (3 and 4). */
    public static boolean validDirection(int direction, boolean large) {
        // && binds tighter than ||, so direction 3 fails for an ordinary door but passes for a
        // large one, and 7 fails for both.
        return direction >= 0 && direction <= 6 && (large || direction != 3 && direction != 4);
    }

    /** Trigger 2 inverts the signal; trigger 0 is decided by the caller and follows the signal here. */
    public static boolean openForSignal(int trigger, boolean powered) {
        return trigger == 2 ? !powered : powered;
    }

    /**
     * Vertical travel in blocks of a door sliding up (direction 1) or down (2): a framed door
     * travels the full sixteen pixels, an unframed one fifteen. Other directions do not rise.
     */
    public static double verticalTravel(boolean framed, int direction) {
        // Framed gives 1.0 block and unframed 0.9375; direction 2 returns the negative of that.
        double travel = (framed ? 16.0 : 15.0) / 16.0;
        return direction == 1 ? travel : direction == 2 ? -travel : 0.0;
    }

    /**
     * Shift of the door plane along its normal, in blocks, for the placement depth (0 middle,
     * 1 near, 2 far). A sliding door moves 6 pixels to either side; a rotating door already sits at
     * its hinge edge (.3275 past the centre), so near keeps it there and far mirrors it across the
     * centre. A frame keeps a sliding door one pixel further from the block face.
     */
    public static double positionOffset(boolean sliding, boolean framed, boolean hinges, int depth) {
        // Depth 0 and any value outside 0..2 leave the door on the centre.
        if (depth <= 0 || depth > 2) {
            return 0.0;
        }
        if (sliding) {
            // Framed gives 0.3125 and unframed 0.375; near is the negative side, far the positive.
            double shift = (framed ? 5.0 : 6.0) / 16.0;
            return depth == 1 ? -shift : shift;
        }
        if (depth == 1) {
            return 0.0;
        }
        // Far moves a rotating door by -0.655 blocks whatever its frame.
        return -2 * 0.3275;
    }

    public static SpaceDoorData read(HousingTags tag) {
        // Missing keys take design 2, detail 1, direction 0 and trigger 0 before the range checks
        // below.
        int design = tag.containsInt("SpaceDesign") ? tag.getInt("SpaceDesign") : 2;
        int detail = tag.containsInt("SpaceDetail") ? tag.getInt("SpaceDetail") : 1;
        // Direction is checked as for a large door, so 3 and 4 survive reading whatever the door's
        // size.
        int direction = tag.containsInt("SpaceSlideDirection") ? tag.getInt("SpaceSlideDirection") : 0;
        int trigger = tag.containsInt("SpaceDoorTrigger") ? tag.getInt("SpaceDoorTrigger") : 0;
        // Out-of-range values fall back to the defaults of a fresh door.
        return new SpaceDoorData(design >= 0 && design < 30 ? design : 2, detail >= 0 && detail < 3 ? detail : 1,
                !tag.containsBoolean("SpaceFramed") || tag.getBoolean("SpaceFramed"),
                validDirection(direction, true) ? direction : 0, tag.getBoolean("SpaceDoorMiddle"),
                tag.getBoolean("SpaceDoorSliding"),
                !tag.containsBoolean("SpaceDoorHinges") || tag.getBoolean("SpaceDoorHinges"),
                validTrigger(trigger) ? trigger : 0,
                !tag.containsBoolean("SpaceDoorPanel") || tag.getBoolean("SpaceDoorPanel"));
    }

    public void write(HousingTags tag) {
        tag.putInt("SpaceDesign", design);
        tag.putInt("SpaceDetail", detail);
        tag.putBoolean("SpaceFramed", framed);
        tag.putInt("SpaceSlideDirection", direction);
        tag.putBoolean("SpaceDoorMiddle", middle);
        tag.putBoolean("SpaceDoorSliding", sliding);
        tag.putBoolean("SpaceDoorHinges", hinges);
        tag.putInt("SpaceDoorTrigger", trigger);
        tag.putBoolean("SpaceDoorPanel", panel);
    }

    @Override
    public boolean equals(Object other) {
        // A null or non-SpaceDoorData argument fails the instanceof pattern and gives false.
        return other instanceof SpaceDoorData d && d.design == design && d.detail == detail && d.framed == framed
                && d.direction == direction && d.middle == middle && d.sliding == sliding && d.hinges == hinges
                && d.trigger == trigger && d.panel == panel;
    }

    @Override
    public int hashCode() {
        // << binds looser than + and tighter than |, so the numbers are mixed first and then
        // shifted left five bits to make room for the five flags. Design 2, detail 1, direction 0
        // and trigger 0 give 147 << 5 = 4704; with framed, hinges and panel set the result is
        // 4723.
        return ((design * 3 + detail) * 7 + direction) * 3 + trigger << 5
                | (framed ? 16 : 0) | (middle ? 8 : 0) | (sliding ? 4 : 0) | (hinges ? 2 : 0) | (panel ? 1 : 0);
    }
}
