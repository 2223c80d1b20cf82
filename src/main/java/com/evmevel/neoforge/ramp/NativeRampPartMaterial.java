/*
 * An immutable value describing a part's material. It accepts exactly six faces, a layout from -1
 * to 2 and a rotation from 0 to 3. The face array is copied on entry and on read, and equality
 * compares the block state by identity and the faces by content.
 */
package com.evmevel.neoforge.ramp;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.world.level.block.state.BlockState;

/** Material projection of one Ramp part; the face array is copied on the way in and out. */
public record NativeRampPartMaterial(
		BlockState state, int mainTexture, int sideTexture, int layout, int rotation, boolean stairs,
		boolean facesEnabled, int[] faces) {
	public NativeRampPartMaterial {
		Objects.requireNonNull(state);
		Objects.requireNonNull(faces);
		if (faces.length != 6 || layout < -1 || layout > 2 || rotation < 0 || rotation > 3) {
			throw new IllegalArgumentException("Ramp material projection");
		}
		faces = faces.clone();
	}

	@Override
	public int[] faces() {
		return faces.clone();
	}

	/**
	 * Reads a single face without copying the array. An index outside 0–5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int face(final int index) {
		return faces[index];
	}

	@Override
	public boolean equals(final Object value) {
		return value instanceof final NativeRampPartMaterial other
				&& state == other.state
				&& mainTexture == other.mainTexture
				&& sideTexture == other.sideTexture
				&& layout == other.layout
				&& rotation == other.rotation
				&& stairs == other.stairs
				&& facesEnabled == other.facesEnabled
				&& Arrays.equals(faces, other.faces);
	}

	@Override
	public int hashCode() {
		// Folds the same fields as equals using the multiplier 31, so equal values hash alike.
		int hash = state.hashCode();
		hash = 31 * hash + mainTexture;
		hash = 31 * hash + sideTexture;
		hash = 31 * hash + layout;
		hash = 31 * hash + rotation;
		hash = 31 * hash + (stairs ? 1 : 0);
		hash = 31 * hash + (facesEnabled ? 1 : 0);
		return 31 * hash + Arrays.hashCode(faces);
	}

	/**
	 * Returns a fixed 128 whatever the contents are.
	 */
	public long retainedBytes() {
		return 128L;
	}
}
