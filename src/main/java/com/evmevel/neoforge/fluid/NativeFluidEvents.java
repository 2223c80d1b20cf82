/*
 * Event types for the NeoForge bus that carry a contained fluid host; Updated also flags whether
 * the host's model changed.
 */
package com.evmevel.neoforge.fluid;

import net.neoforged.bus.api.Event;

public final class NativeFluidEvents {

    private NativeFluidEvents() { }

    public static final class Updated extends Event {

        public final ContainedFluidHost host;

        public final boolean modelChanged;

        public Updated(ContainedFluidHost host) {
            // The one-argument form reports an update with modelChanged set to false.
            this(host, false);
        }

        public Updated(ContainedFluidHost host, boolean modelChanged) {
            this.host = host;
            this.modelChanged = modelChanged;
        }
    }

    /**
     * Posted when a fluid host is removed.
     */
    public static final class Removed extends Event {

        public final ContainedFluidHost host;

        public Removed(ContainedFluidHost host) {
            this.host = host;
        }
    }
}
