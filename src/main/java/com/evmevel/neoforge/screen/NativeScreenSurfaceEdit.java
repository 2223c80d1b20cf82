package com.evmevel.neoforge.screen;

import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.VehicleInstrument;

/** One surface texture choice for a Screen slot and the settings it can produce. */
public record NativeScreenSurfaceEdit(int slot, int choice) {

	/**
	 * Slot must be 0 or 1. && binds first, so choices below -5 are accepted only when they are
	 * instrument ids.
	 */
	public NativeScreenSurfaceEdit {
		if (slot < 0 || slot > 1 || choice < -5 && !VehicleInstrument.includes(choice))
			throw new IllegalArgumentException("Screen surface choice");
	}

	public record Result(NativeScreenSettings settings, boolean rowsEnabled) {
	}

	/** Applies one slot choice to the current settings, or returns null when it is not allowed. */
	public Result apply(
		ScreenFamily family,
		NativeScreenSettings old,
		NativeScreenSettings.Catalog catalog
	) {
		// Null means the family lacks the slot or the material is not valid.
		if (!family.supportsSlot(slot) || choice >= 0 && !catalog.validMaterial(choice)) return null;

		int raw = slot == 0 ? old.primarySurface() : old.secondarySurface();
		// -2 clears an instrument choice to -1 and keeps any other value. Other negative choices
		// are stored as given, and non-negative ones go through the catalog.
		int next = choice == -2 ? VehicleInstrument.includes(raw) ? -1 : raw
			: choice < 0 ? choice : catalog.material(choice);
		// Reuses the old settings instance when the surface value does not change.
		NativeScreenSettings settings = raw == next ? old
			: new NativeScreenSettings(
			old.scalar(),
			old.housing(),
			old.activation(),
			old.channels(),
			old.channelLevel(),
			old.inverted(),
			slot == 0 ? next : old.primarySurface(),
			slot == 1 ? next : old.secondarySurface(),
			old.ceilingMounted(),
			old.ceilingPosition(),
			old.surfaceLayout(),
			old.surfaceTileSides(),
			old.shallowDiagonal()
		);

		// Only -2 reports rows as enabled.
		return new Result(settings, choice == -2);
	}
}
