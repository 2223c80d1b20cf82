/*
 * Decodes stored design bytes by codec: 0 returns a copy of the raw bytes, 1 gunzips them, and
 * both cap the result at MAX_DECODED_BYTES (4,194,304).
 */
package com.evmevel.copier.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Bounded, codec-aware decoding for copied design storage. */
public final class BlueprintCompression {
	public static final int MAX_STORED_BYTES = 768 * 1024;
	public static final int MAX_DECODED_BYTES = 4 * 1024 * 1024;

	/** Return stored bytes or complete gzip content without exceeding capacity. */
	public static byte[] decode(int codec, byte[] stored) throws IOException {
		if (codec == 0) {
			if (stored.length > MAX_DECODED_BYTES)
				throw new IOException("Vehicle Chip expands beyond the design data limit");
			return stored.clone();
		}
		// Any other codec, or gzip input over MAX_STORED_BYTES (786,432), is rejected before
		// decompression.
		if (codec != 1 || stored.length > MAX_STORED_BYTES)
			throw new IllegalArgumentException("Invalid Vehicle Chip codec or capacity");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(stored))) {
			byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) != -1;) {
				// Written as size > limit - read so the sum cannot overflow; with 4,190,000 bytes
				// already written, an 8,192-byte read would reach 4,198,192, which is past the
				// limit, so it throws.
				if (output.size() > MAX_DECODED_BYTES - read)
					throw new IOException("Vehicle Chip expands beyond the design data limit");
				output.write(buffer, 0, read);
			}
		}
		return output.toByteArray();
	}

	private BlueprintCompression() { }
}
