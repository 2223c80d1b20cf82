/*
 * Keeps one list per world of manual redstone sources, each a position with a channel and a range.
 * The static get method returns the stored instance for a world, creating and registering one the
 * first time. The apply method edits the shared list and calls func_76185_a when it changes it.
 * The two overridden methods read and write that list as compound entries under the "Sources" key.
 */
package com.evmevel.redstone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.storage.WorldSavedData;

public final class ManualRedstoneData extends WorldSavedData
{
   /**
    * The key used for the lookup in get and the name given by the no-argument constructor.
    */
   private static final String NAME = "evmevel_manual_redstone";

   public static final class Entry
   {
      public final BlockPos pos;
      public final int channel;
      public final int range;

      Entry(BlockPos pos, int channel, int range)
      {
         this.pos = pos.func_185334_h();
         this.channel = channel;
         this.range = range;
      }
   }

   /**
    * Shared, public and mutable; apply and both NBT methods work on it, and one position may
    * appear once per channel.
    */
   public final List<Entry> entries = new ArrayList<>();

   public ManualRedstoneData()
   {
      super(NAME);
   }

   public ManualRedstoneData(String name)
   {
      super(name);
   }

   public static ManualRedstoneData get(World world)
   {
      ManualRedstoneData data = (ManualRedstoneData) world.getPerWorldStorage().func_75742_a(ManualRedstoneData.class, NAME);

      // When nothing is stored yet, a new empty instance is registered under NAME so later calls
      // return that same object.
      if (data == null)
      {
         data = new ManualRedstoneData();
         world.getPerWorldStorage().func_75745_a(NAME, data);
      }

      return data;
   }

   public void apply(BlockPos pos, ChannelList channels, int range, boolean on)
   {
      // Size before removal, used below to tell whether an "off" call removed anything.
      int count = this.entries.size();
      // A range of 0 drops the channels everywhere; otherwise only sources within range of pos are dropped.
      this.entries.removeIf(e -> channels.contains(e.channel) && (range == 0 || e.pos.func_177951_i(pos) <= (double) range * range));

      // Turning on adds one entry per channel at pos; e.g. channels 3 and 5 with range 16 give two
      // entries, after older ones on those channels within range were removed.
      if (on)
      {
         for (int i = 0; i < channels.size(); ++i)
         {
            this.entries.add(new Entry(pos, channels.get(i), range));
         }
      }

      // An "off" call that removed nothing skips func_76185_a, while every "on" call reaches it.
      if (on || this.entries.size() != count)
      {
         this.func_76185_a();
      }
   }

   @Override
   public void func_76184_a(NBTTagCompound tag)
   {
      // Cleared first so loading replaces the list instead of appending to it.
      this.entries.clear();
      NBTTagList list = tag.func_150295_c("Sources", 10);

      for (int i = 0; i < list.func_74745_c(); ++i)
      {
         NBTTagCompound t = list.func_150305_b(i);
         int channel = t.func_74762_e("Channel");
         int range = t.func_74762_e("Range");

         // Entries with a channel of 0 or less, or a range other than 0, 16, 64 or 256, are
         // dropped on load.
         if (channel > 0 && (range == 0 || range == 16 || range == 64 || range == 256))
         {
            this.entries.add(new Entry(BlockPos.func_177969_a(t.func_74763_f("Position")), channel, range));
         }
      }
   }

   @Override
   public NBTTagCompound func_189551_b(NBTTagCompound tag)
   {
      NBTTagList list = new NBTTagList();

      for (Entry e : this.entries)
      {
         NBTTagCompound t = new NBTTagCompound();
         t.func_74772_a("Position", e.pos.func_177986_g());
         t.func_74768_a("Channel", e.channel);
         t.func_74768_a("Range", e.range);
         list.func_74742_a(t);
      }

      tag.func_74782_a("Sources", list);
      return tag;
   }
}
