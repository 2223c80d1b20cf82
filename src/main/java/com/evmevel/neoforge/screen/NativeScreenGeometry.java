/*
 * Computes a screen's bounding box and collision boxes from its family and placement state. The
 * full of overload validates the state, starts from the unit cube and narrows it for half
 * consoles, keyboard families and half diagonals. Diagonals and half diagonals then collide as
 * stacked one-pixel slices, while other families collide with their bounds. Every box is built
 * facing one way and turned with rotate. An optional integrated chip adds a pick box.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.render.DiagonalScreenProfile;
import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.screen.ScreenChipMount;
import com.evmevel.screen.ScreenFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.AABB;

/**
 * Derived bounds and collision boxes for one validated screen state.
 *
 * <p>Diagonal and half-diagonal screens collide as a stack of sampled slices;
 * other families collide with their bounding box.</p>
 */
public record NativeScreenGeometry(AABB bounds, List<AABB> collision, AABB readerPick, boolean shallow) {
	public NativeScreenGeometry(AABB bounds, List<AABB> collision) {
		// Leaves readerPick null and shallow false.
		this(bounds, collision, null, false);
	}

	public NativeScreenGeometry {
		Objects.requireNonNull(bounds);
		// List.copyOf makes the list unmodifiable and throws on a null list or null element.
		collision = List.copyOf(collision);
	}

	/**
	 * Takes small input, wall and ceiling placement and the shallow flag from the settings; chip
	 * is always false on this path.
	 */
	public static NativeScreenGeometry of(ScreenFamily family, ScreenFamily.State state, NativeScreenSettings settings) {
		return of(family, state, settings.scalar().smallInput, settings.scalar().wallPosition,
				settings.ceilingMounted(), settings.ceilingPosition(), false, settings.shallowDiagonal());
	}

	public static NativeScreenGeometry of(ScreenFamily family, ScreenFamily.State state,
			boolean small, int wall, boolean ceiling, int ceilingPosition) {
		// Defaults to no chip and no shallow profile.
		return of(family, state, small, wall, ceiling, ceilingPosition, false, false);
	}

	public static NativeScreenGeometry of(ScreenFamily family, ScreenFamily.State state,
			boolean small, int wall, boolean ceiling, int ceilingPosition, boolean chip) {
		// Same as the full overload with shallow false.
		return of(family, state, small, wall, ceiling, ceilingPosition, chip, false);
	}

