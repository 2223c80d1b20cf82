package com.evmevel.persistence;

import java.util.function.IntPredicate;

/**
 * Frame and display artwork of a programmable block as one immutable value. A choice of -1 is none;
 * an exterior of -2 follows the interior, and a split half of -2 is a redstone split.
 */
public final class FrameSettings {
    public final int front, interior, exterior;
    /** 0 for legacy data, 1 once the display artwork default has been applied. */
    public final int artworkVersion;
    public final int splitTop, splitBottom;
    public final boolean tile, displayFit, split, bare;

    public FrameSettings(int front, int interior, int exterior, int artworkVersion, int splitTop,
            int splitBottom, boolean tile, boolean displayFit, boolean split, boolean bare) {
        this.front = front;
        this.interior = interior;
        this.exterior = exterior;
        this.artworkVersion = artworkVersion;
        this.splitTop = splitTop;
        this.splitBottom = splitBottom;
        this.tile = tile;
        this.displayFit = displayFit;
        this.split = split;
        this.bare = bare;
    }

    /** The stored value when present and accepted, otherwise the fallback. */
    public static int choice(boolean contains, int value, int fallback, IntPredicate valid) {
        return contains && valid.test(value) ? value : fallback;
    }

    /** The exterior in use: -2 follows the interior. */
    public int exteriorChoice() {
        return exterior == -2 ? interior : exterior;
    }

    /**
     * The front accepts frame textures, interior and exterior also general surfaces, and split
     * halves any artwork the split check accepts, or -1.
     */
    public static FrameSettings read(HousingTags tag, IntPredicate frame, IntPredicate surface, IntPredicate splitArtwork) {
        IntPredicate splitHalf = choice -> choice == -1 || splitArtwork.test(choice);
        return new FrameSettings(
                choice(tag.containsInt("FrameFront"), tag.getInt("FrameFront"), -1, frame),
                choice(tag.containsInt("FrameInterior"), tag.getInt("FrameInterior"), -1, surface),
                choice(tag.containsInt("FrameExterior"), tag.getInt("FrameExterior"), -2, surface),
                // Any stored version other than 1 reads back as 0.
                tag.getInt("DisplayArtworkVersion") == 1 ? 1 : 0,
                choice(tag.containsInt("DisplaySplitTop"), tag.getInt("DisplaySplitTop"), -1, splitHalf),
                choice(tag.containsInt("DisplaySplitBottom"), tag.getInt("DisplaySplitBottom"), -1, splitHalf),
                tag.getBoolean("FrameTile"), tag.getBoolean("DisplayFit"), tag.getBoolean("DisplaySplit"),
                tag.getBoolean("FrameBare"));
    }

    /**
     * Writes what differs from an absent key: version 1 stores the front even when it is -1, an
     * exterior of -1 is stored so it stays apart from -2, and flags are stored when true. A key the
     * tag already holds is always rewritten, so no stale value survives.
     */
    public void write(HousingTags tag) {
        put(tag, "DisplayArtworkVersion", artworkVersion, artworkVersion > 0);
        put(tag, "FrameFront", front, artworkVersion > 0 || front >= 0);
        put(tag, "FrameInterior", interior, interior >= 0);
        put(tag, "FrameExterior", exterior, exterior >= -1);
        put(tag, "DisplaySplitTop", splitTop, splitTop != -1);
        put(tag, "DisplaySplitBottom", splitBottom, splitBottom != -1);
        flag(tag, "FrameBare", bare);
        flag(tag, "FrameTile", tile);
        flag(tag, "DisplayFit", displayFit);
        flag(tag, "DisplaySplit", split);
    }

    private static void put(HousingTags tag, String key, int value, boolean stored) {
        if (stored || tag.contains(key)) {
            tag.putInt(key, value);
        }
    }

    private static void flag(HousingTags tag, String key, boolean value) {
        if (value || tag.contains(key)) {
            tag.putBoolean(key, value);
        }
    }

    /**
     * An editable draft: the exterior resolved, no own front where the block uses the main front,
     * unset split halves on the default screen, and version 1 for device housings.
     */
    public FrameSettings editor(boolean mainFront, boolean deviceHousing, int defaultScreen) {
        return new FrameSettings(mainFront ? -1 : front, interior, exteriorChoice(),
                deviceHousing ? 1 : artworkVersion, splitTop == -1 ? defaultScreen : splitTop,
                splitBottom == -1 ? defaultScreen : splitBottom, tile, displayFit, split, bare);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FrameSettings f && f.front == front && f.interior == interior
                && f.exterior == exterior && f.artworkVersion == artworkVersion && f.splitTop == splitTop
                && f.splitBottom == splitBottom && f.tile == tile && f.displayFit == displayFit
                && f.split == split && f.bare == bare;
    }

    @Override
    public int hashCode() {
        int h = front;
        for (int v : new int[] {interior, exterior, artworkVersion, splitTop, splitBottom}) {
            h = h * 31 + v;
        }
        return h * 16 + (tile ? 8 : 0) + (displayFit ? 4 : 0) + (split ? 2 : 0) + (bare ? 1 : 0);
    }
}
