/*
 * Keeps server-side work queues for seat block entities, split per level and drained on each
 * level's post-tick. Four identity-keyed maps hold seats awaiting repair, cockpit seats still
 * sliding back, seats with active armrest pulses, and proxies waiting for a rear root. Each tick
 * advances the pulses. Once every 20 game ticks it requeues up to 32 waiting proxies. It then
 * repairs up to 32 queued seats and reconciles the cockpit rear for seats that have stopped
 * returning. Entries whose block entity is no longer installed are dropped, and unloading a level
 * clears all four maps.
 */
package com.evmevel.neoforge.seating;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid="evmevel")
public final class NativeSeatUpdates {
/**
 * Keyed by level identity. The LinkedHashSet collapses duplicate queuing and serves the oldest
 * seat first.
 */
private static final Map<ServerLevel,LinkedHashSet<NativeChairEntity>> PENDING=new IdentityHashMap<>();
private static final Map<ServerLevel,Set<NativeChairEntity>> RETURNING=new IdentityHashMap<>();
private static final Map<ServerLevel,Set<NativeChairEntity>> ARMREST_PULSES=new IdentityHashMap<>();
private static final Map<ServerLevel,LinkedHashSet<NativeChairEntity>> WAITING_REAR_ROOT=new IdentityHashMap<>();
static void awaitRearRoot(NativeChairEntity tile) {
if(tile.getLevel() instanceof ServerLevel world) WAITING_REAR_ROOT.computeIfAbsent(world,_k->new LinkedHashSet<>()).add(tile);
}
static void trackSlide(NativeChairEntity tile) {
if(!(tile.getLevel() instanceof ServerLevel world)) return;
// A seat that is still returning is tracked. Once it stops, it leaves the set and, if it needs no
// rear, is reconciled at once rather than on a later tick.
if(tile.seatReturning()) RETURNING.computeIfAbsent(world,_k->Collections.newSetFromMap(new IdentityHashMap<>())).add(tile);
else {
Set<NativeChairEntity> moving=RETURNING.get(world);
if(moving!=null) moving.remove(tile);
if(!tile.seatNeedsRear()) NativeCockpitRear.reconcile(tile,world);
}
}
static void trackArmrests(NativeChairEntity tile) {
if(!(tile.getLevel() instanceof ServerLevel world)) return;
if(tile.hasArmrestPulse()) ARMREST_PULSES.computeIfAbsent(world,_k->Collections.newSetFromMap(new IdentityHashMap<>())).add(tile);
else {
Set<NativeChairEntity> active=ARMREST_PULSES.get(world);
// The level's entry is removed when its last pulsing seat leaves, so the tick can skip that level
// entirely.
if(active!=null&&active.remove(tile)&&active.isEmpty()) ARMREST_PULSES.remove(world);
}
}
public static void queue(NativeChairEntity tile) {
if(!(tile.getLevel() instanceof ServerLevel world)) return;
// Proxy blocks are not repaired on their own unless they are advanced chair blocks.
if(NativeSeatBlock.proxy(tile.getBlockState())&&!(tile.getBlockState().getBlock() instanceof NativeAdvancedChairBlock)) return;
// The maps are unsynchronized, so queuing from any thread other than the server thread throws.
if(!world.getServer().isSameThread()) throw new IllegalStateException("Seat update thread");
PENDING.computeIfAbsent(world,_k->new LinkedHashSet<>()).add(tile);
}
@SubscribeEvent
public static void tick(LevelTickEvent.Post event) {
if(!(event.getLevel() instanceof ServerLevel world)) return;
Set<NativeChairEntity> pulses=ARMREST_PULSES.get(world);
// A pulse is dropped when its seat is uninstalled or inert, or when tickArmrestPulses reports no
// further work.
if(pulses!=null){pulses.removeIf(pulse->!installed(world,pulse)||pulse.inert()||!pulse.tickArmrestPulses(world.getGameTime()));if(pulses.isEmpty())ARMREST_PULSES.remove(world);}
LinkedHashSet<NativeChairEntity> waiting=WAITING_REAR_ROOT.get(world);
// The budget is fixed from the size at the start, so 50 waiting proxies take two passes: 32 now,
// 18 twenty ticks later. Each proxy leaves the head before it is requeued into the repair queue.
if(waiting!=null&&world.getGameTime()%20L==0L){for(int budget=Math.min(32,waiting.size());budget>0;budget--){NativeChairEntity proxy=waiting.iterator().next();waiting.remove(proxy);if(installed(world,proxy)) queue(proxy);}if(waiting.isEmpty())WAITING_REAR_ROOT.remove(world);}
LinkedHashSet<NativeChairEntity> queue=PENDING.get(world);
// Each seat is removed before it is repaired, so repair code can queue it again for the next tick.
// Seats held for transfer are skipped, advanced chair blocks repair themselves through their
// block, and a cockpit root still returning starts being tracked here.
if(queue!=null){for(int budget=0;budget<32&&!queue.isEmpty();budget++){NativeChairEntity owner=queue.iterator().next();queue.remove(owner);if(!installed(world,owner)||owner.heldForTransfer())continue;if(owner.getBlockState().getBlock() instanceof NativeAdvancedChairBlock assembly)assembly.repair(world,owner);else owner.repairUpper();if(owner.kind()==NativeSeatKind.COCKPIT&&!owner.inert()&&!NativeSeatBlock.proxy(owner.getBlockState())&&owner.seatReturning())trackSlide(owner);owner.refreshAppearance();owner.registerTouch();}if(queue.isEmpty())PENDING.remove(world);}
Set<NativeChairEntity> active=RETURNING.get(world);
if(active==null)return;
// Returning from true drops the seat. A seat that has finished returning gets exactly one rear
// reconcile.
active.removeIf(seat->{
if(!installed(world,seat)||seat.inert())return true;
if(seat.seatReturning())return false;
NativeCockpitRear.reconcile(seat,world);
return true;
});
if(active.isEmpty())RETURNING.remove(world);
}
private static boolean installed(ServerLevel world,NativeChairEntity owner) {
// The block entity at that position must be this very object, so a replaced block entity counts as
// gone.
return !owner.isRemoved()&&NativeSeatBlock.loaded(world,owner.getBlockPos())&&world.getBlockEntity(owner.getBlockPos())==owner;
}
@SubscribeEvent
public static void unload(LevelEvent.Unload event) {
if(event.getLevel() instanceof ServerLevel world){PENDING.remove(world);RETURNING.remove(world);WAITING_REAR_ROOT.remove(world);ARMREST_PULSES.remove(world);}
}
private NativeSeatUpdates() {}
}
