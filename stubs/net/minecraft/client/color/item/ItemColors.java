// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Tint colours by item: -1 (no tint) for items without a registered colour. */
public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) colors.put(item.asItem(), color);
    }

    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor color = colors.get(stack.getItem());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }

    // Forge 1.12's Minecraft.getItemColors() shares this stand-in's return type; its 1.12 call goes to the
    // 1.12 colours, where the mod registers none.
    private final net.minecraft.client.renderer.color.ItemColors legacy = new net.minecraft.client.renderer.color.ItemColors();

    public int func_186728_a(net.minecraft.item.ItemStack stack, int tintIndex) {
        return legacy.func_186728_a(stack, tintIndex);
    }
}
