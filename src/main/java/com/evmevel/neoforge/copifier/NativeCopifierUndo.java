/*
 * Keeps, for each player, the last Duplifier operation as before and after snapshots of every
 * changed block, and restores them on request. begin opens a pending operation, before snapshots
 * each position ahead of its first change, and finish takes after snapshots, drops unchanged
 * blocks and moves the result into history, replacing the older one. Snapshots are charged against
 * a per-player cap and a global cap shared by pending and stored operations; exceeding either
 * abandons the operation, while the global cap first evicts the oldest stored ones. undo restores
 * only if every recorded block still matches its after snapshot.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.items.CopiedSettingsMemory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Records per-player Duplifier operations and restores them only while every applied tile still matches. */
@EventBusSubscriber(modid="evmevel")
public final class NativeCopifierUndo{
    /**
     * A player's pending operation must fit this 16 MiB alone; when it plus their stored one would
     * not, the stored one is dropped instead.
     */
    private static final long PLAYER_BYTES=16L*1024*1024;
    private static final long TOTAL_BYTES=64L*1024*1024;
    /**
     * Increments with each new Operation, so a lower order means an older operation for eviction.
     */
    private static long nextOrder;

    /**
     * after stays null until finish fills it.
     */
    private static final class Entry{final Block block;final CompoundTag before;CompoundTag after;Entry(Block block,CompoundTag before){this.block=block;this.before=before.copy();}}
    private static final class Operation{
        final ServerLevel world;
        final Map<BlockPos,Entry> entries=new LinkedHashMap<>();
        final long order=nextOrder++;
        long bytes;
        /**
         * Becomes false once a memory limit is exceeded; the operation then records nothing more
         * and is never stored.
         */
        boolean complete=true;
        Operation(ServerLevel world){this.world=world;}
    }

    /**
     * Keyed weakly by player; the logout handler also removes both entries explicitly.
     */
    private static final Map<ServerPlayer,Operation> history=new WeakHashMap<>();
    private static final Map<ServerPlayer,Operation> pending=new WeakHashMap<>();

    /**
     * Lets CopiedSettingsMemory walk NBT tags to estimate their size; length reports string, list
     * and array lengths and 0 for other types.
     */
    private static final CopiedSettingsMemory.Tags<Tag> MEMORY=new CopiedSettingsMemory.Tags<>(){
        public int type(Tag tag){return tag.getId();}
        public Iterable<String>keys(Tag tag){return((CompoundTag)tag).getAllKeys();}
        public Tag member(Tag tag,String key){return((CompoundTag)tag).get(key);}
        public Tag element(Tag tag,int index){return((ListTag)tag).get(index);}
        public int length(Tag tag){
            return switch(tag.getId()){
                case Tag.TAG_STRING->tag.getAsString().length();
                case Tag.TAG_LIST->((ListTag)tag).size();
                case Tag.TAG_BYTE_ARRAY->((ByteArrayTag)tag).getAsByteArray().length;
                case Tag.TAG_INT_ARRAY->((IntArrayTag)tag).getAsIntArray().length;
                default->0;
            };
        }
    };
    private static long bytes(Tag tag){return CopiedSettingsMemory.estimate(tag,MEMORY);}

    private static long totalBytes(){
        long total=0;
        for(Operation operation:history.values())total+=operation.bytes;
        for(Operation operation:pending.values())total+=operation.bytes;
        return total;
    }

    /**
     * Besides emptying the operation and marking it incomplete, this also drops the player's
     * stored operation.
     */
    private static void discard(ServerPlayer player,Operation operation){
        operation.entries.clear();operation.bytes=0;operation.complete=false;history.remove(player);
    }

    /**
     * Charges amount if it fits both caps. Example: with 15 MiB charged, a 2 MiB snapshot exceeds
     * the 1 MiB left of 16 MiB, so the operation is discarded. The global loop evicts the oldest
     * stored operation of any player, this one's included, until the total fits, and discards this
     * operation when none remain.
     */
    private static boolean reserve(ServerPlayer player,Operation operation,long amount){
        if(!operation.complete)return false;
        Operation retained=history.get(player);
        if(retained!=null&&retained.bytes+operation.bytes+amount>PLAYER_BYTES)history.remove(player);
        if(amount>PLAYER_BYTES-operation.bytes){discard(player,operation);return false;}
        while(totalBytes()+amount>TOTAL_BYTES){
            ServerPlayer oldest=null;long order=Long.MAX_VALUE;
            for(Map.Entry<ServerPlayer,Operation> value:history.entrySet())if(value.getValue().order<order){oldest=value.getKey();order=value.getValue().order;}
            if(oldest==null){discard(player,operation);return false;}
            history.remove(oldest);
        }
        operation.bytes+=amount;return true;
    }

