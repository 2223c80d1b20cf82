/*
 * Decides whether a block state is vanilla glass that transfers can carry unchanged.
 */
package com.evmevel.neoforge.transfer;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The vanilla glass that scans, turntables and vehicles carry as it is: plain and stained glass
 * blocks, which have no orientation and no block entity. Panes connect to their neighbours and are
 * not among them.
 */
public final class NativeVanillaGlass {
    private NativeVanillaGlass() {
    }

    public static boolean supports(BlockState state) {
        // Plain glass is matched by identity, and every stained colour by its block class, so one
        // test covers all colours.
        return state.is(Blocks.GLASS) || state.getBlock() instanceof StainedGlassBlock;
    }
}
