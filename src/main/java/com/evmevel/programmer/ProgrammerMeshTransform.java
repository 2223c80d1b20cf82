package com.evmevel.programmer;

/** Allocation-free placement transform for an existing model quad. */
public final class ProgrammerMeshTransform {
	private ProgrammerMeshTransform() {
	}

	/**
	 * Copies a quad's vertex data, placing its positions with the transform and offset
	 * and applying opacity and light; fullbright vertices lose their tint.
	 */
	public static void quad(int[] source, int stride, int[] destination,
			ProgrammerTransform.Affine transform, double x, double y, double z,
			int blockLight, float opacity, boolean light) {
		// Each record needs indices 0-3 and 6, and exactly four vertices must be present.
		if (stride < 7 || source.length != stride * 4 || destination.length < source.length) {
			throw new IllegalArgumentException("Programmer vertex record");
		}
		// Copying first keeps every field this loop does not write, such as 4 and 5.
		System.arraycopy(source, 0, destination, 0, source.length);
		for (int vertex = 0; vertex < 4; vertex++) {
			int base = vertex * stride;
			double px = Float.intBitsToFloat(source[base]);
			double py = Float.intBitsToFloat(source[base + 1]);
			double pz = Float.intBitsToFloat(source[base + 2]);
			double tx = transform.xx * px + transform.xz * pz + x + transform.offsetX;
			double tz = transform.zx * px + transform.zz * pz + z + transform.offsetZ;
			destination[base] = Float.floatToRawIntBits((float) tx);
			destination[base + 1] = Float.floatToRawIntBits((float) (py + y));
			destination[base + 2] = Float.floatToRawIntBits((float) tz);
			int colour = source[base + 3];
			// Alpha is scaled by the clamped opacity: alpha 255 at opacity 0.5 gives 127.5, which
			// rounds to 128.
			int alpha = (int) Math.round(((colour >>> 24) * ProgrammerTransform.clamp01(opacity)));
			// When light is set, RGB becomes white and only the scaled alpha is kept.
			destination[base + 3] = (light ? 0x00FFFFFF : colour & 0x00FFFFFF) | (alpha << 24);
			destination[base + 6] = light ? 15728880 : blockLight;
		}
	}
}
