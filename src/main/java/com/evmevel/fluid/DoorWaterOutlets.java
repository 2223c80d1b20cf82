/*
 * Maps door gap, closure and publication flags to outlet actions encoded as the int constants
 * below; wetSide picks the unpublished gap side, and its boolean result feeds supply and retire.
 */
package com.evmevel.fluid;

/**
 * Side-outlet decisions for door water.
 */
public final class DoorWaterOutlets {
    public static final int NONE = 0;
    public static final int RETAIN = 1;
    public static final int PUBLISH = 3;
    public static final int DRAIN = 4;
    private DoorWaterOutlets() { }

    /** Returns the wet side (0 or 1) when the opposite side is not published, otherwise -1. */
    public static int wetSide(boolean zpGap, boolean zmGap, boolean publishedZp, boolean publishedZm) {
        int side = zpGap ? 0 : zmGap ? 1 : -1;
        // Example: zpGap true with publishedZm false gives 0; with publishedZm true it gives -1.
        return side < 0 || (side == 0 ? publishedZm : publishedZp) ? -1 : side;
    }

    public static int supply(boolean retained, boolean closed, boolean governed, boolean source,
                             boolean wetSide, boolean replaceableObstruction) {
        // A closed outlet that lacks either governed or source publishes, unless it is ungoverned
        // and wet or not replaceable; every other case keeps retention only if already retained.
        if (closed && (!governed || !source)) return !governed && (wetSide || !replaceableObstruction) ? NONE : PUBLISH;
        return retained ? RETAIN : NONE;
    }

    public static int retire(boolean retained, boolean closed, boolean redstone, boolean lost,
                             boolean publicationCollapse, boolean wetSide) {
        // Only a retained open outlet is kept; redstone or loss drops it, draining only on
        // publication collapse at the wet side.
        return retained && !closed
                ? (redstone || lost) ? (publicationCollapse && wetSide ? DRAIN : NONE) : RETAIN
                : NONE;
    }
}
