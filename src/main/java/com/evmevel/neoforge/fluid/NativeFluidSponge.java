/*
 * Lets sponges absorb water from the world and from water held in either side of a
 * ContainedFluidHost, using a bounded breadth-first search from the sponge. observe receives block
 * changes for a level. It records water removed during the current tick, starts absorption when a
 * dry sponge appears or one has just turned wet, and passes host changes to changed. changed then
 * starts absorption from any adjacent dry sponge. While absorb runs, the level's absorbing flag
 * makes both hooks return early, so block changes caused by absorb itself start no nested search.
 * The unload handler drops the level's state.
 */
package com.evmevel.neoforge.fluid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.fluids.FluidStack;

/** Lets sponges absorb water, including water stored in contained fluid hosts. */
@EventBusSubscriber(modid="evmevel")
public final class NativeFluidSponge {
    private NativeFluidSponge(){}
    /**
     * Holds one Search per level, keyed by object identity, until that level's unload event
     * removes it.
     */
    private static final Map<ServerLevel,Search> LEVELS=Collections.synchronizedMap(new IdentityHashMap<>());

    private static boolean dry(BlockState state){return state.is(Blocks.SPONGE);}
    private static boolean water(BlockState state){var fluid=state.getFluidState().getType();return fluid==Fluids.WATER||fluid==Fluids.FLOWING_WATER;}

    /**
     * Each of the six neighbours that is a loaded dry sponge absorbs with replaceSponge false, so
     * it wets itself and plays its own effect.
     */
    public static void changed(ServerLevel level,BlockPos position){
        if(!NativeFluidWorld.open(level))return;
        var search=LEVELS.computeIfAbsent(level,ignored->new Search()); if(search.absorbing)return;
        for(var direction:Direction.values()){var neighbor=position.relative(direction); if(NativeFluidWorld.loaded(level,neighbor)&&dry(level.getBlockState(neighbor)))search.absorb(level,neighbor,false);}
    }
    public static void observe(ServerLevel level,BlockPos position,BlockState before,BlockState after){
        if(!NativeFluidWorld.open(level)||level.captureBlockSnapshots)return;
        // A change with no water before, no sponge on either side and no block entity after cannot
        // start absorption; it only forgets a remembered removal once something non-air fills that
        // spot.
        if(!water(before)&&!dry(before)&&!dry(after)&&!after.is(Blocks.WET_SPONGE)&&!after.hasBlockEntity()){var search=LEVELS.get(level);if(search!=null&&!after.isAir())search.removed.remove(position.asLong());return;}
        if(!NativeFluidWorld.loaded(level,position))return;
        var search=LEVELS.computeIfAbsent(level,ignored->new Search());
        if(search.absorbing)return;
        // The first event of a new game tick clears the remembered removals, so bridging reaches
        // only water removed in the same tick.
        if(search.tick!=level.getGameTime()){search.removed.clear();search.tick=level.getGameTime();}
        // Remember water removed this tick so a vanilla-wetted sponge can still reach through it
        if(water(before)&&!water(after)&&(after.isAir()||before.getBlock()==after.getBlock()&&after.getBlock() instanceof BucketPickup)){if(search.removed.size()<4096)search.removed.add(position.asLong());}
        else if(!after.isAir())search.removed.remove(position.asLong());
        BlockState current=level.getBlockState(position);
        // A dry sponge absorbs and becomes wet. A sponge that went from dry to wet absorbs with
        // replaceSponge true, so the search can pass through positions emptied this tick and sends
        // no level event.
        if(dry(current)||(dry(before)&&current.is(Blocks.WET_SPONGE))){search.absorb(level,position,!dry(current));return;}
        if(level.getBlockEntity(position) instanceof ContainedFluidHost)changed(level,position);
    }
    @SubscribeEvent public static void unload(LevelEvent.Unload event){LEVELS.remove(event.getLevel());}

    private static final class Search {
        /**
         * removed is the per-tick set of packed positions; absorb's local int of the same name
         * shadows it, which is why the bridge check uses this.removed.
         */
        final Set<Long> removed=new HashSet<>(); long tick=Long.MIN_VALUE; boolean absorbing;
        /**
         * Enqueuing stops past depth 6, so positions up to 7 steps from start are examined. At
         * most 64 positions are counted, whether water was removed, a host was drained or a bridge
         * was crossed.
         */
        void absorb(ServerLevel level,BlockPos start,boolean replaceSponge){
            absorbing=true;
            try{
                var queue=new ArrayDeque<BlockPos>(); var depths=new ArrayDeque<Integer>();
                var visited=new HashSet<BlockPos>(); var vacated=new ArrayList<BlockPos>();
                queue.add(start); depths.add(0); visited.add(start); int removed=0; boolean drained=false;
                while(!queue.isEmpty()&&removed<64){
                    BlockPos position=queue.remove(); int depth=depths.remove();
                    for(var direction:Direction.values()){
                        BlockPos next=position.relative(direction); if(!visited.add(next)||!NativeFluidWorld.loaded(level,next))continue;
                        BlockState state=level.getBlockState(next);
                        // A bridge extends the search and uses up the 64-position budget, but on
                        // its own neither wets the sponge nor triggers updates.
                        boolean sourceBridge=replaceSponge&&(state.isAir()||state.getBlock() instanceof BucketPickup&&!water(state))&&this.removed.contains(next.asLong());
                        boolean fluid=water(state); boolean contained=false;
                        // Water is drained from both sides of a host here, before the checks below
                        // decide whether the position is counted.
                        if(state.hasBlockEntity()&&level.getBlockEntity(next) instanceof ContainedFluidHost host)for(int side=0;side<2;side++){var slot=host.containedFluids().get(side);if(!slot.isEmpty()&&slot.is(Fluids.WATER))contained|=NativeFluidWorld.set(host,side,FluidStack.EMPTY);}
                        if(!sourceBridge&&!fluid&&!contained)continue;
                        // Pickup is called with a null player, and an empty result means nothing
                        // was taken, so the position is skipped. Water in a block that is neither
                        // a BucketPickup nor a LiquidBlock is left in place.
                        if(fluid){if(state.getBlock() instanceof BucketPickup pickup){if(pickup.pickupBlock(null,level,next,state).isEmpty())continue;}else if(state.getBlock() instanceof LiquidBlock){level.setBlock(next,Blocks.AIR.defaultBlockState(),Block.UPDATE_CLIENTS);}else continue;vacated.add(next);}
                        drained|=contained; removed++;
                        if(depth<6){queue.add(next);depths.add(depth+1);}
                        if(removed>=64)break;
                    }
                }
                if(!drained&&vacated.isEmpty())return;
                if(dry(level.getBlockState(start)))level.setBlock(start,Blocks.WET_SPONGE.defaultBlockState(),Block.UPDATE_CLIENTS);
                // The vacated positions were changed with UPDATE_CLIENTS only, so their neighbours
                // are notified here to react to the missing water.
                for(BlockPos formerFluid:vacated)for(var direction:Direction.values()){BlockPos neighbor=formerFluid.relative(direction);if(NativeFluidWorld.loaded(level,neighbor))level.neighborChanged(neighbor,Blocks.AIR,formerFluid);}
                // The level event is sent only for replaceSponge false, which is the case where
                // the sponge was not already wet.
                if(!replaceSponge)level.levelEvent(2001,start,Block.getId(Blocks.WATER.defaultBlockState()));
            }finally{absorbing=false;}
        }
    }
}
