/*
 * Tracks which constructor-core cells an arm carries and how each core's render identity carries
 * over from where it was captured to where it is published. When the arm captures a payload, the
 * arm gets a transfer with one entry per core cell, holding its source identity and a fresh random
 * epoch; nearby clients are then sent the arm's update packet. When the payload is published, each
 * entry gets its destination position and identity, and the destination cores are stamped with
 * owner, epoch and cell index. Entries can also be filled in later, when a core appears in the
 * world. Transfers round-trip through NBT, and read() rejects the whole tag on any inconsistency.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class ArmCoreRenderTransfer {
   public static final String KEY = "CoreRenderTransfer";
   /**
    * Most core cells one transfer may hold; create() and read() both give null past this count.
    */
   public static final int LIMIT = 64;

   public final UUID epoch;
   public final List<Entry> entries;

   public static final class Entry {
      public final int index;
      public final UUID source;
      /**
       * Left null until the core is placed. Whenever it is set, at is set with it, which write()
       * relies on.
       */
      public UUID destination;
      public BlockPos at;

      Entry(int index, UUID source) {
         this.index = index;
         this.source = source;
      }
   }

   private ArmCoreRenderTransfer(UUID epoch, List<Entry> entries) {
      this.epoch = epoch;
      // The list is read-only, but each Entry keeps its destination and at fields writable.
      this.entries = Collections.unmodifiableList(entries);
   }

   /**
    * Scans cells in order and gives null when there is no core or when a 65th core is found. With
    * source false, or when no constructor tile is at the placed position, the entry's source is
    * null.
    */
   private static ArmCoreRenderTransfer create(GearTileEntity arm, ArmPayload payload, boolean source) {
      List<Entry> entries = new ArrayList<>();

      for (int index = 0; index < payload.blocks.cells.size(); index++) {
         if (payload.blocks.cells.get(index).state.func_177230_c() instanceof BlockConstructorCore) {
            if (entries.size() == LIMIT) {
               return null;
            }

            TileEntity tile = source ? arm.func_145831_w().func_175625_s(payload.placedCellPosition(arm, index)) : null;
            entries.add(new Entry(index, tile instanceof TileEntityConstructor ? ((TileEntityConstructor)tile).renderIdentity() : null));
         }
      }

      return entries.isEmpty() ? null : new ArmCoreRenderTransfer(UUID.randomUUID(), entries);
   }

   /**
    * Replaces any earlier transfer on the arm. The update packet is only sent from a server world.
    */
   static void capturing(GearTileEntity arm, ArmPayload payload) {
      arm.coreRenderTransfer = create(arm, payload, true);
      if (arm.coreRenderTransfer != null && arm.func_145831_w() instanceof WorldServer) {
         send(arm);
      }
   }

   private static void send(GearTileEntity arm) {
      WorldServer world = (WorldServer)arm.func_145831_w();

      for (EntityPlayerMP player : world.func_73046_m().func_184103_al().func_181057_v()) {
         // The arm's block coordinates shifted right by 4 give its chunk, so only players in this
         // world watching that chunk get the packet.
         if (player.field_70170_p == world && world.func_184164_w().func_72694_a(player, arm.func_174877_v().func_177958_n() >> 4, arm.func_174877_v().func_177952_p() >> 4)) {
            player.field_71135_a.func_147359_a(arm.func_189518_D_());
         }
      }
   }

   /**
    * A transfer made at capture time is reused here, keeping its epoch and source identities.
    * Otherwise one is built without sources, so publishing still tags cores that were never
    * captured through capturing().
    */
   static void publishing(GearTileEntity arm, ArmPayload payload, BlockPos origin, VehicleStructure destination, Map<VehicleStructure.Cell, TileEntity> prepared) {
      ArmCoreRenderTransfer transfer = arm.coreRenderTransfer;
      if (transfer == null) {
         transfer = create(arm, payload, false);
      }

      arm.coreRenderTransfer = transfer;
      if (transfer != null) {
         for (Entry entry : transfer.entries) {
            // Entry indices index the destination structure as well, so both structures must list
            // their cells in the same order.
            BlockPos at = origin.func_177971_a(destination.cells.get(entry.index).pos);
            TileEntity tile = prepared.get(destination.cells.get(entry.index));
            // A missing or non-constructor prepared tile leaves the entry's at and destination
            // unchanged, so published() skips it.
            if (tile instanceof TileEntityConstructor) {
               TileEntityConstructor core = (TileEntityConstructor)tile;
               entry.at = at;
               entry.destination = core.renderIdentity();
               // Stores an immutable copy of the arm position as owner, so later changes to the
               // arm's position object do not reach the core.
               core.renderOwner = arm.func_174877_v().func_185334_h();
               core.renderEpoch = transfer.epoch;
               core.renderCell = entry.index;
            }
         }
      }
   }

   static void published(GearTileEntity arm) {
      if (arm.coreRenderTransfer != null) {
         for (Entry entry : arm.coreRenderTransfer.entries) {
            if (entry.at != null) {
               IBlockState state = arm.func_145831_w().func_180495_p(entry.at);
               // Passing the same state as old and new with flag 2 makes the world send the block
               // to clients again without changing it.
               arm.func_145831_w().func_184138_a(entry.at, state, state, 2);
            }
         }
      }
   }

   static void nativePublished(WorldServer world, BlockPos root, BlockPos at) {
      TileEntity owner = world.func_175625_s(root);
      TileEntity raw = world.func_175625_s(at);
      if (owner instanceof GearTileEntity && raw instanceof TileEntityConstructor) {
         GearTileEntity arm = (GearTileEntity)owner;
         ArmCoreRenderTransfer transfer = arm.coreRenderTransfer;
         // Only runs while the arm still holds a materialized payload. Otherwise the transfer is
         // left alone.
         if (transfer != null && arm.payload() != null && arm.payload().materialized()) {
            for (Entry entry : transfer.entries) {
               // Match either a recorded destination or, when none is known yet, the cell's placed position
               if (!at.equals(entry.at) || entry.destination == null) {
                  if (entry.destination != null || !at.equals(arm.payload().placedCellPosition(arm, entry.index))) {
                     continue;
                  }
               }

               TileEntityConstructor core = (TileEntityConstructor)raw;
               // The first core placed at an unbound entry fixes the destination from that core's
               // own identity. Clients are resent the arm's state so they learn the binding.
               if (entry.destination == null) {
                  entry.destination = core.renderIdentity();
                  entry.at = at;
                  send(arm);
               }

               core.renderIdentity(entry.destination);
               core.renderOwner = root;
               core.renderEpoch = transfer.epoch;
               core.renderCell = entry.index;
               // Stops at the first match, so one core takes at most one entry.
               break;
            }
         }
      }
   }

   /**
    * Matches both capture-side and publish-side identities. A null id is never a member.
    */
   public boolean containsIdentity(UUID id) {
      if (id == null) {
         return false;
      } else {
         for (Entry entry : this.entries) {
            if (id.equals(entry.source) || id.equals(entry.destination)) {
               return true;
            }
         }

         return false;
      }
   }

   public NBTTagCompound write() {
      NBTTagCompound tag = new NBTTagCompound();
      tag.func_186854_a("Epoch", this.epoch);
      NBTTagList list = new NBTTagList();

      for (Entry entry : this.entries) {
         NBTTagCompound e = new NBTTagCompound();
         e.func_74768_a("Cell", entry.index);
         if (entry.source != null) {
            e.func_186854_a("Source", entry.source);
         }

         if (entry.destination != null) {
            e.func_186854_a("Destination", entry.destination);
            // Destination and At go together, and read() refuses a Destination without an At.
            e.func_74772_a("At", entry.at.func_177986_g());
         }

         list.func_74742_a(e);
      }

      tag.func_74782_a("Entries", list);
      return tag;
   }

   public static ArmCoreRenderTransfer read(NBTTagCompound tag, ArmPayload payload) {
      return read(tag, payload, null);
   }

   public static ArmCoreRenderTransfer read(NBTTagCompound tag, ArmPayload payload, BlockPos root) {
      // Tag types are checked by id: 9 is a list, 10 compound elements, 3 an int, 4 a long.
      if (!tag.func_186855_b("Epoch") || !tag.func_150297_b("Entries", 9) || payload == null) {
         return null;
      } else {
         NBTTagList list = tag.func_150295_c("Entries", 10);
         if (list.func_74745_c() >= 1 && list.func_74745_c() <= LIMIT) {
            List<Entry> result = new ArrayList<>();
            Set<Integer> used = new HashSet<>();

            for (int i = 0; i < list.func_74745_c(); i++) {
               NBTTagCompound e = list.func_150305_b(i);
               // Read before its type is checked; the check below rejects the entry if Cell is
               // absent or not an int.
               int cell = e.func_74762_e("Cell");
               // Each cell must be an int in range, unique within the list, and a constructor-core
               // block in this payload. Any failure discards the whole transfer.
               if (!e.func_150297_b("Cell", 3)
                  || cell < 0
                  || cell >= payload.blocks.cells.size()
                  || !used.add(cell)
                  || !(payload.blocks.cells.get(cell).state.func_177230_c() instanceof BlockConstructorCore)) {
                  return null;
               }

               Entry entry = new Entry(cell, e.func_186855_b("Source") ? e.func_186857_a("Source") : null);
               if (e.func_186855_b("Destination")) {
                  if (!e.func_150297_b("At", 4)) {
                     return null;
                  }

                  entry.destination = e.func_186857_a("Destination");
                  entry.at = BlockPos.func_177969_a(e.func_74763_f("At"));
                  // With a root given, any stored position more than 128 blocks from it on any
                  // axis rejects the tag. Example: root x 0 and at x 129 fails. The long casts
                  // keep the subtraction from overflowing.
                  if (root != null
                     && (
                        Math.abs((long)entry.at.func_177958_n() - root.func_177958_n()) > 128L
                           || Math.abs((long)entry.at.func_177956_o() - root.func_177956_o()) > 128L
                           || Math.abs((long)entry.at.func_177952_p() - root.func_177952_p()) > 128L
                     )) {
                     return null;
                  }
               }

               result.add(entry);
            }

            return new ArmCoreRenderTransfer(tag.func_186857_a("Epoch"), result);
         } else {
            return null;
         }
      }
   }

   /**
    * Throws if called, so instances come only from the two-argument constructor.
    */
   private ArmCoreRenderTransfer() {
      throw new AssertionError();
   }
}
