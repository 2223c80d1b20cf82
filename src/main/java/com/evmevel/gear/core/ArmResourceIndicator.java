/*
 * Picks off/on model names for each arm resource mode and tracks when its indicator should be lit.
 * publish throttles repeats of the same mode: it returns true only for a new mode, after
 * REFRESH_TICKS have passed, or when the tick runs backwards. receive stores the latest mode and
 * tick, and active reports that mode as lit for LIT_TICKS afterwards. The static tables give bar
 * models by mode and face models by mode, direction, lit state and tip.
 */
package com.evmevel.gear.core;

public final class ArmResourceIndicator {
	public static final int BLOCK_EVENT = 0;
	private static final long REFRESH_TICKS = 5L;
	/**
	 * Two refresh periods: a receipt at tick 100 stays lit through tick 109.
	 */
	private static final long LIT_TICKS = REFRESH_TICKS * 2L;
	private static final ArmResource[] MODES = ArmResource.values();
	/**
	 * Rows are indexed by ArmResource ordinal, and the first row yields null in both states.
	 */
	private static final String[][] MODELS = {{null, null},
			{"resource_bar_power_off", "resource_bar_power_on"},
			{"resource_bar_fluid_off", "resource_bar_fluid_on"},
			{"resource_bar_matter_off", "resource_bar_matter_on"}};
	/**
	 * Indexed [ordinal][out][lit][tip]; the static block never fills mode row 0, so it stays null.
	 */
	private static final String[][][][] FACES = new String[4][2][2][2];
	private ArmResource published = ArmResource.DISABLED;
	private ArmResource received = ArmResource.DISABLED;
	private long lastPublished;
	private long lastReceived;

	static {
		String[] families = {null, "power", "fluid", "matter"};
		// For example, mode 2 with out 1, lit 0 and tip 1 gives "resource_tip_fluid_out_off".
		for (int mode = 1; mode < 4; mode++)
			for (int out = 0; out < 2; out++)
				for (int lit = 0; lit < 2; lit++)
					for (int tip = 0; tip < 2; tip++)
						FACES[mode][out][lit][tip] = (tip == 1 ? "resource_tip_" : "resource_mount_") + families[mode]
								+ (out == 1 ? "_out_" : "_in_") + (lit == 1 ? "on" : "off");
	}

	public static ArmResource eventMode(int value) {
		// Zero, negatives and values at or past MODES.length all map to DISABLED.
		return value > 0 && value < MODES.length ? MODES[value] : ArmResource.DISABLED;
	}

	public static String model(ArmResource mode, boolean active) {
		return MODELS[mode.ordinal()][active ? 1 : 0];
	}

	public static String faceModel(ArmResource mode, boolean output, boolean active, boolean tip) {
		return FACES[mode.ordinal()][output ? 1 : 0][active ? 1 : 0][tip ? 1 : 0];
	}

	public boolean publish(ArmResource mode, long tick) {
		// With the same mode last published at 100, tick 104 returns false and tick 105 returns
		// true; a tick before 100 also republishes.
		if (published == mode && tick >= lastPublished && tick - lastPublished < REFRESH_TICKS) return false;
		published = mode;
		lastPublished = tick;
		return true;
	}

	public void receive(ArmResource mode, long tick) {
		received = mode;
		lastReceived = tick;
	}

	public boolean active(ArmResource mode, long tick) {
		// DISABLED is never lit, and neither is a tick earlier than the last receipt.
		return mode != ArmResource.DISABLED && received == mode && tick >= lastReceived
				&& tick - lastReceived < LIT_TICKS;
	}

}
