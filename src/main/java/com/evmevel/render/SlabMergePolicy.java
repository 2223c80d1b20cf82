/*
 * Chooses a slab's half from the clicked face and hit height, and tests whether a click merges
 * into an already placed slab.
 */
package com.evmevel.render;

public final class SlabMergePolicy {
    private SlabMergePolicy() {}

    public static boolean upperHalf(int clickedFace, float hitY) {
        return clickedFace == 0 || (clickedFace != 1 && hitY > 0.5f);
    }

    public static boolean directMerge(boolean upperPlaced, int clickedFace) {
        return clickedFace == (upperPlaced ? 0 : 1);
    }
}
