/*
 * Packs bucket coordinates into one long key and bounds how many buckets a query may enumerate.
 */
package com.evmevel.world;

/** Shared collision-safe 3-D bucket key and degenerate-range guard. */
public final class SpatialBuckets {
	public static final int MAX_ENUMERATED_BUCKETS = 32768;

	private SpatialBuckets() {}

	public static long key(int x, int y, int z) {
		// Low 26 bits of x go at bit 38, 12 of y at bit 26, and 26 of z at bit 0.
		return (long) (x & 0x3ffffff) << 38 | (long) (y & 0xfff) << 26 | (z & 0x3ffffff);
	}

	public static boolean excessive(int x0, int y0, int z0, int x1, int y1, int z1) {
		// Dividing the limit avoids overflow: 32×32×33 is excessive because 33 > 32768/1024.
		final long x = (long) x1 - x0 + 1, y = (long) y1 - y0 + 1, z = (long) z1 - z0 + 1;
		return x <= 0 || y <= 0 || z <= 0 || x > MAX_ENUMERATED_BUCKETS
				|| y > MAX_ENUMERATED_BUCKETS / x
				|| z > MAX_ENUMERATED_BUCKETS / (x * y);
	}

	public static boolean intersectsTile(int tileX, int tileY, int tileZ,
			double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		return tileX + 1 > minX && tileX < maxX
				&& tileY + 1 > minY && tileY < maxY
				&& tileZ + 1 > minZ && tileZ < maxZ;
	}
}
