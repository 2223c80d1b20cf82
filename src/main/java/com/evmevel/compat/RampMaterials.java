/*
 * Sorts a block state into one of two families, using block identity for full glass and a
 * namespace plus property-value scan for scaffolding; nothing is cached between calls.
 */
package com.evmevel.compat;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.ResourceLocation;

/**
 * Material families the ramps treat specially: the explicit full-glass family (plain glass and
 * every stained glass colour, never panes) and the Immersive Engineering scaffolds (the steel and
 * aluminium variants and the treated wood one).
 */
public final class RampMaterials {
    private RampMaterials() {}

    public static boolean isFullGlass(IBlockState state) {
        Block block = state.func_177230_c();
        return block == Blocks.field_150359_w || block == Blocks.field_150399_cn;
    }

    public static boolean isScaffolding(IBlockState state) {
        ResourceLocation id = state.func_177230_c().getRegistryName();
        // A block with no registry name, or from any namespace other than "immersiveengineering",
        // is never scaffolding, so the property scan below only runs for that mod's blocks.
        if (id == null || !"immersiveengineering".equals(id.func_110624_b())) return false;
        // Any property whose current value's name contains "scaffolding" qualifies; the property's
        // own name plays no part.
        for (IProperty<?> property : state.func_177227_a()) {
            if (name(state, property).contains("scaffolding")) return true;
        }
        return false;
    }

    /**
     * The generic T ties the value read from the state to the same property it came from, which
     * the wildcard IProperty<?> in the loop could not do on its own.
     */
    private static <T extends Comparable<T>> String name(IBlockState state, IProperty<T> property) {
        return property.func_177702_a(state.func_177229_b(property));
    }
}
