/*
 * Converts between a wall entity's appearance and the PlainWallDialog editing state, and decides
 * which surface choices the dialog may offer. The housing, side texture, tread and roll fields are
 * copied across in both directions.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.persistence.StairState;
import com.evmevel.ui.PlainWallDialog;
import com.evmevel.ui.SlabStairDialog;

public final class NativeWallDialog {
	private NativeWallDialog() {}

	/**
	 * Returns the index of the first selectable catalog entry. If the catalog is empty or none are
	 * selectable, it returns 0.
	 */
	public static int defaultScreen() {
		for (int i = 0; i < ModernFinishCatalog.ENTRIES.size(); i++)
			if (ModernFinishCatalog.ENTRIES.get(i).displaySelectable())
				return i;
		return 0;
	}

	public static PlainWallDialog.State editor(NativeWallEntity.WallAppearance value) {
		ProgrammableShapeEntity.Appearance base = value.base();
		return new PlainWallDialog.State(new SlabStairDialog.State(base.housing(), base.sideTexture(),
			base.stairs().tread, base.stairs().roll), value.walls(), value.frames(), defaultScreen());
	}

	/**
	 * Only the slab/stair part of the dialog state is read. Walls and frames from the dialog are
	 * not part of the returned Appearance.
	 */
	public static ProgrammableShapeEntity.Appearance appearance(PlainWallDialog.State value) {
		SlabStairDialog.State base = value.base;
		return new ProgrammableShapeEntity.Appearance(base.housing, base.sideTexture,
			new StairState(base.tread, base.roll));
	}

	public static boolean surfaceOption(int choice) {
		if (!NativeWallEntity.validSurface(choice))
			return false;
		ModernFinishCatalog.Entry option = ModernFinishCatalog.option(choice);
		// An invalid surface is refused outright. A valid one passes if it is general, or if it is
		// a valid frame that has no frame data or a frame aspect of at most 1.01.
		return option.general()
			|| NativeWallEntity.validFrame(choice)
				&& (option.frame() == null || option.frame().aspect() <= 1.01D);
	}
}
