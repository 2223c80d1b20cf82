/*
 * Groups a diagonal wall's width, height, fill, join and porthole options and shares their key
 * names as constants. read clamps fill to 0..3, join to 0..11 and porthole shape to 0..3, and uses
 * shape 0 when that key is absent. write stores the values it is given into a PrimitiveData
 * without clamping them. geometry reduces the two size flags to a single code.
 */
package com.evmevel.persistence;

/** Reusable diagonal-wall and porthole attachment keys and policies. */
public final class WallSettings {
    public static final String FULL = "DiagonalFullWidth";
    public static final String HALF = "DiagonalHalfHeight";
    public static final String FILL = "DiagonalFill";
    public static final String JOIN = "DiagonalJoin";
    public static final String PORTHOLES = "JoinPortholes";
    public static final String SHAPE = "PortholeShape";

    public final boolean fullWidth, halfHeight, joinPortholes;
    public final int fill, join, portholeShape;

    public WallSettings(boolean fullWidth, boolean halfHeight, int fill,
            int join, boolean joinPortholes, int portholeShape) {
        this.fullWidth = fullWidth;
        this.halfHeight = halfHeight;
        this.fill = fill;
        this.join = join;
        this.joinPortholes = joinPortholes;
        this.portholeShape = portholeShape;
    }

    public static int fill(int saved) { return Math.max(0, Math.min(3, saved)); }
    public static int join(int saved) { return Math.max(0, Math.min(11, saved)); }
    /**
     * The presence flag lets an absent key read as 0 whatever getInt returns; a stored 7 becomes
     * 3.
     */
    public static int portholeShape(boolean present, int saved) {
        return present ? Math.max(0, Math.min(3, saved)) : 0;
    }
    public static WallSettings read(HousingTags tag) {
        return new WallSettings(tag.getBoolean(FULL), tag.getBoolean(HALF),
                fill(tag.getInt(FILL)), join(tag.getInt(JOIN)),
                tag.getBoolean(PORTHOLES),
                portholeShape(tag.containsInt(SHAPE), tag.getInt(SHAPE)));
    }
    /**
     * Half height wins when both flags are set: both true give 2, only full width gives 1, neither
     * gives 0.
     */
    public static int geometry(boolean halfHeight, boolean fullWidth) {
        return halfHeight ? 2 : fullWidth ? 1 : 0;
    }
    /**
     * Writes values unchecked, so callers keep fill, join and shape inside the ranges read clamps
     * to.
     */
    public static void write(PrimitiveData tag, boolean fullWidth, boolean halfHeight, int fill,
            int join, boolean joinPortholes, int shape) {
        tag.putBoolean(FULL, fullWidth); tag.putBoolean(HALF, halfHeight);
        tag.putInt(FILL, fill); tag.putInt(JOIN, join);
        tag.putBoolean(PORTHOLES, joinPortholes); tag.putInt(SHAPE, shape);
    }
}
