/*
 * Value type recording whether a cell's texture is explicitly overridden and, if so, with which
 * choice; INHERITED means no override, and effective returns the override or falls back to the
 * inherited choice the caller passes in.
 */
package com.evmevel.segmented;

import java.util.function.IntPredicate;

/** Explicit artwork override distinct from a soft inheritance default. */
public final class SegmentedCellArtwork {
    public static final String FIELD = "SegmentedCellTexture";
    public static final SegmentedCellArtwork INHERITED = new SegmentedCellArtwork(false, 0);

    public final boolean overridden;
    public final int choice;

    private SegmentedCellArtwork(boolean overridden, int choice) {
        this.overridden = overridden;
        this.choice = choice;
    }

    public static SegmentedCellArtwork explicit(int choice, IntPredicate valid) {
        // A null validator is rejected just like a choice it refuses.
        if (valid == null || !valid.test(choice)) {
            throw new IllegalArgumentException("Invalid segment artwork");
        }
        return new SegmentedCellArtwork(true, choice);
    }

    public int effective(int inherited) {
        return overridden ? choice : inherited;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SegmentedCellArtwork)) return false;
        SegmentedCellArtwork value = (SegmentedCellArtwork) other;
        // The choice only counts when overridden, so any two non-overridden values are equal;
        // hashCode returns 0 for all of them to match.
        return overridden == value.overridden && (!overridden || choice == value.choice);
    }

    @Override
    public int hashCode() {
        return overridden ? 31 + choice : 0;
    }
}
