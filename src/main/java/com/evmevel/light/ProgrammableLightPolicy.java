/*
 * Pure decisions for a Light: its level, whether it is on, what it emits, and which hand
 * interactions toggle it, open its configuration or are consumed.
 */
package com.evmevel.light;

import com.evmevel.persistence.SpaceDoorData;

/** Pure Light signal/source domain policy. */
public final class ProgrammableLightPolicy {
    private ProgrammableLightPolicy() {}

    public static int level(boolean numeric, int configured, boolean joined, int directLevel, int joinedLevel, int offset) {
        // Numeric lights clamp the chosen source level plus offset to 0..15, so joined 12 with
        // offset 5 gives 15; binary lights keep the configured level.
        return numeric ? Math.max(0, Math.min(15, (joined ? joinedLevel : directLevel) + offset)) : configured;
    }

    public static boolean on(boolean numeric, int level, int mode, boolean staticOn,
                              boolean external, boolean activeLocal, boolean activeExternal) {
        // Mode 0 uses the static state; other modes ask SpaceDoorData, passing the external or the
        // local active flag.
        return numeric ? level > 0 :
                mode == 0 ? staticOn : SpaceDoorData.openForSignal(mode, external ? activeExternal : activeLocal);
    }

    public static int emitted(boolean on, int level) { return on ? level : 0; }

    public static boolean litArtwork(boolean on, int level) { return on && level > 0; }

    public static boolean manualToggleAllowed(int mode) { return mode == 0; }

    public static boolean consumesInteraction(boolean main, boolean sneaking, boolean creative) {
        // Only a main, sneaking, non-creative interaction passes through unconsumed.
        return !main || !sneaking || creative;
    }

    public static boolean opensConfiguration(boolean server, boolean main, boolean sneaking,
                                             boolean creative) {
        return server && main && sneaking && creative;
    }

    public static boolean togglesInteraction(boolean server, boolean main, boolean sneaking,
                                             int mode) {
        return server && main && !sneaking && manualToggleAllowed(mode);
    }
}
