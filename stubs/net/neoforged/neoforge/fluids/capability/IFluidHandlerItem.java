// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

/** A fluid handler of an item; filling or draining may change the container (an empty bucket becomes a full one). */
public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
