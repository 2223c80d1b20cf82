/*
 * Static rules that turn a redstone channel level and a physical signal into a light's activation
 * level, brightness, powered flag, particle flag and a small mode code of 0, 1 or 2. Callers
 * compute activation first and pass it to the other methods.
 */
package com.evmevel.propulsion;

public final class RedstoneLightPolicy {
	private RedstoneLightPolicy() {
	}

	public static int activation(int channelLevel, int physical, boolean inverted) {
		int active = Math.max(channelLevel, physical);
		// The stronger of the two inputs wins before inversion, so channel 4 and physical 0 give
		// 4, or 11 when inverted.
		return inverted ? 15 - active : active;
	}

	public static int brightness(boolean dimmable, int activation) {
		return dimmable ? activation : 15;
	}

	public static boolean powered(boolean dimmable, int activation, int channelStrength, boolean physical,
					boolean channel, boolean inverted, boolean directLight) {
		if (dimmable) return activation > 0;
		// A non-dimmable light with a channel strength is powered when either signal is on, XOR
		// the inversion flag. Otherwise the direct-light flag decides.
		if (channelStrength > 0) return (physical || channel) != inverted;
		return directLight;
	}

	public static boolean particles(int rate, boolean dimmable, int activation, int minimum) {
		return rate > 0 && (!dimmable || activation >= minimum);
	}

	public static int manualMode(boolean active, int rate) {
		return active ? rate > 0 ? 2 : 1 : 0;
	}

	public static int renderMode(boolean powered, boolean particles) {
		return powered ? particles ? 2 : 1 : 0;
	}
}
