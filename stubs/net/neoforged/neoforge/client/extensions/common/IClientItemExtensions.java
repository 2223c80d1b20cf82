// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.ItemStack;

/** How an item looks on the client. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    static IClientItemExtensions of(ItemStack stack) { return RegisterClientExtensionsEvent.item(stack.getItem()); }

    /**
     * Null here; NeoForge's default returns the item renderer's shared block entity renderer.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
