/*
 * Maps a tick count to a frame of a looping vertical strip and gives that frame's top and bottom
 * as fractions of the strip.
 */
package com.evmevel.animation;

/** Frame choice and vertical texture window of a vertical strip of equal animation frames. */
public final class AnimationFrames {
    private AnimationFrames() {
    }

    /** The frame shown at the tick; every frame stays ticksPerFrame ticks, and the strip loops. */
    public static int frame(long tick, int ticksPerFrame, int count) {
        if (count <= 1) {
            return 0;
        }
        // E.g. tick 10, 4 ticks per frame, 3 frames: 10/4 = 2, then 2 mod 3 = 2; negative ticks
        // still land in range and a tick length of 0 counts as 1.
        return (int) Math.floorMod(Math.floorDiv(tick, Math.max(1, ticksPerFrame)), (long) count);
    }

    /** Top of the frame as a fraction of the strip height. */
    public static double top(int frame, int count) {
        return count <= 1 ? 0.0 : (double) frame / count;
    }

    public static double bottom(int frame, int count) {
        return count <= 1 ? 1.0 : (double) (frame + 1) / count;
    }
}
