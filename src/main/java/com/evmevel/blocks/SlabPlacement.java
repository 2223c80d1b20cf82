/*
 * Finds the slab half by scanning the state's property values for the first
 * BlockSlab.EnumBlockHalf, not by a fixed property, so any block whose state carries such a value
 * is treated as a single slab.
 */
package com.evmevel.blocks;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;

/** Which half a single slab occupies, read from its half property. */
public final class SlabPlacement {
    private SlabPlacement() {}

    /** True for a top slab, false for a bottom slab, null for anything that is not a single slab. */
    public static Boolean upperHalf(IBlockState state) {
        if (state == null) return null;
        for (IProperty<?> property : state.func_177227_a()) {
            Object value = state.func_177228_b().get(property);
            if (value instanceof BlockSlab.EnumBlockHalf)
                return value == BlockSlab.EnumBlockHalf.TOP;
        }
        return null;
    }
}
