/*
 * Validates a Core box of at most 16 cells per axis and maps local cell coordinates to offsets
 * from a chosen corner after rotating for the horizontal facing. The constructor turns the facing
 * into a quarter-turn count and records where the corner cell lands after rotation; x and z
 * subtract that pivot so the corner maps to 0,0. frame classifies cells in unrotated local
 * coordinates.
 */
package com.evmevel.machines;

/** Immutable Core placement model. Y is relative to the Core floor. */
public final class CoreLayout {
    public static final int MAX_AXIS = 16;
    public static final int MAX_CELLS = 4096;

    public final int width, height, depth;
    public final int facing, cornerX, cornerZ;
    public final int turns;
    private final int pivotX, pivotZ;

    public CoreLayout(int width, int height, int depth, int facing, int cornerX, int cornerZ) {
        // Height must be at least 2 so the floor and top layers differ; facing must be 2 to 5, and
        // each corner coordinate must lie in 0..15.
        if (width < 1 || width > MAX_AXIS || height < 2 || height > MAX_AXIS
            || depth < 1 || depth > MAX_AXIS || facing < 2 || facing > 5
            || cornerX < 0 || cornerX >= MAX_AXIS || cornerZ < 0 || cornerZ >= MAX_AXIS)
            throw new IllegalArgumentException("Invalid Core layout");
        this.width = width; this.height = height; this.depth = depth;
        this.facing = facing; this.cornerX = cornerX; this.cornerZ = cornerZ;
        // Quarter turns for the horizontal facing.
        turns = facing == 2 ? 0 : facing == 5 ? 1 : facing == 3 ? 2 : 3;
        pivotX = rotatedX(cornerX, cornerZ);
        pivotZ = rotatedZ(cornerX, cornerZ);
    }

    public boolean canonicalCorner() {
        // True only when the corner lies at one of the four horizontal corners of the box.
        return (cornerX == 0 || cornerX == width - 1) && (cornerZ == 0 || cornerZ == depth - 1);
    }

    public int cells() { return width * height * depth; }
    public int pivotX() { return pivotX; }
    public int pivotZ() { return pivotZ; }
    /**
     * Odd turns swap width and depth in the rotated footprint.
     */
    public int extentX() { return ((turns & 1) == 0) ? width : depth; }
    public int extentZ() { return ((turns & 1) == 0) ? depth : width; }

    /**
     * Example: width 3, depth 2, facing 5 (one turn), corner 0,0 gives pivot 1,0; local 2,1
     * rotates to 0,2, so x is -1 and z is 2.
     */
    public int x(int localX, int localZ) { return rotatedX(localX, localZ) - pivotX; }
    public int z(int localX, int localZ) { return rotatedZ(localX, localZ) - pivotZ; }

    private int rotatedX(int localX, int localZ) {
        switch (turns) {
            case 1: return depth - 1 - localZ;
            case 2: return width - 1 - localX;
            case 3: return localZ;
            default: return localX;
        }
    }
    private int rotatedZ(int localX, int localZ) {
        switch (turns) {
            case 1: return localX;
            case 2: return depth - 1 - localZ;
            case 3: return width - 1 - localX;
            default: return localZ;
        }
    }

    /**
     * Frame cells are the whole floor, the four vertical corner columns and the outer ring of the
     * top layer.
     */
    public boolean frame(int x, int y, int z) {
        return y == 0 || ((x == 0 || x == width - 1) && (z == 0 || z == depth - 1))
            || (y == height - 1 && (x == 0 || x == width - 1 || z == 0 || z == depth - 1));
    }
}
