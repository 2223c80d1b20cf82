package com.evmevel.copier.core;

/** Validates and centers a transformed source region within a copy Surface area. */
public final class CopyGeometry {
	/** Return the destination offset that centers {@code bounds} in {@code target}. */
	public static int[] center(int[] bounds, int[] target, int axis) {
		// Each array is {min x, y, z, max x, y, z}, inclusive. Long arithmetic avoids int
		// overflow.
		if (bounds.length != 6 || target.length != 6 || axis < 0 || axis > 2)
			throw new IllegalArgumentException("Copy centering schema");
		int[] offset = new int[3];
		for (int i = 0; i < 3; i++) {
			long available = (long) target[i + 3] - target[i] + 1L;
			long width = (long) bounds[i + 3] - bounds[i] + 1L;
			// Along axis the design keeps its own coordinates, so it needs max + 1 cells and its
			// offset stays 0.
			long required = axis == i ? bounds[i + 3] + 1L : width;
			if (width < 1L || available < 1L || required > available)
				throw new IllegalArgumentException("Design does not fit the output Surface area and height");
			// The offset is relative to the target minimum. For example, target 0..9 with bounds
			// 2..5 gives (10 - 4) / 2 - 2 = 1, placing the design at 3..6.
			if (axis != i) offset[i] = (int) ((available - width) / 2L - bounds[i]);
		}
		return offset;
	}

	private CopyGeometry() { }
}
