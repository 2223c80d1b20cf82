// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Fired on the mod bus (client); what is registered here is what IClient*Extensions.of return. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();
    private static final Map<FluidType, IClientFluidTypeExtensions> FLUIDS = new HashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (ITEMS.putIfAbsent(item, extensions) != null) throw new IllegalStateException("Duplicate client item extensions for " + item);
        }
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... types) {
        for (FluidType type : types) {
            if (FLUIDS.putIfAbsent(type, extensions) != null) throw new IllegalStateException("Duplicate client fluid type extensions for " + type);
        }
    }

    public boolean isItemRegistered(Item item) { return ITEMS.containsKey(item); }

    static IClientItemExtensions item(Item item) { return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT); }

    static IClientFluidTypeExtensions fluid(FluidType type) {
        IClientFluidTypeExtensions found = FLUIDS.get(type);
        return found != null ? found : IClientFluidTypeExtensions.vanilla(type);
    }
}