	public static NativeScreenGeometry of(
			ScreenFamily family, ScreenFamily.State state, boolean small, int wall,
			boolean ceiling, int ceilingPosition, boolean chip, boolean shallowRequested) {
		Objects.requireNonNull(family);
		Objects.requireNonNull(state);
		// Placement indexes must lie in -1 to 2, where -1 selects a per-family default. Horizontal
		// families need facing 2 or more, keyboard state needs a keyboard family, upper needs a
		// keyboard family or a half diagonal, and inverted applies only to diagonals.
		if (wall < -1 || wall > 2 || ceilingPosition < -1 || ceilingPosition > 2
				|| (family.horizontal && state.facing < 2)
				|| (state.keyboard && !family.keyboard)
				||
				(state.upper && !family.keyboard && family != ScreenFamily.HALF_DIAGONAL)
				|| (state.inverted && family != ScreenFamily.DIAGONAL)) {
			throw new IllegalArgumentException("Invalid screen geometry state");
		}
		AABB bounds = new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
		var collision = new ArrayList<AABB>();
		if (family == ScreenFamily.HALF_CONSOLE) {
			// A ceiling half console slides along z by the layout's start in pixels. A start of 4,
			// for example, gives offset 0.25 and z from 0.25 to 1.25. Position -1 means 1.
			double offset = ceiling
					? InputSurfaceLayout.ceilingStart(16.0D, ceilingPosition < 0 ? 1 : ceilingPosition) / 16.0D
					: 0.0D;
			bounds = rotate(new AABB(0.0D, 0.0D, offset, 1.0D, 0.5D, 1.0D + offset), state.facing);
		} else if (family.keyboard) {
			boolean full = family == ScreenFamily.INPUT;
			// Default placements are ceiling position 1 for full input and 2 for half input. For
			// half input, wall -1 becomes 2 when upper and 0 otherwise.
			InputSurfaceLayout.Box b = ceiling
					? InputSurfaceLayout.ceilingInput(full, small,
							ceilingPosition < 0 ? (full ? 1 : 2) : ceilingPosition).housing
					: full ? InputSurfaceLayout.fullInput(state.keyboard, state.upper, small).housing
							: InputSurfaceLayout.halfInput(state.keyboard, state.upper,
									wall < 0 ? (state.upper ? 2 : 0) : wall, small).housing;
			// Layout boxes are in pixels, so dividing by 16 converts them to block units.
			bounds = rotate(new AABB(b.x0 / 16.0D, b.y0 / 16.0D, b.z0 / 16.0D,
					b.x1 / 16.0D, b.y1 / 16.0D, b.z1 / 16.0D), state.facing);
		} else if (family == ScreenFamily.HALF_DIAGONAL) {
			// A half diagonal fills the back half in z, in the top or bottom half of the block.
			bounds = rotate(new AABB(0.0D, state.upper ? 0.5D : 0.0D, 0.5D,
					1.0D, state.upper ? 1.0D : 0.5D, 1.0D), state.facing);
		}
		boolean diagonal = family == ScreenFamily.DIAGONAL;
		// The shallow profile applies only to the full diagonal family.
		boolean shallow = diagonal && shallowRequested;
		if (!diagonal && family != ScreenFamily.HALF_DIAGONAL) {
			collision.add(bounds);
		} else {
			// Half diagonals sample only the back eight slices, 8 through 15.
			int first = diagonal ? DiagonalScreenProfile.firstSlice(shallow) : 8;
			// Diagonals flip with the inverted state, half diagonals with the upper state.
			boolean up = diagonal ? state.inverted : state.upper;
			if (shallow) {
				// Shallow bounds reach only as high as the last sampled slice.
				double height = DiagonalScreenProfile.height(15, true);
				bounds = rotate(new AABB(0.0D, up ? 1.0D - height : 0.0D, first / 16.0D,
						1.0D, up ? 1.0D : height, 1.0D), state.facing);
			}
			for (int slice = first; slice < 16; slice++) {
				// For half diagonals, slice 8 is 1/16 high and slice 15 is 8/16, making a
				// staircase that reaches half height at the back.
				double height = diagonal ? DiagonalScreenProfile.height(slice, shallow) : (slice - 7) / 16.0D;
				// When flipped, each slice hangs from the top, spanning 1 - height to 1.
				collision.add(rotate(new AABB(0.0D, up ? 1.0D - height : 0.0D, slice / 16.0D,
						1.0D, up ? 1.0D : height, (slice + 1) / 16.0D), state.facing));
			}
		}
		// Pick geometry is only built when a chip was requested and the family integrates one;
		// ceiling position -1 means 1.
		if (chip && ScreenChipMount.integrated(family)) {
			ScreenChipMount.Frame mount = ScreenChipMount.frame(family, state.facing,
					family == ScreenFamily.DIAGONAL ? state.inverted : state.upper, ceiling, ceilingPosition < 0 ? 1 : ceilingPosition, shallow);
			AABB pick = new AABB(mount.bound(0), mount.bound(1), mount.bound(2),
					mount.bound(3), mount.bound(4), mount.bound(5));
			// Only diagonals keep the pick as readerPick; half diagonals fold it into collision
			// instead.
			if (diagonal) return new NativeScreenGeometry(bounds, collision, pick, shallow);
			// Other integrated families get plain geometry with no pick and shallow false.
			if (family != ScreenFamily.HALF_DIAGONAL) return new NativeScreenGeometry(bounds, collision);
			// The tray is a 1/16-thick plate over the front half in z, on the floor or, when
			// upper, under the ceiling.
			AABB tray = rotate(new AABB(0.0D, state.upper ? 0.9375D : 0.0D, 0.0D,
					1.0D, state.upper ? 1.0D : 0.0625D, 0.5D), state.facing);
			// Inserting at index 0 twice leaves pick first, then tray, then the slices, and the
			// bounds grow to enclose both.
			collision.add(0, tray);
			collision.add(0, pick);
			return new NativeScreenGeometry(bounds.minmax(pick).minmax(tray), collision);
		}
		return new NativeScreenGeometry(bounds, collision, null, shallow);
	}

	/**
	 * Facing 3 turns the box half a turn, and 4 and 5 turn it a quarter turn each way; any other
	 * facing leaves it unchanged. For facing 4, z 0.5 to 1 with x 0 to 1 becomes x 0.5 to 1 with z
	 * 0 to 1.
	 */
	private static AABB rotate(AABB b, int facing) {
		return switch (facing) {
		case 3 -> new AABB(1.0D - b.maxX, b.minY, 1.0D - b.maxZ, 1.0D - b.minX, b.maxY, 1.0D - b.minZ);
		case 4 -> new AABB(b.minZ, b.minY, 1.0D - b.maxX, b.maxZ, b.maxY, 1.0D - b.minX);
		case 5 -> new AABB(1.0D - b.maxZ, b.minY, b.minX, 1.0D - b.minZ, b.maxY, b.maxX);
		default -> b;
		};
	}
}
