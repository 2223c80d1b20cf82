// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.color;

import net.minecraft.item.ItemStack;

// No colour handlers are registered by the mod: every item is untinted (-1).
public class ItemColors {
    public int func_186728_a(ItemStack stack, int tintIndex) {
        return -1;
    }
}
