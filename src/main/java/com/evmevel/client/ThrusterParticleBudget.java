package com.evmevel.client;

import java.lang.ref.WeakReference;

/**
 * Caps the thruster plume particles one client world admits per tick; the decreased setting also skips every
 * other attempt.
 */
public final class ThrusterParticleBudget
{
    static final double MAX_DISTANCE_SQUARED = 64.0D * 64.0D;
    static final int ALL_LIMIT = 256;
    static final int DECREASED_LIMIT = 64;

    /**
     * Held weakly so the budget does not keep an old world alive; a different world resets the
     * counts even at the same tick number.
     */
    private WeakReference<Object> world = new WeakReference<Object>(null);
    private long tick;
    private int admitted;
    private int attempts;

    /**
     * @param setting 1 for decreased, 2 or above for off, anything lower for all
     * @param distanceSquared the plume's squared distance from the viewer.  A missing world, an off setting, a
     * non-finite or negative distance, or one beyond the limit is rejected and spends no admission.
     */
    public boolean allow(Object currentWorld, long currentTick, int setting, double distanceSquared)
    {
        if (currentWorld == null || setting >= 2 || !Double.isFinite(distanceSquared)
                || distanceSquared < 0.0D || distanceSquared > MAX_DISTANCE_SQUARED) return false;
        if (world.get() != currentWorld)
        {
            world = new WeakReference<Object>(currentWorld);
            tick = currentTick;
            attempts = 0;
            admitted = 0;
        }
        else if (tick != currentTick)
        {
            tick = currentTick;  // A new tick starts a fresh budget.
            attempts = 0;
            admitted = 0;
        }
        // Decreased: attempts + tick must be even, so on tick 10 attempts 0 and 2 pass, and on
        // tick 11 attempts 1 and 3. Skipped attempts spend no admission.
        if (setting == 1 && ((attempts++ + currentTick) & 1L) != 0L) return false;
        if (admitted >= (setting == 1 ? DECREASED_LIMIT : ALL_LIMIT)) return false;
        ++admitted;
        return true;
    }
}
