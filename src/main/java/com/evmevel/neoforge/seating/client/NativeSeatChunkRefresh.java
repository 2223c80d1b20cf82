/*
 * On the client, queues chunk load and unload events and, on client ticks, marks render sections
 * dirty wherever seat blocks may sit. Requests are deduplicated and capped at 4096. Past the cap,
 * an overflow flag makes the next tick discard the queue and rebuild every chunk instead. Each
 * tick handles up to 16 requests, checking each chunk and its four side neighbours. Queue access
 * is synchronized on the class, and draining must run on the client thread.
 */
package com.evmevel.neoforge.seating.client;

import com.evmevel.neoforge.seating.NativeSeatBindings;
import com.evmevel.neoforge.seating.NativeSeatBlock;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

@EventBusSubscriber(modid="evmevel",value=Dist.CLIENT)
public final class NativeSeatChunkRefresh {
private NativeSeatChunkRefresh() {}
private record Request(ClientLevel level,ChunkPos chunk) {}
private static final Set<Request> PENDING=new LinkedHashSet<>();
private static boolean overflow;
/**
 * The chunk itself plus its four edge-adjacent neighbours, e.g. chunk (3,5) also checks (2,5),
 * (4,5), (3,4) and (3,6).
 */
private static final int[][] NEIGHBORS={{0,0},{-1,0},{1,0},{0,-1},{0,1}};
private static long invalidations;
private static synchronized void queue(ChunkEvent event) {
if(!NativeSeatBindings.enabled()||!(event.getLevel() instanceof ClientLevel level))return;
// Once full, further requests only set the overflow flag, which later forces a full renderer
// rebuild.
if(PENDING.size()<4096)PENDING.add(new Request(level,event.getChunk().getPos()));else overflow=true;
}
@SubscribeEvent public static void loaded(ChunkEvent.Load event){queue(event);}
@SubscribeEvent public static void unloaded(ChunkEvent.Unload event){queue(event);}
private static synchronized Request take(){Iterator<Request>it=PENDING.iterator();if(!it.hasNext())return null;Request next=it.next();it.remove();return next;}
public static long invalidations(){return invalidations;}
/**
 * Disabled bindings or a missing level discard all pending work. Requests from a previous level
 * are skipped. Neighbours that are not already loaded come back null and are passed over. Each
 * section whose palette may hold a seat block is marked dirty, and invalidations counts those
 * marks.
 */
@SubscribeEvent public static void tick(ClientTickEvent.Post event){Minecraft minecraft=Minecraft.getInstance();if(!minecraft.isSameThread())throw new IllegalStateException("Seat chunk refresh requires client thread");if(!NativeSeatBindings.enabled()||minecraft.level==null){synchronized(NativeSeatChunkRefresh.class){PENDING.clear();overflow=false;}return;}synchronized(NativeSeatChunkRefresh.class){if(overflow){overflow=false;PENDING.clear();minecraft.levelRenderer.allChanged();return;}}for(int budget=0;budget<16;budget++){Request request=take();if(request==null)return;if(request.level!=minecraft.level)continue;for(int[]offset:NEIGHBORS){int x=request.chunk.x+offset[0],z=request.chunk.z+offset[1];LevelChunk chunk=minecraft.level.getChunkSource().getChunk(x,z,ChunkStatus.FULL,false);if(chunk==null)continue;LevelChunkSection[]sections=chunk.getSections();for(int i=0;i<sections.length;i++)if(sections[i].maybeHas(state->state.getBlock() instanceof NativeSeatBlock)){minecraft.levelRenderer.setSectionDirty(x,minecraft.level.getSectionYFromSectionIndex(i),z);invalidations++;}}}}
}
