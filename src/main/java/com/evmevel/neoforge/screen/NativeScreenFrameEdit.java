package com.evmevel.neoforge.screen;

import com.evmevel.persistence.FrameSettings;

/**
 * One complete replacement for the screen frame's artwork record.
 *
 * <p>The whole record is validated and applied at once; applied edits are always
 * written as artwork version 1.</p>
 */
public record NativeScreenFrameEdit(FrameSettings frames) {
	/**
	 * Validation uses the shared catalog instance. A split artwork of -1 means no split artwork.
	 */
	public NativeScreenFrameEdit {
		NativeScreenCatalog catalog = NativeScreenCatalog.INSTANCE;
		if (frames == null || !catalog.validFrame(frames.front)
				|| !catalog.validFrameSurface(frames.interior)
				|| !catalog.validFrameSurface(frames.exterior)
				// Only artwork versions 0 and 1 are accepted from an edit.
				|| !(frames.artworkVersion == 0 || frames.artworkVersion == 1)
				|| !(frames.splitTop == -1 || catalog.validSplitArtwork(frames.splitTop))
				|| !(frames.splitBottom == -1 || catalog.validSplitArtwork(frames.splitBottom))) {
			throw new IllegalArgumentException("Screen frame edit");
		}
	}

	/**
	 * The old instance is returned when every field matches. A stored version 0 never matches, so
	 * it always yields a new record at version 1.
	 */
	public FrameSettings apply(FrameSettings old) {
		FrameSettings next = new FrameSettings(
				frames.front, frames.interior, frames.exterior, 1, frames.splitTop,
				frames.splitBottom, frames.tile, frames.displayFit, frames.split, frames.bare);
		return same(old, next) ? old : next;
	}

	/**
	 * Compares every field the edit writes, including the artwork version.
	 */
	private static boolean same(FrameSettings a, FrameSettings b) {
		return a.front == b.front && a.interior == b.interior && a.exterior == b.exterior
				&& a.artworkVersion == b.artworkVersion && a.splitTop == b.splitTop
				&& a.splitBottom == b.splitBottom && a.tile == b.tile
				&& a.displayFit == b.displayFit && a.split == b.split
				&& a.bare == b.bare;
	}
}
