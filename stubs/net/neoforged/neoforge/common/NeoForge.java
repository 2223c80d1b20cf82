// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /** The game bus: server, level, player, tick and client events (mod-bus events are refused). */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().allowPerPhasePost().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type))
            throw new IllegalArgumentException(type.getSimpleName() + " is a mod bus event and cannot be posted or listened to on the game bus");
    }).build();

    private NeoForge() {
    }
}
