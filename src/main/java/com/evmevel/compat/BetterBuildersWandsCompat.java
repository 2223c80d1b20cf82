/*
 * Detects items from the optional builders' wand mod by the namespace of their registry name
 * alone, so no class of that mod is ever loaded.
 */
package com.evmevel.compat;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Better Builders Wands support. The wand mod is optional and only known by its items' registry
 * domain; block interactions let a held wand fall through to ordinary placement.
 */
public final class BetterBuildersWandsCompat {
    /**
     * A single shared instance; the class has no state, and the check itself is static.
     */
    public static final BetterBuildersWandsCompat INSTANCE = new BetterBuildersWandsCompat();
    private static final String DOMAIN = "betterbuilderswands";

    private BetterBuildersWandsCompat() {}

    public static boolean isBbwWand(ItemStack stack) {
        // An empty stack is never a wand.
        if (stack.func_190926_b()) return false;
        ResourceLocation id = stack.func_77973_b().getRegistryName();
        // An item without a registry name is not a wand; otherwise the namespace must equal the
        // mod's domain exactly.
        return id != null && DOMAIN.equals(id.func_110624_b());
    }
}
