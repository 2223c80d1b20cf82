/*
 * Packs one charge-bar width per slot into an int and reshapes a quad so only the charged part of
 * a bar is drawn. Slot s occupies bits 6s to 6s+5 and holds 0..36 columns.
 */
package com.evmevel.rack;

public final class BatteryChargeBar {
	public static final int COLUMNS = 36, BITS = 6, MASK = 63;

	public static int pixels(int energy, int capacity) {
		// Energy 500 of capacity 1000 gives 500*36/1000 = 18 columns. Long arithmetic avoids
		// overflow, negative energy counts as 0, overfull clamps to 36, and capacity 0 or less
		// gives 0.
		return capacity <= 0 ? 0 : (int) Math.min(COLUMNS, Math.max(0L, energy) * COLUMNS / capacity);
	}

	public static int pack(int data, int slot, int energy, int capacity) {
		int shift = slot * BITS;
		// Clears the slot's six bits before OR-ing in the new width, so other slots keep their
		// values.
		return data & ~(MASK << shift) | pixels(energy, capacity) << shift;
	}

	public static int unpack(int data, int slot) {
		return Math.min(COLUMNS, data >>> slot * BITS & MASK);
	}

	// Shrinks the quad along its U axis so only the charged fraction of the bar is drawn.
	public static int[] clip(int[] data, int pixels) {
		int[] clipped = data.clone();
		// The four vertices split the array evenly. Elements 0..2 are position floats, element 4
		// is the clipped coordinate, and element 5 is compared by raw bits to pair vertices.
		int stride = data.length / 4;
		float min = Float.POSITIVE_INFINITY;
		float max = Float.NEGATIVE_INFINITY;
		for (int vertex = 0; vertex < 4; ++vertex) {
			float v = Float.intBitsToFloat(data[vertex * stride + 4]);
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		// 18 columns gives u = 0.5, which is the fraction each far vertex is moved along from its
		// near partner.
		float u = Math.max(0, Math.min(COLUMNS, pixels)) / (float) COLUMNS;
		for (int vertex = 0; vertex < 4; ++vertex) {
			int offset = vertex * stride;
			// Vertices already at the minimum stay put. A far vertex with no near vertex sharing
			// its element 5 is left unchanged.
			if (Float.intBitsToFloat(data[offset + 4]) <= min) continue;
			int low = 0;
			for (; low < 4; ++low) {
				int floor = low * stride;
				if (Float.intBitsToFloat(data[floor + 4]) == min && data[floor + 5] == data[offset + 5]) {
					break;
				}
			}
			if (low == 4) continue;
			for (int axis = 0; axis < 3; ++axis) {
				float value = Float.intBitsToFloat(data[low * stride + axis]);
				float high = Float.intBitsToFloat(data[offset + axis]);
				clipped[offset + axis] = Float.floatToRawIntBits(value + (high - value) * u);
			}
			clipped[offset + 4] = Float.floatToRawIntBits(min + (max - min) * u);
		}
		return clipped;
	}

	private BatteryChargeBar() {
	}
}
