/*
 * Accumulates a model's 3D bounds and maps coordinates into a unit cube centred on 0.5, scaled by
 * the largest extent so proportions are kept. keep uses the same span to drop non-glass faces too
 * small to matter at that scale.
 */
package com.evmevel.canopy;

public final class CanopyItemDetail {
	private double minX = Double.POSITIVE_INFINITY;
	private double minY = minX;
	private double minZ = minX;
	private double maxX = Double.NEGATIVE_INFINITY;
	private double maxY = maxX;
	private double maxZ = maxX;

	public void include(double x, double y, double z) {
		minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
		maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
	}

	public double span() {
		// Largest extent, floored at 1e-9 so a single point never causes a division by zero.
		return Math.max(1.0e-9, Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)));
	}

	public double x(double value) {
		// With x bounds 0..4 and span 4, x=4 maps to 0.5 + 2/4 = 1.0 and x=0 maps to 0.0.
		return 0.5 + (value - 0.5 * (minX + maxX)) / span();
	}

	public double y(double value) {
		return 0.5 + (value - 0.5 * (minY + maxY)) / span();
	}

	public double z(double value) {
		return 0.5 + (value - 0.5 * (minZ + maxZ)) / span();
	}

	public boolean keep(String material, double area) {
		// Glass is always kept; other faces need an area of at least 0.0002 of span squared, which
		// is 0.0032 when the span is 4.
		return material.equals("glass") || area / (span() * span()) >= 0.0002;
	}
}
