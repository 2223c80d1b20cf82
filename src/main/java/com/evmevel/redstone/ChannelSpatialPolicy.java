/*
 * Shared geometry for both indexes: an inclusive Euclidean range test, the tier a radius selects,
 * each tier's cell size, and packing of cell coordinates into one long key.
 */
package com.evmevel.redstone;

public final class ChannelSpatialPolicy {
    private ChannelSpatialPolicy() {
    }

    public static boolean finiteContains(int sourceX, int sourceY, int sourceZ, int targetX, int targetY, int targetZ, int radius) {
        // Doubles keep differences and squares from overflowing int; comparing squares needs no
        // root, and offset (3, 4, 0) is inside radius 5.
        double dx = (double) sourceX - targetX;
        double dy = (double) sourceY - targetY;
        double dz = (double) sourceZ - targetZ;
        return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
    }

    public static int tier(int radius) {
        return radius <= 16 ? 0 : radius <= 64 ? 1 : 2;
    }

    public static int cellSize(int tier) {
        return tier == 0 ? 16 : tier == 1 ? 64 : 256;
    }

    public static long packedCell(int cx, int cy, int cz) {
        // Masks keep 26 bits for x and z and 12 for y, so negative cells pack in two's complement.
        return ((cx & 0x3FFFFFFL) << 38) | ((cy & 0xFFFL) << 26) | (cz & 0x3FFFFFFL);
    }

    public static long key(int x, int y, int z, int size) {
        return packedCell(Math.floorDiv(x, size), Math.floorDiv(y, size), Math.floorDiv(z, size));
    }
}
