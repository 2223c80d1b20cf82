/*
 * Keeps a per-level list of manual channel sources as saved data under NAME, with one Entry per
 * position and channel, each reporting level 15. apply first calls clearCovered to drop existing
 * entries on the same channels within the range, and only then adds fresh ones when switched on,
 * so re-applying replaces entries instead of duplicating them. load and save convert the list to
 * and from a "Sources" NBT list, and callers read it only through a read-only view.
 */
package com.evmevel.neoforge.redstone;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelSourceIndex;
import com.evmevel.redstone.ChannelSpatialPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ManualSavedData extends SavedData {
    public static final String NAME = "evmevel_manual_redstone";

    public static final class Entry implements ChannelSourceIndex.SourceSnapshot {
        public final BlockPos pos; public final int channel, range;
        Entry(BlockPos p,int c,int r){pos=p.immutable();channel=c;range=r;}
        public int x(){return pos.getX();} public int y(){return pos.getY();} public int z(){return pos.getZ();}
        public int range(){return range;} public int level(){return 15;}
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * A live unmodifiable wrapper: it shows every later add and removal on entries, but callers
     * cannot change the list through it.
     */
    private final List<Entry> view = Collections.unmodifiableList(entries);
    public List<Entry> entries(){return view;}
    public static boolean validRange(int range){return range==0||range==16||range==64||range==256;}

    /**
     * Returns the instance already held by the level's data storage, builds one from stored NBT
     * with load, or makes a new empty one when nothing is stored.
     */
    public static ManualSavedData get(ServerLevel level){ return level.getDataStorage().computeIfAbsent(new Factory<>(ManualSavedData::new, ManualSavedData::load, null), NAME); }

    public void apply(BlockPos pos,ChannelList channels,int range,boolean on){
        if(!validRange(range)) throw new IllegalArgumentException("Invalid transmitter range");
        clearCovered(pos,channels,range);
        if(on)for(int i=0;i<channels.size();i++) entries.add(new Entry(pos,channels.get(i),range));
        // Switching off only removes entries, and clearCovered has already marked the data dirty
        // if anything was removed.
        if(on) setDirty();
    }

    public boolean clearCovered(BlockPos pos,ChannelList channels,int range){
        if(range<0) throw new IllegalArgumentException("Invalid clearing range");
        int n=entries.size();
        // Range 0 matches every entry on a listed channel, wherever it is; any other range leaves
        // the position test to ChannelSpatialPolicy.finiteContains.
        entries.removeIf(e->channels.contains(e.channel)&&(range==0||ChannelSpatialPolicy.finiteContains(e.x(),e.y(),e.z(),pos.getX(),pos.getY(),pos.getZ(),range)));
        boolean changed=n!=entries.size(); if(changed) setDirty(); return changed;
    }

    public static ManualSavedData load(CompoundTag tag,HolderLookup.Provider registries){
        ManualSavedData d=new ManualSavedData(); ListTag list=tag.getList("Sources",Tag.TAG_COMPOUND);
        // A record is dropped if its channel is 0 or less or its range is not 0, 16, 64 or 256; a
        // missing key reads as 0, so a record without Channel is skipped.
        for(int i=0;i<list.size();i++){CompoundTag e=list.getCompound(i); int c=e.getInt("Channel"),r=e.getInt("Range"); if(c>0&&validRange(r)) d.entries.add(new Entry(BlockPos.of(e.getLong("Position")),c,r));}
        return d;
    }
    @Override public CompoundTag save(CompoundTag tag,HolderLookup.Provider registries){
        ListTag list=new ListTag();
        for(Entry e:entries){CompoundTag x=new CompoundTag(); x.putLong("Position",e.pos.asLong()); x.putInt("Channel",e.channel); x.putInt("Range",e.range); list.add(x);}
        tag.put("Sources",list); return tag;
    }
}
