/*
 * Holds one cockpit surface's artwork, playback, speed and activation choices plus its redstone
 * channels, and validates them on construction. Artwork values -1, -2 and -3 are fixed choices,
 * -30 stands for the status instrument, and other values map through VehicleInstrument.forChoice;
 * choice and instrument convert in both directions.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.VehicleInstrument;

import java.util.Objects;

public record NativeCockpitSurfaceEdit(int artwork, int playback, int speed, int activation,
        ChannelList channels) {
    public static final int ORIGINAL = -1;
    public static final int REDSTONE = -2;
    public static final int BLACK = -3;
    private static final int STATUS_ARTWORK = -30;

    public NativeCockpitSurfaceEdit {
        Objects.requireNonNull(channels);
        // Artwork at -3 or above passes without a lookup, while anything lower must resolve to an
        // instrument, as -30 does for STATUS; playback, speed and activation must each be 0, 1 or
        // 2.
        if (artwork < BLACK && instrument(artwork) == null || playback < 0 || playback > 2
                || speed < 0 || speed > 2 || activation < 0 || activation > 2)
            throw new IllegalArgumentException("Cockpit surface options");
    }

    public static int choice(VehicleInstrument instrument) {
        return instrument == VehicleInstrument.STATUS ? STATUS_ARTWORK : instrument.choice;
    }

    public static VehicleInstrument instrument(int artwork) {
        if (artwork == STATUS_ARTWORK) return VehicleInstrument.STATUS;
        // BLACK yields null because it shows no instrument.
        return artwork == BLACK ? null : VehicleInstrument.forChoice(artwork);
    }

    public VehicleInstrument instrument() { return instrument(artwork); }
}
