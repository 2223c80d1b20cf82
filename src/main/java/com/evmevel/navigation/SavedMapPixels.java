/*
 * Holds a validated snapshot of one map: dimension, centre, scale, the 16384 color indices and a
 * 256-entry palette. Both arrays are cloned on the way in and on every read, so instances cannot
 * be changed from outside. The covered block area is derived once from centre and scale, and
 * colorAt maps a block inside it to a palette color. A content hash is computed in the constructor
 * and reused by hashCode and equals.
 */
package com.evmevel.navigation;

import java.util.Arrays;

/** Immutable copy of a vanilla 128x128 map's colors and palette. */
public final class SavedMapPixels {
    public static final int VERSION = 1;
    public static final int WIDTH = 128;
    public static final int PIXELS = WIDTH * WIDTH;
    public static final int PALETTE_SIZE = 256;

    private final String dimension;
    private final int centerX;
    private final int centerZ;
    private final int scale;
    private final int minX;
    private final int minZ;
    private final int span;
    private final int hash;
    private final byte[] colors;
    private final int[] palette;

    public SavedMapPixels(String dimension, int centerX, int centerZ,
            int scale, byte[] colors, int[] palette) {
        if (dimension == null || dimension.isEmpty()
                || dimension.length() > 256 || !dimension.equals(dimension.trim())) {
            throw new IllegalArgumentException("Map dimension");
        }
        // Casting to long keeps abs of Integer.MIN_VALUE positive so it is rejected rather than
        // slipping through.
        if (Math.abs((long) centerX) > 29_999_984L
                || Math.abs((long) centerZ) > 29_999_984L
                || scale < 0 || scale > 4) {
            throw new IllegalArgumentException("Map coordinates or scale");
        }
        if (colors == null || colors.length != PIXELS || palette == null
                || palette.length != PALETTE_SIZE) {
            throw new IllegalArgumentException("Map pixel or palette length");
        }

        this.dimension = dimension;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.colors = colors.clone();
        this.palette = palette.clone();
        // Each scale step doubles the blocks per pixel; for scale 2 the span is 512 blocks, and a
        // centre of 0 gives minX -256.
        span = WIDTH << scale;
        minX = centerX - span / 2;
        minZ = centerZ - span / 2;
        // The stored hash covers centre, scale and both arrays but not the dimension, which
        // hashCode mixes in separately.
        int h = 31 * (31 * centerX + centerZ) + scale;
        h = 31 * h + Arrays.hashCode(this.colors);
        hash = 31 * h + Arrays.hashCode(this.palette);
    }

    public String dimension() {
        return dimension;
    }

    public int centerX() {
        return centerX;
    }

    public int centerZ() {
        return centerZ;
    }

    public int scale() {
        return scale;
    }

    public int minX() {
        return minX;
    }

    public int minZ() {
        return minZ;
    }

    public int maxXExclusive() {
        return minX + span;
    }

    public int maxZExclusive() {
        return minZ + span;
    }

    public int span() {
        return span;
    }

    public boolean contains(int x, int z) {
        return x >= minX && x < maxXExclusive()
                && z >= minZ && z < maxZExclusive();
    }

    /** Returns the palette color of the pixel covering the given block. */
    public int colorAt(int x, int z) {
        if (!contains(x, z)) {
            throw new IllegalArgumentException("Outside saved map");
        }
        // Block offsets are shifted down by scale to get pixel coordinates in row-major order, and
        // the byte is masked so indices above 127 stay positive; for example scale 2 with minX
        // -256 and minZ -256, block (-250, 10) reads pixel 66 * 128 + 1, which is 8449.
        return palette[colors[((z - minZ) >> scale) * WIDTH
                + ((x - minX) >> scale)] & 255];
    }

    public byte[] colors() {
        return colors.clone();
    }

    public int[] palette() {
        return palette.clone();
    }

    public int hash() {
        return hash;
    }

    /** Estimated retained size in bytes. */
    public int retainedBytes() {
        // Estimate of 128 bytes of overhead plus two bytes per dimension character, one per color
        // and four per palette entry.
        return 128 + dimension.length() * 2 + colors.length
                + palette.length * 4;
    }

    @Override
    public int hashCode() {
        return 31 * hash + dimension.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SavedMapPixels)) {
            return false;
        }
        SavedMapPixels p = (SavedMapPixels) other;
        // Comparing the precomputed hash first rejects most unequal maps before the array
        // comparisons.
        return hash == p.hash && centerX == p.centerX && centerZ == p.centerZ
                && scale == p.scale && dimension.equals(p.dimension)
                && Arrays.equals(colors, p.colors)
                && Arrays.equals(palette, p.palette);
    }
}
