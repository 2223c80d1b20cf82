/*
 * Builds the thirty space door base names once when the class loads, and combines one of them with
 * motion and frame suffixes to form a model id.
 */
package com.evmevel.render;

/** Model names of the thirty space door designs (0..29) and their motion variants. */
public final class SpaceDoorModels {
    public static final String[] DESIGNS = new String[30];

    static {
        for (int design = 0; design < DESIGNS.length; design++) {
            // %02d pads to two digits, so design 7 gives space_door_07.
            DESIGNS[design] = String.format("space_door_%02d", design);
        }
    }

    private SpaceDoorModels() {
    }

    /** The design's model id for a sliding or swinging leaf, with or without its frame. */
    public static String modelId(int design, boolean sliding, boolean framed) {
        if (design < 0 || design >= DESIGNS.length) {
            throw new IllegalArgumentException("Space door design " + design);
        }
        // Design 3, sliding, without a frame gives space_door_03_sliding_frameless.
        return DESIGNS[design] + (sliding ? "_sliding" : "_swinging") + (framed ? "" : "_frameless");
    }
}
