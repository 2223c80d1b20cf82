/*
 * Static helpers for the Space Door programmer's tabbed screen. They pick which pages a door
 * design shows and in what order, build the labels for the panel, position, hinge and join
 * buttons, and step the motion, panel and security settings. Each step helper takes the current
 * value and a direction and hands the index arithmetic to DialogInput.cycle, so the caller keeps
 * the state and stores what comes back. Panel mode depends on position: nextPanel offers "Both"
 * only at the middle, and panelAfterPosition turns a "Both" left over from the middle into "On".
 */
package com.evmevel.ui;

import com.evmevel.render.SpaceDoorMotion;

/// Pure view model for the Space Door programmer's tabbed UI.
public final class SpaceDoorDialog {
    public static final int DONE = 1;
    public static final int MOTION = 10;
    public static final int FRAME = 12;
    public static final int POSITION = 13;
    public static final int HINGES = 15;
    public static final int TRIGGER = 16;
    public static final int PANEL = 17;
    public static final int TEXTURE_LAYOUT = 18;
    public static final int SECURITY = 19;
    public static final int GLASS_TINT = 20;
    public static final int GLASS_LAYOUT = 21;
    public static final int ORIGINAL_GLASS = 22;
    public static final int TAB_BASE = 190;

    /**
     * Indexed by the page numbers that pages() returns, so page 4 is "Glass" and page 2 is
     * "Redstone".
     */
    private static final String[] PAGE_LABELS = {
            "Door", "Frame", "Redstone", "Security", "Glass"
    };
    /**
     * Indexed by panel mode 0 to 2, and POSITIONS by depth, where depth 0 is the middle position
     * that nextPanel and panelAfterPosition test for.
     */
    private static final String[] PANELS = {"Off", "On", "Both"};
    private static final String[] POSITIONS = {"Middle", "Near", "Far"};
    /**
     * The four motion lists are chosen by nextMotion from the large and iris flags: large doors
     * add the two split motions, and iris adds IRIS and IRIS_FULL at the end.
     */
    private static final SpaceDoorMotion[] ORDINARY_MOTIONS = {
            SpaceDoorMotion.ROTATING, SpaceDoorMotion.SIDEWAYS,
            SpaceDoorMotion.UP, SpaceDoorMotion.DOWN
    };
    private static final SpaceDoorMotion[] ORDINARY_IRIS_MOTIONS = {
            SpaceDoorMotion.ROTATING, SpaceDoorMotion.SIDEWAYS,
            SpaceDoorMotion.UP, SpaceDoorMotion.DOWN,
            SpaceDoorMotion.IRIS, SpaceDoorMotion.IRIS_FULL
    };
    private static final SpaceDoorMotion[] LARGE_MOTIONS = {
            SpaceDoorMotion.ROTATING, SpaceDoorMotion.SIDEWAYS,
            SpaceDoorMotion.UP, SpaceDoorMotion.DOWN,
            SpaceDoorMotion.VERTICAL_SPLIT, SpaceDoorMotion.X_SPLIT
    };
    private static final SpaceDoorMotion[] LARGE_IRIS_MOTIONS = {
            SpaceDoorMotion.ROTATING, SpaceDoorMotion.SIDEWAYS,
            SpaceDoorMotion.UP, SpaceDoorMotion.DOWN,
            SpaceDoorMotion.VERTICAL_SPLIT, SpaceDoorMotion.X_SPLIT,
            SpaceDoorMotion.IRIS, SpaceDoorMotion.IRIS_FULL
    };
    // Cycling order of the security modes.
    private static final int[] SECURITY_ORDER = {0, 2, 3, 4, 1};

    private SpaceDoorDialog() {}

    /**
     * Designs 15, 16 and 29 get the extra Glass page.
     */
    public static boolean glassPage(int design) {
        return design == 15
                || design == 16
                || design == 29;
    }

    /// Page indices in display order; glass designs add the Glass page.
    public static int[] pages(int design) {
        // Glass designs insert page 4 right after Frame, and Redstone (page 2) comes last in both
        // orders.
        return glassPage(design)
                ? new int[] {0, 1, 4, 3, 2}
                : new int[] {0, 1, 3, 2};
    }

    public static String pageLabel(int page) {
        return PAGE_LABELS[page];
    }

    public static String panelLabel(int mode) {
        return "Panel: " + PANELS[mode];
    }

    public static String positionLabel(int depth) {
        return "Pos: " + POSITIONS[depth];
    }

    /**
     * Sliding motions have no hinges, so the hinge button is disabled for them.
     */
    public static boolean hingesEnabled(SpaceDoorMotion motion) {
        return !motion.sliding;
    }

    public static String hingesLabel(SpaceDoorMotion motion, boolean hinges) {
        // Any sliding motion reads "Off" whatever the stored flag is, and this class never changes
        // that flag.
        return motion.sliding || !hinges ? "Hinges: Off" : "Hinges: On";
    }

    public static SpaceDoorMotion nextMotion(SpaceDoorMotion motion,
                                             boolean large, int direction) {
        // The three-argument form without iris leaves IRIS and IRIS_FULL out of the choices.
        return nextMotion(motion, large, direction, false);
    }

    public static SpaceDoorMotion nextMotion(SpaceDoorMotion motion,
                                             boolean large, int direction,
                                             boolean iris) {
        SpaceDoorMotion[] choices = large
                ? iris ? LARGE_IRIS_MOTIONS : LARGE_MOTIONS
                : iris ? ORDINARY_IRIS_MOTIONS : ORDINARY_MOTIONS;
        for (int i = 0; i < choices.length; i++) {
            if (choices[i] == motion) {
                return choices[DialogInput.cycle(i, choices.length, direction)];
            }
        }
        // A motion that is not in the chosen list, such as a split motion on an ordinary door,
        // steps from index 0 (ROTATING) instead.
        return choices[DialogInput.cycle(0, choices.length, direction)];
    }

    public static String joinLabel(boolean join) {
        return join ? "Join: On" : "Join: Off";
    }

    /// The "Both" panel mode is only offered at the middle position.
    public static int nextPanel(int mode, int depth, int direction) {
        // At depth 0 the cycle runs over three modes, Off, On and Both. At other depths it runs
        // over two, so Both is left out.
        return DialogInput.cycle(mode, depth == 0 ? 3 : 2, direction);
    }

    /// Away from the middle position, "Both" falls back to "On".
    public static int panelAfterPosition(int mode, int depth) {
        // For example, mode 2 at depth 1 gives 1, and every other pair is returned unchanged.
        return depth != 0 && mode == 2 ? 1 : mode;
    }

    public static int nextSecurity(int mode, int direction) {
        // This linear search finds the mode's place in SECURITY_ORDER. For example, mode 3 is at
        // index 2, so its neighbours are 2 and 4. A mode outside 0 to 4 runs the index past the
        // array and throws ArrayIndexOutOfBoundsException.
        int index = 0;
        while (SECURITY_ORDER[index] != mode) {
            index++;
        }
        return SECURITY_ORDER[DialogInput.cycle(index, SECURITY_ORDER.length, direction)];
    }
}
