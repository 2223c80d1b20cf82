/*
 * Precomputes, for each horizontal facing, where the four parts of the 2-wide, 1-deep, 2-tall
 * Programmer sit relative to its root block, and packs facing and part into block metadata.
 * Lookups return shared layouts with unmodifiable cell lists and reject null or vertical facings.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.programmer.ProgrammerTransform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

/// Immutable source-to-world composition for the fixed Programmer mesh.
public final class NativeProgrammerLayout {
	/**
	 * Block offset of one part from the root.
	 */
	public record Cell(int part, int x, int y, int z) {}

	public record Layout(
		Direction facing,
		ProgrammerTransform.Affine transform,
		int originX,
		int originZ,
		List<Cell> cells
	) {
		public Layout {
			cells = List.copyOf(cells);
		}

		public double width() {
			return transform.worldWidth;
		}

		public double depth() {
			return transform.worldDepth;
		}

		public double height() {
			return 2;
		}
	}

	/**
	 * Indexed by Direction 3D data value; only the four horizontal entries are filled.
	 */
	private static final Layout[] LAYOUTS = new Layout[6];

	static {
		for (var facing : Direction.Plane.HORIZONTAL) {
			var transform = ProgrammerTransform.of(
				ProgrammerTransform.Facing.valueOf(facing.name()), 2.0, 1.0
			);
			var originX = facing == Direction.SOUTH ? -1 : 0;
			var originZ = facing == Direction.WEST ? -1 : 0;
			var cells = new ArrayList<Cell>(4);
			// Bit 0 of part picks the source column (centre x 0.5 or 1.5) and bit 1 the level, so
			// part 3 is the upper block of the second column.
			for (var part = 0; part < 4; part++)
				cells.add(new Cell(
					part,
					(int) Math.round(originX + transform.x(0.5 + (part & 1), 0.5) - 0.5),
					part >> 1,
					(int) Math.round(originZ + transform.z(0.5 + (part & 1), 0.5) - 0.5)
				));
			LAYOUTS[facing.get3DDataValue()] = new Layout(
				facing, transform, originX, originZ, cells
			);
		}
	}

	private NativeProgrammerLayout() {}

	public static Layout of(Direction facing) {
		if (facing == null || facing.getAxis() == Direction.Axis.Y)
			throw new IllegalArgumentException("Programmer requires horizontal facing");
		return LAYOUTS[facing.get3DDataValue()];
	}

	public static int metadata(
		Direction facing,
		int part
	) {
		// Called only to reject null or vertical facings.
		of(facing);
		if (part < 0 || part > 3)
			throw new IllegalArgumentException("Programmer part");
		// Facing's 2D value fills bits 0-1 and part fills bits 2-3; WEST (2D value 1) with part 2
		// gives 1 | 8 = 9.
		return facing.get2DDataValue() | (part << 2);
	}

	public static Direction facing(int blockMetadata) {
		return Direction.from2DDataValue(blockMetadata & 3);
	}

	public static int part(int blockMetadata) {
		return (blockMetadata >> 2) & 3;
	}
}
