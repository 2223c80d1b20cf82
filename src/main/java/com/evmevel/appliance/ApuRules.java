/*
 * Computes fuel-powered generator behaviour from plain integers. Mode and redstone decide
 * enablement, fuel and stored energy cap each tick's generation, and generated energy converts to
 * fuel burn. The rules also give a comparator-style fill level and the runtime at full output.
 */
package com.evmevel.appliance;

/** Pure APU rules. */
public final class ApuRules {
    public static final int TANK_MB = 4000;
    public static final int ENERGY_CAPACITY = 20000;
    public static final int RF_PER_MB = 400;
    public static final int GENERATION_RF_PER_TICK = 120;
    public static final int OUTPUT_RF_PER_TICK = 80;
    public static final int ALWAYS = 0, REDSTONE_ON = 1, REDSTONE_OFF = 2, OFF = 3, MODES = 4;

    private static final String[] LABELS = { "Always", "Redstone ON", "Redstone OFF", "Off" };

    public static String modeLabel(int mode) {
        return LABELS[clampMode(mode)];
    }

    public static int clampMode(int mode) {
        // Values outside 0 to 3 fall back to ALWAYS, so labels and enablement never index out of
        // range.
        return mode >= ALWAYS && mode < MODES ? mode : ALWAYS;
    }

    public static boolean enabled(int mode, boolean powered) {
        return switch (clampMode(mode)) {
            case REDSTONE_ON -> powered;
            case REDSTONE_OFF -> !powered;
            case OFF -> false;
            default -> true;
        };
    }

    public static int generation(boolean enabled, int storedRf, int fuelMb) {
        if (!enabled || fuelMb <= 0) return 0;
        // Generation is capped by free capacity; for example, with 19950 RF stored it yields 50
        // RF.
        return Math.max(0, Math.min(GENERATION_RF_PER_TICK, ENERGY_CAPACITY - storedRf));
    }

    public static long burnMicro(int generatedRf, int burnTimeMicro) {
        // The multiplication is done in long to avoid int overflow. For example, 120 RF with a
        // burn time of 1000 gives 300.
        return (long) generatedRf * burnTimeMicro / RF_PER_MB;
    }

    public static int level(int fuelMb, int capacityMb) {
        if (fuelMb <= 0) return 0;
        // Any nonzero fuel reads at least 1, and a full tank reads 15; for example, 1 mB of 4000
        // gives 1 and 4000 gives 15.
        long scaled = 14L * fuelMb / capacityMb;
        return Math.min(15, 1 + (int) scaled);
    }

    public static double minutesAtFullOutput(int fuelMb) {
        // RF stored divided by output per tick, 20 ticks per second and 60 seconds; for example,
        // 4000 mB gives 1,600,000 RF, 20000 ticks, about 16.67 minutes.
        return (double) fuelMb * RF_PER_MB / OUTPUT_RF_PER_TICK / 20D / 60D;
    }

    private ApuRules() {}
}
