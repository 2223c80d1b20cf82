package com.evmevel.navigation;

/** Per-dish 20 RF/t input ledger. */
public final class ObserverPower {
    public static final int RF_PER_TICK = 20;

    private long inputTick = Long.MIN_VALUE;
    private long poweredTick = Long.MIN_VALUE;
    private int received;

    /**
     * Accepts at most the amount still missing this tick, leaving any surplus
     * to the caller. Reaching the full amount marks the tick as powered.
     */
    public int receive(long tick, int maximum, boolean simulate) {
        // Accepts no more than this tick's shortfall, and 0 for a negative maximum. For example,
        // 15 already received with 50 offered accepts 5.
        int accepted = Math.min(Math.max(0, maximum),
                RF_PER_TICK - received(tick));
        if (!simulate && accepted > 0) {
            // received(tick) restarts the count from 0 when a new tick begins.
            received = received(tick) + accepted;
            inputTick = tick;
            if (received == RF_PER_TICK) {
                poweredTick = tick;
            }
        }
        return accepted;
    }

    /** Amount received during the given tick. */
    public int received(long tick) {
        return inputTick == tick ? received : 0;
    }

    /** Powered in the current or immediately previous tick. */
    public boolean powered(long tick) {
        // The previous tick also counts, so a reader running before this tick's input still sees
        // power.
        return poweredTick == tick || poweredTick == tick - 1L;
    }

    public static String[] noPowerHaiku() {
        return new String[]{"Silent dish awaits", "No power flows through its port",
                "Bring the map to life"};
    }
}
