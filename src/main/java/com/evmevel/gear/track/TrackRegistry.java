/*
 * Creates one track block per style and lists all three in BLOCKS. COMPACT keeps the creative tab
 * set by the TrackBlock constructor, while hidden clears the tab of the armoured and bogie blocks.
 */
package com.evmevel.gear.track;

import com.evmevel.gear.track.core.TrackTopology;

/** Track block instances. */
public final class TrackRegistry {
    public static final TrackBlock COMPACT = new TrackBlock("compact_track", TrackTopology.Style.COMPACT);
    // Kept out of the creative tab.
    public static final TrackBlock ARMOURED = hidden(
            new TrackBlock("armoured_track", TrackTopology.Style.ARMOURED));
    public static final TrackBlock BOGIE = hidden(
            new TrackBlock("bogie_track", TrackTopology.Style.BOGIE));

    public static final TrackBlock[] BLOCKS = {COMPACT, ARMOURED, BOGIE};

    private static TrackBlock hidden(TrackBlock block) {
        block.func_149647_a(null);
        return block;
    }

    private TrackRegistry() {
    }
}
