/*
 * Works out where a Ramp part's side texture starts and how it shifts, so that side faces line up
 * with their origin block and move with the ramp's pose. frame first chooses an origin block for
 * the piece. It then derives the U/V offsets and the side V range, either from the piece's own
 * offsets in vertical and moat layouts or, for travelling treads, by regenerating each candidate
 * tread at the pose and matching it against the piece's box.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.RampGeometry;

import net.minecraft.core.BlockPos;

/** Texture coordinates for the side faces of one Ramp part. */
public final class NativeRampTextureCoordinates {
	/** Texture origin, U/V shifts and the side V range of a part. */
	public record Frame(BlockPos origin, double uShift, double vShift, double bottom, double top) {}

	/**
	 * Converts the piece box into RampGeometry's box type, which segmentAtPixels needs.
	 */
	private static RampGeometry.Box box(NativeRampGeometry.Piece piece) {
		var b = piece.box();
		return new RampGeometry.Box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
	}

	/** Computes the texture frame of a piece at the given pose. */
	public static Frame frame(NativeRampGeometry.Spec spec, NativeRampGeometry.Piece piece, double pose) {
		var b = piece.box();
		// Vertical, moat and shaped specs use the piece's recorded origin. Other specs, and pieces
		// without a recorded origin, fall through to the column search below.
		BlockPos selected = spec.verticalLayout() || spec.moat() || spec.shaped() ? piece.origin() == null ? null : piece.origin().position() : null;
		if (selected == null) {
			// Box coordinates are relative to the cell, so adding the cell gives a world centre.
			// For example, cell x 10 with a box from 0.25 to 0.75 gives 10.5, which matches an
			// origin at x 10.
			double cx = spec.cell().getX() + (b.minX + b.maxX) * 0.5;
			double cz = spec.cell().getZ() + (b.minZ + b.maxZ) * 0.5;
			// Pick the origin whose column contains the piece's center.
			for (var origin : spec.origins()) {
				var p = origin.position();
				if (cx >= p.getX() && cx < p.getX() + 1 && cz >= p.getZ() && cz < p.getZ() + 1) {
					selected = p;
					break;
				}
			}
		}
		double u;
		double v;
		double bottom;
		double top;
		// If no column matched, the first origin is used, and with no origins at all the cell
		// itself is used.
		BlockPos origin = selected == null && !spec.origins().isEmpty() ? spec.origins().getFirst().position()
				: selected;
		if (origin == null) origin = spec.cell();
		// Converts by constant name, so both direction enums must use the same names.
		var direction = RampGeometry.Direction.valueOf(spec.facing().name());
		if (spec.verticalLayout() || spec.moat()) {
			// U and V are the cell's distance from the origin, less the piece's own shift.
			u = spec.cell().getX() - origin.getX() - piece.dx();
			v = spec.cell().getZ() - origin.getZ() - piece.dz();
			bottom = ControllerPlatform.sideTextureV(spec.cell().getY(), b.minY, origin.getY(), piece.dy(), false);
			top = ControllerPlatform.sideTextureV(spec.cell().getY(), b.maxY, origin.getY(), piece.dy(), true);
		} else {
			u = v = 0;
			if (spec.travel() != 0 && !spec.extend()) {
				// Travel 1 shifts the texture toward the facing's counter-clockwise side, and any
				// other non-zero travel shifts it toward the clockwise side.
				var side = spec.travel() == 1 ? spec.facing().getCounterClockWise() : spec.facing().getClockWise();
				boolean found = false;
				// The hinge is the cell's coordinate along the facing minus its row. For example,
				// facing east with cell x 10 and row 2 gives a hinge of 8, so an origin at x 9
				// gets row 1.
				int hinge = spec.cell().getX() * spec.facing().getStepX() +
						spec.cell().getZ() * spec.facing().getStepZ() - spec.row();
				for (var coordinate : spec.origins()) {
					var p = coordinate.position();
					int row = p.getX() * spec.facing().getStepX() + p.getZ() * spec.facing().getStepZ() - hinge;
					// An elevator has a single tread, while other ramps try every tread their
					// pixel size allows.
					for (int step = 0; step < (spec.elevator() ? 1 : ControllerPlatform.treadCount(spec.treadPixels())); step++) {
						var box = RampGeometry.movingTread(direction, p.getX(), p.getY(), p.getZ(), spec.low(),
								spec.high(), row, spec.length(), spec.start(), spec.end(), spec.treadPixels(),
								step, pose, pose, spec.elevator(), spec.travel(), false, spec.fast(),
								spec.interpolation());
						box = RampGeometry.clip(box, spec.cell().getX(), spec.cell().getY(), spec.cell().getZ());
						// Only a tread whose clipped box equals the piece within 1.0E-7 supplies
						// the offset. If no tread matches, U and V stay 0.
						if (box == null || Math.abs(box.minX - b.minX) > 1.0E-7 ||
								Math.abs(box.maxX - b.maxX) > 1.0E-7 || Math.abs(box.minY - b.minY) > 1.0E-7 ||
								Math.abs(box.maxY - b.maxY) > 1.0E-7 || Math.abs(box.minZ - b.minZ) > 1.0E-7 ||
								Math.abs(box.maxZ - b.maxZ) > 1.0E-7) continue;
						double offset = ControllerPlatform.offsetPixels(row, step, spec.length(), spec.treadPixels(), spec.start(),
								spec.end(), pose, spec.elevator(), spec.fast(), spec.interpolation());
						u = spec.cell().getX() - p.getX() - side.getStepX() * offset;
						v = spec.cell().getZ() - p.getZ() - side.getStepZ() * offset;
						found = true;
						break;
					}
					if (found) break;
				}
			}
			if (spec.extend()) {
				// Extending ramps take V directly from the box heights, measured down from the top
				// of the cell.
				bottom = 1.0 - b.minY;
				top = 1.0 - b.maxY;
			} else {
				int segment = RampGeometry.segmentAtPixels(direction, box(piece), spec.treadPixels(), spec.elevator());
				// Only non-travelling ramps shift V by the pose, because travelling treads carry
				// their shift in U and V instead.
				double offset = spec.travel() == 0
						? ControllerPlatform.offsetPixels(spec.row(), segment, spec.length(), spec.treadPixels(), spec.start(),
						spec.end(), pose, spec.elevator(), spec.fast(), spec.interpolation())
						: 0;
				bottom = ControllerPlatform.sideTextureV(spec.cell().getY(), b.minY, spec.sourceY(), offset, false);
				top = ControllerPlatform.sideTextureV(spec.cell().getY(), b.maxY, spec.sourceY(), offset, true);
			}
		}
		return new Frame(origin, u, v, bottom, top);
	}

	private NativeRampTextureCoordinates() {}
}
