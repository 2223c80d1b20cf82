/*
 * Builds the starting settings tag for a screen factory by writing fresh default settings, then
 * overwriting the housing texture, plus frame artwork for families that show it.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.screen.ScreenFamily;

import net.minecraft.nbt.CompoundTag;

/**
 * Builds the initial settings tag offered by a screen factory.
 */
public final class NativeScreenFactory {
	private NativeScreenFactory() {}

	public static CompoundTag choices(ScreenFamily family, NativeScreenSettings.Catalog catalog,
			int deviceHousing, int engineeringFrame) {
		// Unlike the display edit, invalid artwork here throws rather than returning null.
		if (family == null || !catalog.validMaterial(deviceHousing)
				|| !catalog.validMaterial(engineeringFrame)) {
			throw new IllegalArgumentException("Missing screen factory artwork");
		}
		CompoundTag tag = new CompoundTag();
		// Defaults are written first so the putInt and putBoolean calls below overwrite those
		// keys.
		NativeScreenSettings.fresh(catalog).write(tag);
		tag.putInt("housingTexture", catalog.material(deviceHousing));
		tag.putInt("HousingTextureVersion", 1);
		// Artwork families start with their engineering frame as the front and with framed
		// switched off.
		if (family.displayArtwork) {
			tag.putInt("FrameFront", catalog.material(engineeringFrame));
			tag.putInt("DisplayArtworkVersion", 1);
			tag.putBoolean("framed", false);
		}
		return tag;
	}
}
