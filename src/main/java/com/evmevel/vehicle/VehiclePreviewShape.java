/*
 * Keeps a vehicle's silhouette as a 12x12x12 grid with one bit per cell, and finds the middle of
 * its occupied box. Callers fill a packed array with addCell, which scales each structure cell
 * onto the grid. They then pass the array to the constructor, which copies it and scans every cell
 * through occupied to find the occupied bounds on each axis.
 */
package com.evmevel.vehicle;

/** Immutable 12x12x12 occupancy silhouette of a vehicle, packed into 32-bit words. */
public final class VehiclePreviewShape {

    public static final int SIZE = 12;
    /**
     * 12 * 12 * 12 = 1728 cells, and 1728 / 32 = 54 words exactly, so no word is partly used.
     */
    public static final int WORDS = SIZE * SIZE * SIZE / 32;

    private final int[] words;
    public final float centerX, centerY, centerZ;

    public VehiclePreviewShape(int[] words) {
        if (words.length != WORDS) {
            throw new IllegalArgumentException("Invalid vehicle silhouette");
        }
        // The caller's array is copied, so later writes to it cannot change the shape or leave the
        // centre fields out of step with the bits.
        this.words = words.clone();
        // Minimums start past the grid and maximums below it, so an empty grid ends with max <
        // min, which center() detects.
        int minX = SIZE, minY = SIZE, minZ = SIZE;
        int maxX = -1, maxY = -1, maxZ = -1;
        for (int y = 0; y < SIZE; y++) {
            for (int z = 0; z < SIZE; z++) {
                for (int x = 0; x < SIZE; x++) {
                    if (occupied(x, y, z)) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                        minZ = Math.min(minZ, z);
                        maxZ = Math.max(maxZ, z);
                    }
                }
            }
        }
        centerX = center(minX, maxX);
        centerY = center(minY, maxY);
        centerZ = center(minZ, maxZ);
    }

    /** Middle of the occupied range, or the grid middle when nothing is occupied. */
    private static float center(int min, int max) {
        // The + 1 measures to the far edge of the last cell: cells 3 through 5 give (3 + 5 + 1) /
        // 2 = 4.5.
        return max < min ? SIZE / 2.0F : (min + max + 1) / 2.0F;
    }

    public boolean occupied(int x, int y, int z) {
        // The bit index runs x fastest, then z, then y: (x 1, y 0, z 2) gives (0 * 12 + 2) * 12 +
        // 1 = 25, so word 25 >>> 5 = 0, bit 25 & 31 = 25.
        int bit = (y * SIZE + z) * SIZE + x;
        return (words[bit >>> 5] & (1 << (bit & 31))) != 0;
    }

    public int[] words() {
        return words.clone();
    }

    /** Adds one structure cell, scaled to the fixed 12-cell occupancy grid. */
    public static void addCell(int[] words, int x, int y, int z, int sizeX,
            int sizeY, int sizeZ) {
        if (words.length != WORDS || x < 0 || x >= sizeX || y < 0 || y >= sizeY
                || z < 0 || z >= sizeZ) {
            throw new IllegalArgumentException("Cell outside vehicle silhouette bounds");
        }
        // The longest side is fitted to 12 cells and the other axes use the same scale. Sizes 24,
        // 6, 10 give a scale of 0.5. Sizes of 4 give a scale of 3, so one cell fills three grid
        // cells per axis.
        double scale = (double) SIZE / Math.max(sizeX, Math.max(sizeY, sizeZ));
        // The start is floored and the end ceiled, so even a shrunken cell marks at least one grid
        // cell. With scale 0.5, x = 5 covers (int) 2.5 = 2 up to ceil(3.0) = 3, which is px 2
        // only. The min keeps rounding from passing the last grid cell.
        int endX = Math.min(SIZE, (int) Math.ceil((x + 1) * scale));
        int endY = Math.min(SIZE, (int) Math.ceil((y + 1) * scale));
        int endZ = Math.min(SIZE, (int) Math.ceil((z + 1) * scale));
        for (int py = (int) (y * scale); py < endY; py++) {
            for (int pz = (int) (z * scale); pz < endZ; pz++) {
                for (int px = (int) (x * scale); px < endX; px++) {
                    int bit = (py * SIZE + pz) * SIZE + px;
                    // OR-ing lets neighbouring cells that shrink onto the same grid cell simply
                    // share its bit.
                    words[bit >>> 5] |= 1 << (bit & 31);
                }
            }
        }
    }

}
