/*
 * Describes one porthole aperture placed on a panel layout: an outline shape checked by
 * WindowOutline, an extra border of 0 or 1, four flags that hide the left, right, lower and upper
 * rails, and a solid flag. The compact constructor rejects any bad combination, so every instance
 * is valid. Callers normally go through the static factories. For a single-block pane with no
 * hidden rails, these return shared preallocated instances instead of new records.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.surface.WindowOutline;

public record NativePortholeLayout(NativePanelLayout pane, int shape, int extraBorder,
		boolean hideLeft, boolean hideRight, boolean hideLower, boolean hideUpper, boolean solid) {
	/**
	 * Same as the canonical constructor with solid set to false. The contacts and unit paths only
	 * ever produce non-solid portholes this way.
	 */
	public NativePortholeLayout(NativePanelLayout pane, int shape, int extraBorder,
		boolean hideLeft, boolean hideRight, boolean hideLower, boolean hideUpper) {
		this(pane, shape, extraBorder, hideLeft, hideRight, hideLower, hideUpper, false);
	}

	/**
	 * Shared single-block entries with no border, indexed directly by shape number.
	 */
	private static final NativePortholeLayout[] UNITS = {
		new NativePortholeLayout(NativePanelLayout.UNIT, 0, 0, false, false, false, false),
		new NativePortholeLayout(NativePanelLayout.UNIT, 1, 0, false, false, false, false),
		new NativePortholeLayout(NativePanelLayout.UNIT, 2, 0, false, false, false, false),
		new NativePortholeLayout(NativePanelLayout.UNIT, 3, 0, false, false, false, false)
	};
	/**
	 * Same entries as UNITS but with extraBorder 1. unit picks between the two arrays by border.
	 */
	private static final NativePortholeLayout[] FULL_UNITS = {
		new NativePortholeLayout(NativePanelLayout.UNIT, 0, 1, false, false, false, false),
		new NativePortholeLayout(NativePanelLayout.UNIT, 1, 1, false, false, false, false),
		new NativePortholeLayout(NativePanelLayout.UNIT, 2, 1, false, false, false, false),
		new NativePortholeLayout(NativePanelLayout.UNIT, 3, 1, false, false, false, false)
	};
	/**
	 * Solid single-block entries handed out by solidUnit. They go through the same validation when
	 * the class initializes.
	 */
	private static final NativePortholeLayout[] SOLIDS = {
		new NativePortholeLayout(NativePanelLayout.UNIT, 0, 0, false, false, false, false, true),
		new NativePortholeLayout(NativePanelLayout.UNIT, 1, 0, false, false, false, false, true),
		new NativePortholeLayout(NativePanelLayout.UNIT, 2, 0, false, false, false, false, true),
		new NativePortholeLayout(NativePanelLayout.UNIT, 3, 0, false, false, false, false, true)
	};

	public NativePortholeLayout {
		// Requires a non-null pane, a shape that WindowOutline accepts and a border of 0 or 1. The
		// grid needs at least one column and one row, the pane's cell must lie inside it, and the
		// grid may hold at most 4096 cells. The product is taken as a long so a huge grid cannot
		// wrap the int: 70000 × 70000 would overflow and could slip past the limit.
		if (pane == null || !WindowOutline.validShape(shape) || extraBorder < 0 || extraBorder > 1
			|| pane.columns() < 1 || pane.rows() < 1
			|| pane.column() < 0 || pane.row() < 0
			|| pane.column() >= pane.columns() || pane.row() >= pane.rows()
			|| (long) pane.columns() * pane.rows() > 64L * 64L)
			throw new IllegalArgumentException("Porthole aperture descriptor");
	}

	/**
	 * Contacts with no extra border.
	 */
	public static NativePortholeLayout contacts(NativePanelLayout pane, int shape, int neighbors) {
		return contacts(pane, shape, neighbors, 0);
	}

	/** Bits 0 to 3 of {@code neighbors} hide the left, right, lower and upper rails. */
	public static NativePortholeLayout contacts(NativePanelLayout pane, int shape,
			int neighbors, int extraBorder) {
		// Only the low four bits are allowed. For example, 16 throws, while 0b0101 hides the left
		// and lower rails.
		if ((neighbors & ~0b1111) != 0)
			throw new IllegalArgumentException("Porthole rail contacts");
		// An untouched single-block pane maps to the shared unit instance, so equal requests share
		// one object.
		if (neighbors == 0 && pane.equals(NativePanelLayout.UNIT))
			return unit(shape, extraBorder);
		return new NativePortholeLayout(pane, shape, extraBorder,
			(neighbors & 1) != 0, (neighbors & 2) != 0,
			(neighbors & 4) != 0, (neighbors & 8) != 0);
	}

	/** Shared single-block solid porthole for the given shape. */
	public static NativePortholeLayout solidUnit(int shape) {
		// Validated before indexing, so a rejected shape throws IllegalArgumentException rather
		// than reaching the array.
		if (!WindowOutline.validShape(shape))
			throw new IllegalArgumentException("Porthole shape");
		return SOLIDS[shape];
	}

	public static NativePortholeLayout unit(int shape) {
		return unit(shape, 0);
	}

	public static NativePortholeLayout unit(int shape, int extraBorder) {
		// Same border range as the constructor. Checking it here keeps the lookup from choosing an
		// array for a border the constructor would refuse.
		if (!WindowOutline.validShape(shape) || extraBorder < 0 || extraBorder > 1)
			throw new IllegalArgumentException("Porthole profile");
		return extraBorder == 0 ? UNITS[shape] : FULL_UNITS[shape];
	}
}
