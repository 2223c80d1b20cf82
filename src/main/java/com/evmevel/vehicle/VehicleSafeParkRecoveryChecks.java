/*
 * Runs a crash-and-recover check of Safe Park that is driven by repeated calls carrying a phase
 * string. Phases containing "safe-park-arm-" are handed to VehicleSafeParkArmRecoveryChecks, and
 * "verify-" phases run verify; any other phase advances a static stage counter. Stage 0 builds the
 * fixture, removes its floor except for a distant strip, saves the entity's NBT as Expected, and
 * starts a checkpoint of the surrounding chunks. Stage 1 waits for that checkpoint, installs a
 * VehicleTransfer fault hook and submits Safe Park. When the transfer reaches "painting-parked",
 * barrier records the destination, checkpoints the target chunks and blocks forever. After
 * restart, verify checks the recovered vehicle against the saved file.
 */
package com.evmevel.vehicle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

public final class VehicleSafeParkRecoveryChecks {
   private static final BlockPos BASE = new BlockPos(200, 101, 200);
   /**
    * stage moves 0 to 1 to 2. ticks counts every non-arm call, verify included. checks counts need
    * calls, passed or not, and is printed on success.
    */
   private static int stage, ticks, checks;
   /**
    * Set in stage 0 and read by barrier from inside the fault hook.
    */
   private static EntityGroundVehicle original;
   /**
    * Non-null only while stage 1 is waiting for the baseline checkpoint to finish.
    */
   private static TransferCheckpoint baseline;

   private static File fixture(WorldServer world) {
      return new File(world.func_72860_G().func_75765_b(), "safe-park-fixture.nbt");
   }

   /**
    * Journal path per dimension id, for example dimension 0 gives data/evmevel-vehicle-0.nbt;
    * barrier reads it as Safe Park's durable record.
    */
   private static File journal(WorldServer world) {
      return new File(world.func_72860_G().func_75765_b(),
            "data/evmevel-vehicle-" + world.field_73011_w.getDimension() + ".nbt");
   }

   private static void need(boolean ok, String why) {
      checks++;
      if (!ok)
         throw new IllegalStateException("Safe Park cold recovery: " + why +
               " stage=" + stage + " ticks=" + ticks);
   }

   private static NBTTagCompound read(File file) throws IOException {
      try (InputStream in = new FileInputStream(file)) {
         return CompressedStreamTools.func_74796_a(in);
      }
   }