    /**
     * Returns null when the position has no installed target or its undo snapshot is refused with
     * IllegalArgumentException.
     */
    private static CompoundTag capture(ServerLevel world,BlockPos pos){
        NativeCopifierHousingWorld.Target installed=NativeCopifierHousingWorld.installed(world,pos);
        if(installed==null)return null;
        try{return installed.undo();}catch(IllegalArgumentException unsupported){return null;}
    }

    /**
     * Replaces any pending operation of this player.
     */
    public static void begin(ServerPlayer player,ServerLevel world){
        if(!world.getServer().isSameThread()||player.level()!=world)return;
        pending.put(player,new Operation(world));
    }

    static void before(ServerPlayer player,ServerLevel world,BlockPos pos){
        Operation operation=pending.get(player);
        // Only the first snapshot of a position is kept, since later calls would see an already
        // changed block; at most 4096 positions are recorded.
        if(operation==null||!operation.complete||operation.world!=world||operation.entries.containsKey(pos)||operation.entries.size()>=4096)return;
        CompoundTag before=capture(world,pos);
        // Each entry is charged its snapshot size plus 160 bytes of overhead, the same amount
        // finish refunds; pos.immutable() keeps the key stable if a mutable position is passed.
        if(before!=null&&reserve(player,operation,32+bytes(before)+128))operation.entries.put(pos.immutable(), new Entry(world.getBlockState(pos).getBlock(),before));
    }

    public static void finish(ServerPlayer player){
        if(!player.getServer().isSameThread())return;
        Operation operation=pending.get(player);
        if(operation==null)return;
        // A limit was hit during before, so the operation is dropped and the player is told undo
        // is unavailable.
        if(!operation.complete){
            pending.remove(player);
            player.displayClientMessage(Component.literal("Duplifier applied settings; undo unavailable because the memory limit was exceeded"),true);
            return;
        }

        Iterator<Map.Entry<BlockPos,Entry>> iterator=operation.entries.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<BlockPos,Entry> value=iterator.next();value.getValue().after=capture(operation.world,value.getKey());
            // Entries that can no longer be captured or did not change are dropped with their
            // charge refunded, so undo touches only blocks the operation altered.
            if(value.getValue().after==null||value.getValue().before.equals(value.getValue().after)){
                operation.bytes-=32+bytes(value.getValue().before)+128;iterator.remove();continue;
            }
            // A failed reservation has discarded the operation and marked it incomplete, so the
            // recursive call takes the branch above.
            if(!reserve(player,operation,bytes(value.getValue().after))){finish(player);return;}
        }
        pending.remove(player);
        // An operation that changed nothing leaves the previous stored operation in place.
        if(!operation.entries.isEmpty())history.put(player,operation);
    }

    public static boolean undo(ServerPlayer player){
        if(!player.getServer().isSameThread()||!player.isAlive()||player.isSpectator())return false;
        Operation operation=history.get(player);
        if(operation==null||operation.world!=player.level())return false;
        // Every entry is checked before any block is written, so one block changed since the
        // operation cancels the whole undo without partial restoring.
        for(Map.Entry<BlockPos,Entry> value:operation.entries.entrySet()){
            NativeCopifierHousingWorld.Target current=NativeCopifierHousingWorld.target(operation.world,value.getKey(),player,Direction.UP,false);
            if(current==null||current.tile().getBlockState().getBlock()!=value.getValue().block||!value.getValue().after.equals(capture(operation.world,value.getKey())))return false;
        }
        Iterator<Map.Entry<BlockPos,Entry>> iterator=operation.entries.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<BlockPos,Entry> value=iterator.next();
            NativeCopifierHousingWorld.Target target=NativeCopifierHousingWorld.target(operation.world,value.getKey(),player,Direction.UP,false);
            // If a restore fails midway, restored entries are already removed and the rest stay
            // stored for a later attempt.
            if(target==null||!NativeCopifierHousingWorld.apply(operation.world,value.getKey(),target,value.getValue().before,player))return false;
            iterator.remove();
        }
        history.remove(player);
        return true;
    }


    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event){
        // Drops stored and pending operations that belong to the unloading level.
        if(!(event.getLevel() instanceof ServerLevel world)||!world.getServer().isSameThread())return;
        history.values().removeIf(value->value.world==event.getLevel());pending.values().removeIf(value->value.world==event.getLevel());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event){
        if(event.getEntity() instanceof ServerPlayer player&&player.getServer().isSameThread()){history.remove(player);pending.remove(player);}
    }

    private NativeCopifierUndo(){}
}
