package com.evmevel.render;

/**
 * Thin panels stand at one of three depths across their block: 0 at the front, 1 in the middle and
 * 2 at the back. A pane is 4 pixels thick and starts 0, 6 or 12 pixels in.
 */
public final class PanelDepthPolicy {
    public static final int DEPTHS = 3, THICKNESS = 4;
    private static final int[] STARTS = {0, 6, 12};

    private PanelDepthPolicy() {
    }

    /** The depth nearest a hit along the pane's depth axis (0..1). */
    public static int fromHit(float coordinate) {
        float pixels = coordinate * 16.0F;
        int best = 0;
        for (int depth = 1; depth < DEPTHS; depth++) {
            // Measured to the middle of each pane; a tie keeps the lower depth.
            if (Math.abs(STARTS[depth] + THICKNESS / 2.0F - pixels) < Math.abs(STARTS[best] + THICKNESS / 2.0F - pixels)) {
                best = depth;
            }
        }
        return best;
    }

    /** Facings 2 and 3 (north, south) have their depth along z, 4 and 5 along x, mirrored. */
    public static int fromHit(int facing, float hitX, float hitZ) {
        return fromHit(facing >= 4 ? 1.0F - hitX : hitZ);
    }

    /**
     * Placement against a neighbour: a click on a face along the depth axis lands on the shared
     * boundary, so the pane goes to the side touching the clicked block.
     */
    public static int fromPlacement(int facing, int clickedFace, float hitX, float hitZ) {
        boolean xAxis = facing >= 4;
        if (xAxis && clickedFace >= 4) {
            return fromHit(facing, clickedFace == 5 ? 0.0F : 1.0F, hitZ);
        }
        if (!xAxis && (clickedFace == 2 || clickedFace == 3)) {
            return fromHit(facing, hitX, clickedFace == 3 ? 0.0F : 1.0F);
        }
        return fromHit(facing, hitX, hitZ);
    }

    /** First pixel of the pane; an unknown depth counts as the front. */
    public static int start(int depth) {
        return depth >= 0 && depth < DEPTHS ? STARTS[depth] : 0;
    }

    /** The pane's offset into its block in pixels (callers divide by 16 for block units). */
    public static int offset(int depth) {
        return start(depth);
    }
}
