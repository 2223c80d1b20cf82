package com.evmevel.coupler;

/** Manual override state that is dropped on observed redstone edges. */
public final class CouplerInput {
    private boolean override;
    private boolean manual;
    private boolean known;
    private boolean power;

    /** A newly installed or restored redstone level is not automatically an edge. */
    public void read(boolean override, boolean manual) {
        this.override = override;
        this.manual = manual;
        // Clearing known means the first sample after a load arms the edge detector instead of
        // cancelling the override.
        this.known = false;
    }

    /** Restores a saved override without resetting edge tracking. */
    public void restoreOverride(boolean override, boolean manual) {
        // Edge tracking is untouched, so a level change against the last sample still drops the
        // override.
        this.override = override;
        this.manual = manual;
    }

    /** Drops any manual override. */
    public void clearOverride() { override = false; }

    public void manual(boolean requested) {
        // The manual request holds until the next observed redstone edge.
        override = true;
        manual = requested;
    }

    public boolean overridden() { return override; }

    public boolean manualRequested() { return manual; }

    public boolean requested(boolean powered, boolean inverted) {
        // The override applies until the first sample, or while the level equals the last sample.
        // A differing level is answered from redstone even before sample clears the override.
        return override && (!known || power == powered) ? manual : powered != inverted;
    }

    public boolean sample(boolean powered, boolean inverted) {
        // The first observation only arms the edge detector.
        if (known && powered != power) override = false;
        known = true;
        power = powered;
        // Without an override, the output is the powered state XOR inverted.
        return override ? manual : powered != inverted;
    }
}
