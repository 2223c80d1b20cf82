// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus after the registries are filled, for changes such as aliases. */
public class ModifyRegistriesEvent extends Event implements IModBusEvent {
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return RegisterEvent.registry(key);
    }
}
