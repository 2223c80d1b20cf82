/*
 * Stores six per-face finish choices plus an enable flag, and resolves which finish each face
 * shows given the housing's own finish. Instances are value objects: the array is copied in and
 * out, and equals and hashCode cover both fields.
 */
package com.evmevel.tiles;

import java.util.Arrays;

/**
 * Per-face finish overrides of a housing, by face index (0 down, 1 up, 2 north, 3 south, 4 west,
 * 5 east). A choice below 0 leaves the face on the housing's own finish; overrides apply only while
 * enabled. Immutable.
 */
public final class FaceTextures {
    public static final FaceTextures DEFAULT = new FaceTextures(false, new int[] {-1, -1, -1, -1, -1, -1});

    public final boolean enabled;
    private final int[] choices;

    /** Missing faces read -1; extra entries are ignored. */
    public FaceTextures(boolean enabled, int[] choices) {
        this.enabled = enabled;
        this.choices = new int[6];
        Arrays.fill(this.choices, -1);
        // For example, {3, 7} gives {3, 7, -1, -1, -1, -1}, and a null array leaves all six faces
        // at -1.
        if (choices != null) System.arraycopy(choices, 0, this.choices, 0, Math.min(6, choices.length));
    }

    public int[] choices() {
        // Returns a copy, so callers cannot change an instance through it.
        return choices.clone();
    }

    /** The stored choice of a face, -1 for none or an unknown face. */
    public int choice(int face) {
        return face >= 0 && face < 6 ? choices[face] : -1;
    }

    /** The finish a face shows: its override while enabled, else the housing's finish. */
    public int texture(int face, int housing) {
        int choice = choice(face);
        // For example, with face 1 stored as 7 and housing 2, the result is 7 while enabled and 2
        // while disabled; a face stored as -1 shows 2 either way.
        return enabled && choice >= 0 ? choice : housing;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FaceTextures && ((FaceTextures) other).enabled == enabled
                && Arrays.equals(((FaceTextures) other).choices, choices);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(choices) + (enabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "FaceTextures[" + enabled + ", " + Arrays.toString(choices) + "]";
    }
}
