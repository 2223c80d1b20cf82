/*
 * Decides whether a block state counts as a slab, and whether it sits in the top or bottom half,
 * for judging wheel support. States with SLAB_TYPE are judged by that property and all others by
 * HALF, so one check works for vanilla slabs and for the mod's own slab-like blocks.
 */
package com.evmevel.neoforge.landing;

import com.evmevel.neoforge.light.NativeLightBlock;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;

import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class NativeSlabSupport {
    public static boolean slab(BlockState state) {
        // A NativeLightBlock counts only in states that carry HALF, while the other two block
        // types count in any state.
        return state.getBlock() instanceof SlabBlock
                || state.getBlock() instanceof NativeProgrammableSlab
                || state.getBlock() instanceof NativeLightBlock && state.hasProperty(BlockStateProperties.HALF);
    }

    public static boolean top(BlockState state) {
        // A double slab matches neither top nor bottom, and a slab-like state carrying neither
        // property also matches neither.
        return slab(state) && (state.hasProperty(BlockStateProperties.SLAB_TYPE)
                ? state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.TOP
                : state.hasProperty(BlockStateProperties.HALF) && state.getValue(BlockStateProperties.HALF) == Half.TOP);
    }

    public static boolean bottom(BlockState state) {
        return slab(state) && (state.hasProperty(BlockStateProperties.SLAB_TYPE)
                ? state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.BOTTOM
                : state.hasProperty(BlockStateProperties.HALF) && state.getValue(BlockStateProperties.HALF) == Half.BOTTOM);
    }

    private NativeSlabSupport() {}
}
