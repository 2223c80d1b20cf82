/*
 * Maps arbitrary RGB values to the closest entry of a 256-colour map palette, with a bounded cache
 * in front of the search.
 */
package com.evmevel.appliance;

import java.util.HashMap;
import java.util.Map;

public final class PrinterPalette {
	private final int[] colors;
	private final Map<Integer, Byte> matches = new HashMap<>();

	public PrinterPalette(int[] colors) {
		if (colors.length != 256) throw new IllegalArgumentException("Map palette length");
		// The array is cloned so that later changes by the caller cannot change the matches.
		this.colors = colors.clone();
	}

	public byte pixel(int rgb) {
		Byte cached = matches.get(rgb);
		if (cached != null) return cached;
		byte index = nearest(colors, rgb);
		// The cache stops growing at 4096 entries. Colours seen after that are searched again each
		// time.
		if (matches.size() < 4096) matches.put(rgb, index);
		return index;
	}

	/**
	 * The search uses squared RGB distance and skips indices 0 to 3 and zero entries. On a tie the
	 * lower index is kept, and 0 is returned if nothing qualifies.
	 */
	public static byte nearest(int[] colors, int rgb) {
		int best = 0;
		int score = Integer.MAX_VALUE;
		for (int i = 4; i < colors.length; i++) {
			int candidate = colors[i];
			if (candidate == 0) continue;
			int red = ((rgb >> 16) & 255) - ((candidate >> 16) & 255);
			int green = ((rgb >> 8) & 255) - ((candidate >> 8) & 255);
			int blue = (rgb & 255) - (candidate & 255);
			int distance = red * red + green * green + blue * blue;
			if (distance < score) {
				score = distance;
				best = i;
			}
		}
		return (byte) best;
	}
}
