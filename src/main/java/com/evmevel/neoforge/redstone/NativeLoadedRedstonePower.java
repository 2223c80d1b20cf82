/*
 * Computes the redstone power reaching a position from its six neighbours, reading only chunks
 * that are already loaded. A neighbour that conducts contributes the strongest direct signal from
 * the blocks around it, and any other neighbour contributes its own signal toward the position.
 */
package com.evmevel.neoforge.redstone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeLoadedRedstonePower {
    private static final Direction[] SIDES = Direction.values();
    private NativeLoadedRedstonePower() {}

    // Checks the chunk without loading it, so power lookups never force chunk loads.
    private static boolean loaded(Level world,BlockPos pos){
        return !world.isOutsideBuildHeight(pos)
            && world.getChunkSource().getChunkNow(pos.getX()>>4,pos.getZ()>>4)!=null;
    }

    public static int level(Level world, BlockPos pos) {
        // Reports no power for a server level where NativeRedstoneChannels.open is false, and for
        // a position that is unloaded or outside the build height.
        if(world==null||pos==null||world instanceof ServerLevel s&&!NativeRedstoneChannels.open(s)
            ||!loaded(world,pos)) return 0;
        int result=0;
        for(Direction side:SIDES){
            BlockPos neighbour=pos.relative(side);
            if(!loaded(world,neighbour)) continue;
            BlockState state=world.getBlockState(neighbour);
            // Conducting blocks pass on the strongest direct signal they receive.
            if(state.shouldCheckWeakPower(world,neighbour,side)){
                for(Direction sustainingSide:SIDES){
                    BlockPos sustaining=neighbour.relative(sustainingSide);
                    if(loaded(world,sustaining))
                        result=Math.max(result,world.getBlockState(sustaining).getDirectSignal(world,sustaining,sustainingSide));
                }
            } else result=Math.max(result,state.getSignal(world,neighbour,side));
            // 15 is the highest level, so the scan stops as soon as it is reached.
            if(result>=15) return 15;
        }
        // Clamps any neighbour that reports more than 15 down to 15.
        return Math.min(15,result);
    }
}
