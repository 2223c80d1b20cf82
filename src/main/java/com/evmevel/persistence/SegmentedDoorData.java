/*
 * Immutable Segmented Door settings, validated on construction, with a depth offset and panel test
 * derived from them and a field-by-field comparison in same.
 */
package com.evmevel.persistence;

import com.evmevel.segmented.SegmentedTreads;

/**
 * Saved and packet Segmented Door settings.
 */
public class SegmentedDoorData {
    public static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;
    public final int direction, layout, activation, shape, position, treadPixels;
    public final boolean straight, window, join;
    public final DoorGlassData glass;

    /**
     * Uses a tread size of 16.
     */
    public SegmentedDoorData(int direction, boolean straight, int layout,
            int activation, boolean window, int shape, boolean join,
            DoorGlassData glass, int position) {
        this(direction, straight, layout, activation, window, shape, join,
                glass, position, 16);
    }

    /**
     * Tread size is checked by SegmentedTreads.valid before anything else. The accepted ranges are
     * position 0–2, direction UP..RIGHT, layout 0–2, activation -1..2 and shape 0–3, and glass
     * must be non-null with material other than -2. Any violation throws IllegalArgumentException.
     */
    public SegmentedDoorData(int direction, boolean straight, int layout,
            int activation, boolean window, int shape, boolean join,
            DoorGlassData glass, int position, int treadPixels) {
        if (!SegmentedTreads.valid(treadPixels)) {
            throw new IllegalArgumentException(
                    "Invalid Segmented Door tread size");
        }
        this.treadPixels = treadPixels;
        if (position < 0 || position > 2 || direction < UP || direction > RIGHT
                || layout < 0 || layout > 2 || activation < -1 || activation > 2
                || shape < 0 || shape > 3
                || glass == null || glass.material == -2) {
            throw new IllegalArgumentException(
                    "Invalid Segmented Door settings");
        }
        this.direction = direction;
        this.straight = straight;
        this.layout = layout;
        this.activation = activation;
        this.window = window;
        this.shape = shape;
        this.join = join;
        this.glass = glass;
        this.position = position;
    }

    /**
     * Position 1 shifts the door by −0.40625 (13/32 of a block), position 2 by +0.40625, and
     * position 0 stays centred.
     */
    public double depthOffset() {
        return (position == 1 ? -0.40625 : position == 2 ? 0.40625 : 0);
    }

    /**
     * True only for layout 1 without a window.
     */
    public boolean nativePanel() {
        return !window && layout == 1;
    }

    /**
     * Glass is compared by material, shade, tint and layout, not by reference. s.glass is non-null
     * because the constructor rejects null glass.
     */
    public boolean same(SegmentedDoorData s) {
        return s != null && treadPixels == s.treadPixels
                && direction == s.direction && straight == s.straight
                && layout == s.layout && activation == s.activation
                && window == s.window && shape == s.shape && join == s.join
                && position == s.position && glass.material == s.glass.material
                && glass.shade == s.glass.shade && glass.tint == s.glass.tint
                && glass.layout == s.glass.layout;
    }

    public static final int PACKET_BYTES = 16;
}