   /**
    * Compresses fully in memory before opening the file, so a serialization failure leaves the
    * existing file untouched; the descriptor sync pushes the bytes to disk before the later
    * deliberate halt.
    */
   private static void write(File file, NBTTagCompound tag) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      CompressedStreamTools.func_74799_a(tag, bytes);
      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(bytes.toByteArray());
         out.getFD().sync();
      }
   }

   public static boolean run(WorldServer world, EntityPlayerMP player, String phase)
         throws Exception {
      if (phase.contains("safe-park-arm-"))
         return VehicleSafeParkArmRecoveryChecks.run(world, player, phase);
      // Fails on the call that brings ticks to 1500, which bounds the restart phases as well.
      need(++ticks < 1500, "bounded restart fixture");
      if (phase.startsWith("verify-"))
         return verify(world);
      if (stage == 0) {
         original = VehicleSafeParkFixture.create(world, player, BASE);
         // Removes the whole floor layer, then restores only x 14 to 25, z -2 to 4. The craft at x
         // 0 to 4 is left with nothing under it, and the only floor sits well to the east.
         for (BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-20, -1, -20),
               BASE.func_177982_a(25, -1, 20)))
            world.func_175698_g(p);
         for (BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(14, -1, -2),
               BASE.func_177982_a(25, -1, 4)))
            world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
         // Places the player 3 blocks toward negative z from the centre of the controller block,
         // in world coordinates.
         Vec3d control = original.toWorld(new Vec3d(original.structure.controller().pos)
               .func_72441_c(0.5, 0.5, 0.5));
         player.func_70634_a(control.field_72450_a, control.field_72448_b,
               control.field_72449_c - 3.0);
         // Expected is written before any transfer, so verify compares against the vehicle as it
         // was before Safe Park.
         NBTTagCompound data = new NBTTagCompound();
         data.func_74782_a("Expected", original.func_189511_e(new NBTTagCompound()));
         write(fixture(world), data);
         Set<Chunk> chunks = new LinkedHashSet<>();
         // Addition binds tighter than the shift, so with BASE x 200 the x chunks run from
         // 180>>4=11 to 225>>4=14, and z chunks from 11 to 13. That gives 12 chunks, plus the
         // entity's own chunk, with the set dropping duplicates.
         for (int x = BASE.func_177958_n() - 20 >> 4;
              x <= BASE.func_177958_n() + 25 >> 4; x++)
            for (int z = BASE.func_177952_p() - 20 >> 4;
                 z <= BASE.func_177952_p() + 20 >> 4; z++)
               chunks.add(world.func_175726_f(new BlockPos(x << 4, BASE.func_177956_o(), z << 4)));
         chunks.add(world.func_175726_f(original.func_180425_c()));
         baseline = new TransferCheckpoint(world, chunks);
         stage = 1;
         return false;
      }
      if (stage == 1) {
         // Returns false on each call until the baseline checkpoint finishes, and closes it before
         // dropping the reference.
         if (!baseline.step())
            return false;
         baseline.close();
         baseline = null;
         // Halt the transfer right after the parked copy is painted
         VehicleTransfer.testFault = point -> {
            if (!point.equals("painting-parked")) return;
            try { barrier(world, phase); } catch (Exception e) { throw new IllegalStateException(e); }
         };
         // After this, stage 2 calls return false until the fault hook halts the transfer or the
         // tick bound is hit.
         VehicleSafePark.submit(player, original, original.structure.controller().pos);
         stage = 2;
      }
      return false;
   }

   private static void barrier(WorldServer world, String phase) throws Exception {
      NBTTagCompound record = read(journal(world));
      // HoverTarget must equal original.hoverTarget exactly, as a double comparison.
      need(record.func_74767_n("HoverMode") && record.func_74769_h("HoverTarget") ==
            original.hoverTarget, "durable record retains original flight state");
      BlockPos at = BlockPos.func_177969_a(record.func_74763_f("Origin"));
      VehicleStructure parked = VehicleStructure.read(record.func_74775_l("ParkedCraft"));
      Set<Chunk> targets = new LinkedHashSet<>();
      // Compares only x chunk columns. With the entity at x 202 (chunk 12), a cell at x 214 (chunk
      // 13) passes, but any cell whose x falls in column 12 fails even if its z chunk differs.
      for (VehicleStructure.Cell cell : parked.cells) {
         BlockPos target = at.func_177971_a(cell.pos);
         need(target.func_177958_n() >> 4 != original.func_180425_c().func_177958_n() >> 4,
               "all newer target cells are outside the old vehicle chunk");
         targets.add(world.func_175726_f(target));
      }
      // Rewrites the fixture file while keeping Expected, adding the parked shape and its
      // destination for verify.
      NBTTagCompound metadata = read(fixture(world));
      metadata.func_74782_a("ParkedCraft", parked.write());
      metadata.func_74772_a("Destination", at.func_177986_g());
      write(fixture(world), metadata);
      // Polls on the calling thread, 50 ms apart, for up to 45 seconds; try-with-resources closes
      // the checkpoint even when the timeout throws.
      try (TransferCheckpoint partial = new TransferCheckpoint(world, targets)) {
         long deadline = System.nanoTime() + 45_000_000_000L;
         while (!partial.step()) {
            if (System.nanoTime() > deadline)
               throw new IllegalStateException("Safe Park partial checkpoint timeout");
            Thread.sleep(50L);
         }
      }
      System.out.println("[evmevel] arm-durable-crash " + phase +
            " actual Safe Park journal durable; newer destination chunks, old airborne owner chunk");
      System.out.flush();
      // Writes the part of the JVM runtime name before '@', which is the process id on common
      // JVMs, and syncs it.
      File marker = new File(world.func_72860_G().func_75765_b(), "arm-crash-ready.txt");
      try (FileOutputStream out = new FileOutputStream(marker)) {
         out.write(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]
               .getBytes(StandardCharsets.US_ASCII));
         out.getFD().sync();
      }
      // Block forever so the process can be killed at this point
      new CountDownLatch(1).await();
   }

   /**
    * Returns false until no transfer is pending and the entity with the saved UUID is loaded. It
    * first loads the chunk at the saved position so that entity can appear.
    */
   private static boolean verify(WorldServer world) throws Exception {
      NBTTagCompound data = read(fixture(world));
      NBTTagCompound expected = data.func_74775_l("Expected");
      UUID id = expected.func_186857_a("UUID");
      // Type 6 is the NBT double tag id; Rotation is read below with type 5, the float tag id.
      NBTTagList position = expected.func_150295_c("Pos", 6);
      world.func_175726_f(new BlockPos(position.func_150309_d(0),
            position.func_150309_d(1), position.func_150309_d(2)));
      if (VehicleTransfer.pending(world))
         return false;
      Entity raw = world.func_175733_a(id);
      if (raw == null)
         return false;
      need(raw instanceof EntityGroundVehicle, "recovered owner type");
      EntityGroundVehicle craft = (EntityGroundVehicle) raw;
      need(!craft.field_70128_L && !craft.ownershipBlocked && !craft.transferInProgress,
            "exactly usable recovered owner");
      need(craft.hover && craft.hoverTarget == expected.func_74769_h("HoverTarget"),
            "cold recovery retains Hover mode and target height");
      need(craft.field_70177_z == expected.func_150295_c("Rotation", 5).func_150308_e(0),
            "original unsnapped heading retained");
      // Compares the serialized structure with the saved Craft compound using compound equality.
      need(craft.structure != null && craft.structure.write().equals(expected.func_74775_l("Craft")),
            "original complete source snapshot retained");
      // x and z must match exactly, while y is allowed a difference below 1e-6.
      need(craft.field_70165_t == position.func_150309_d(0) &&
            Math.abs(craft.field_70163_u - position.func_150309_d(1)) < 1e-6 &&
            craft.field_70161_v == position.func_150309_d(2), "original airborne position retained");
      VehicleStructure parked = VehicleStructure.read(data.func_74775_l("ParkedCraft"));
      BlockPos at = BlockPos.func_177969_a(data.func_74763_f("Destination"));
      // Loads each destination chunk first. Every parked cell position must then pass
      // func_175623_d and have no tile entity.
      for (VehicleStructure.Cell cell : parked.cells) {
         BlockPos p = at.func_177971_a(cell.pos);
         world.func_175726_f(p);
         need(world.func_175623_d(p) && world.func_175625_s(p) == null,
               "newer native destination owner removed: " + p);
      }
      // Counts live entities in the loaded entity list that share the UUID; exactly one must
      // remain.
      int owners = 0;
      for (Entity entity : world.field_72996_f)
         if (!entity.field_70128_L && entity.func_110124_au().equals(id))
            owners++;
      need(owners == 1, "one live vehicle owner after old entity chunk loads");
      int cargo = 0;
      // Every chest in the vehicle's view must hold exactly 11 of the item in slot 7, and exactly
      // one such chest must exist.
      for (TileEntity tile : craft.view.tiles.values())
         if (tile instanceof TileEntityChest) {
            TileEntityChest chest = (TileEntityChest) tile;
            need(chest.func_70301_a(7).func_77973_b() == Items.field_151045_i &&
                  chest.func_70301_a(7).func_190916_E() == 11, "eleven diamonds retained once");
            cargo++;
         }
      need(cargo == 1, "one retained cargo inventory");
      // Searches a box around BASE grown by 32 in every direction for dropped stacks of the cargo
      // item or of the chest block's item; any hit fails.
      need(world.func_175647_a(EntityItem.class, new net.minecraft.util.math.AxisAlignedBB(BASE)
            .func_186662_g(32.0), item -> item.func_92059_d().func_77973_b() == Items.field_151045_i ||
            item.func_92059_d().func_77973_b() == Item.func_150898_a(Blocks.field_150486_ae)).isEmpty(),
            "no duplicate cargo drops");
      System.out.println("[evmevel] arm-durable-recovery PASS safe-park-partial checks=" +
            checks + " abrupt-kill newer-destination/old-owner-chunks Hover-target unsnapped-heading exact-source one-cargo-owner");
      return true;
   }

   private VehicleSafeParkRecoveryChecks() {
   }
}
