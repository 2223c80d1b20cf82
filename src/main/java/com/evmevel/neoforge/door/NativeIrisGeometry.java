/*
 * Finds where a ray segment hits iris blades that stick out beyond the door's own block model.
 * overhang meets the segment with the blade plane at depth 0.5 + openness and maps the hit into
 * door model coordinates with the two facing helpers. It then discards hits inside the model or in
 * the wrong column or row, and asks IrisShutter whether a blade covers the point.
 */
package com.evmevel.neoforge.door;

import com.evmevel.render.IrisShutter;
import com.evmevel.render.LargeDoorMount;
import com.evmevel.render.LegacyBoxTrace;

import net.minecraft.core.Direction;

final class NativeIrisGeometry {

	private NativeIrisGeometry() {
	}

	/**
	 * Returns null for no hit. For example, depth running from 0.2 to 0.8 with openness 0.25 meets
	 * plane 0.75 at (0.75 - 0.2) / 0.6 ≈ 0.917 along the segment.
	 */
	static LegacyBoxTrace.Hit overhang(boolean classic, int blades, double openness, Direction facing,
			boolean horizontal, int depthSign, int width, int height, int column, int row,
			double startX, double startY, double startZ, double endX, double endY, double endZ) {
		double depthStart = horizontal ? 1.0 - startY : depth(facing, startX, startZ);
		double depthEnd = horizontal ? 1.0 - endY : depth(facing, endX, endZ);
		double dy = endY - startY;
		double dDepth = depthEnd - depthStart;
		// A ray parallel to the plane, or a zero depthSign, gives no hit.
		if (Math.abs(dDepth) < 1.0e-7 || depthSign == 0) return null;
		double distance = (0.5 + openness - depthStart) / dDepth;
		if (distance < 0.0 || distance > 1.0) return null;
		double x = startX + distance * (endX - startX);
		double y = startY + distance * dy;
		double z = startZ + distance * (endZ - startZ);
		double modelX = widthCoordinate(facing, x, z) + Math.max(column, 0);
		double modelY = horizontal ? LargeDoorMount.row(facing.get2DDataValue(), x, z) : y + Math.max(row, 0);
		// Only hits outside the door's own model count as overhang.
		if (modelX >= 0.0 && modelX <= width && modelY >= 0.0 && modelY <= height) return null;
		// A negative column or row sets no limit; otherwise the hit must fall in that cell's half
		// of the model.
		if (column >= 0 && width == 2 && (modelX >= 1.0) != (column == 1)) return null;
		if (row >= 0 && (modelY >= 1.0) != (row == 1)) return null;
		if (!IrisShutter.containsBlade(classic, blades, depthSign, width, height, modelX, modelY)) return null;
		Direction side = horizontal ? Direction.DOWN : facing;
		// The face is the door side when depth falls along the ray, otherwise the opposite side.
		return new LegacyBoxTrace.Hit(x, y, z, (dDepth < 0.0 ? side : side.getOpposite()).get3DDataValue());
	}

	/**
	 * Depth runs from 0 to 1 into the block along facing; vertical facings throw.
	 */
	private static double depth(Direction facing, double x, double z) {
		return switch (facing) {
			case SOUTH -> z;
			case NORTH -> 1.0 - z;
			case EAST -> x;
			case WEST -> 1.0 - x;
			default -> throw new IllegalArgumentException("Iris facing must be horizontal");
		};
	}

	private static double widthCoordinate(Direction facing, double x, double z) {
		return switch (facing) {
			case SOUTH -> x;
			case NORTH -> 1.0 - x;
			case EAST -> 1.0 - z;
			case WEST -> z;
			default -> throw new IllegalArgumentException("Iris facing must be horizontal");
		};
	}
}
