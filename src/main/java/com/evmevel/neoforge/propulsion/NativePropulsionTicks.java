/*
 * Holds a replaceable client tick callback for engines: a no-op until installClient sets a
 * non-null one, kept volatile so every thread sees the latest.
 */
package com.evmevel.neoforge.propulsion;

import java.util.Objects;
import java.util.function.Consumer;

public final class NativePropulsionTicks {
    private static volatile Consumer<NativePropulsionEntity> client = owner -> {
    };

    private NativePropulsionTicks() {
    }

    public static void installClient(Consumer<NativePropulsionEntity> ticks) {
        client = Objects.requireNonNull(ticks);
    }

    static void client(NativePropulsionEntity owner) {
        client.accept(owner);
    }
}
