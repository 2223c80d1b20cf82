/*
 * Runs a scripted series of right-clicks on the tower block at ROOT, one action per pass, and
 * checks each result on the integrated server. tick() is called repeatedly and works as a
 * three-stage machine driven by static fields shared between calls. Stage 0 resets the client and
 * server player to Survival with a chosen held stack, standing at a chosen eye position. Stage 1
 * waits until both sides agree on that state and then sends one block click. Stage 2 polls until
 * the expected outcome appears. tick() returns true only once actions 0 through 15 have all
 * passed.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerSynthesisTower;
import com.evmevel.items.ModItems;
import com.evmevel.machines.SynthesisPresentation;
import com.evmevel.machines.SynthesisRuntime;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class SynthesisInteractionLiveChecks {
  /**
   * Fixed tower position. It is used to look up the tile, to clear nearby drops, as the z of every
   * click and as the origin for bay target offsets.
   */
  private static final BlockPos ROOT = new BlockPos(180, 220, 180);
  /**
   * Selects the held item, the target point and the success check. The value 16 means every action
   * has passed.
   */
  private static int action;
  private static int stage;
  /**
   * Counts calls since the last stage change and is reset at each transition, so each stage gets
   * 200 calls before the timeout.
   */
  private static int ticks;
  /**
   * Written inside the server-thread lambdas and read by the client when it builds the timeout
   * message, hence volatile.
   */
  private static volatile String serverStatus = "setup";
  /**
   * Set in stage 0 as target() moved 2.7 toward negative z. Stage 1 requires both sides' eye
   * positions to be within 0.025 of it.
   */
  private static Vec3d eye;
  /**
   * The stack placed in the main hand. Stage 1 compares it against the held item on both client
   * and server.
   */
  private static ItemStack expected = ItemStack.field_190927_a;

  /**
   * Takes the first entry of the server's player list. An empty list makes get(0) throw.
   */
  private static EntityPlayerMP player(Minecraft client) {
    return (EntityPlayerMP) client.func_71401_C().func_184103_al().func_181057_v().get(0);
  }

  /**
   * Casts whatever tile sits at ROOT. A different tile type throws ClassCastException.
   */
  private static TileEntityConstructor tile(EntityPlayerMP player) {
    return (TileEntityConstructor) player.field_70170_p.func_175625_s(ROOT);
  }

  /**
   * Blocks on get() until the task has run, so stage 0's server reset finishes before the stage
   * advances.
   */
  private static void server(Minecraft client, Runnable task) throws Exception {
    client.func_71401_C().func_152344_a(task).get();
  }

  // Stage 0 prepares client and server, stage 1 clicks the block once both agree, stage 2 verifies the outcome.
  static boolean tick(Minecraft client) throws Exception {
    // Sentinel reached after action 15 passes. It prints the pass line and tells the caller to
    // stop.
    if (action == 16) {
      System.out.println("[evmevel] synthesis-tower PASS real Survival packets ordinary/Configurizer dialog33 four mounted batteries40000RF actualwindowproperties exact charge chip insertion/extraction completed core exactly once");
      return true;
    }
    // The timeout message dumps client mode, slot, held item and position, plus the last
    // serverStatus written by the server.
    if (++ticks > 200) throw new IllegalStateException("Synthesis interaction timeout action=" + action + " stage=" + stage + " mode=" + client.field_71442_b.func_178889_l() + " slot=" + client.field_71439_g.field_71071_by.field_70461_c + " held=" + client.field_71439_g.func_184614_ca() + " pos=" + client.field_71439_g.func_174791_d() + " expected=" + expected + " server=" + serverStatus);
    if (stage == 0) {
      client.field_71439_g.func_71053_j();
      client.field_71439_g.func_70095_a(false);
      client.field_71442_b.func_78746_a(GameType.SURVIVAL);
      // Hotbar slot 0 is set locally and also sent as a held-item packet, so the server's selected
      // slot matches.
      client.field_71439_g.field_71071_by.field_70461_c = 0;
      client.func_147114_u().func_147297_a(new CPacketHeldItemChange(0));
      Vec3d target = target();
      // Example for action 0: target (181.20, 221.50, 180.00) gives eye (181.20, 221.50, 177.30).
      eye = target.func_72441_c(0.0, 0.0, -2.7);
      // Actions 1, 2, 4 and 7 to 10 insert something. All other actions use an empty hand, so the
      // click extracts, opens a dialog or takes output.
      expected = action == 1 ? new ItemStack(ModItems.CONFIGURIZER) : (action == 2 || (action >= 7 && action <= 10)) ? new ItemStack(ModItems.BATTERY_MODULE) : action == 4 ? new ItemStack(ModItems.DATA_CHIP) : ItemStack.field_190927_a;
      // The charges here match the energy values the stage 2 checks look for: 4321 for action 2
      // and 10000 for each of bays 0 to 3.
      if (action == 2) ModuleBatteryData.receive(expected, 4321, false);
      if (action >= 7 && action <= 10) ModuleBatteryData.receive(expected, 10000, false);
      server(client, () -> {
        EntityPlayerMP p = player(client);
        TileEntityConstructor t = tile(p);
        p.func_71053_j();
        p.func_70095_a(false);
        p.field_71134_c.func_73076_a(GameType.SURVIVAL);
        p.field_71071_by.func_174888_l();
        p.field_71071_by.field_70461_c = 0;
        p.func_184611_a(EnumHand.MAIN_HAND, expected.func_77946_l());
        p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
        p.field_71075_bZ.field_75101_c = true;
        p.field_71075_bZ.field_75100_b = true;
        p.func_71016_p();
        if (action == 0) {
          // Reset the tower to an empty, idle state before the first interaction.
          for (EntityItem drop : p.field_70170_p.func_72872_a(EntityItem.class, new AxisAlignedBB(ROOT).func_186662_g(6.0))) drop.func_70106_y();
          // Empties synthesis slots 0 to 5, then writes the tile to NBT, sets Active false and
          // Work 0 under "Synthesis", and reads it back. This resets those runtime fields through
          // the tile's own load path.
          for (int slot = 0; slot < 6; slot++) t.synthesisInventory().setStackInSlot(slot, ItemStack.field_190927_a);
          t.func_174888_l();
          NBTTagCompound saved = t.func_189515_b(new NBTTagCompound());
          saved.func_74775_l("Synthesis").func_74757_a("Active", false);
          saved.func_74775_l("Synthesis").func_74768_a("Work", 0);
          t.func_145839_a(saved);
          t.configureSynthesisRedstone(1, ChannelList.EMPTY);
        }
        // Action 6 puts a finished result in slot 1 for the click to collect. Stage 2 then expects
        // slot 1 to be empty and one such item in the inventory.
        if (action == 6) t.synthesisInventory().setStackInSlot(1, SynthesisRuntime.result(0));
        // Y is lowered by the eye height so the eye lands exactly on eye. Yaw and pitch are 0,
        // which stage 1 checks within 0.1.
        p.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c, 0.0F, 0.0F);
        p.func_71120_a(p.field_71069_bz);
        p.field_71069_bz.func_75142_b();
        p.field_70170_p.func_184138_a(ROOT, p.field_70170_p.func_180495_p(ROOT), p.field_70170_p.func_180495_p(ROOT), 3);
      });
      stage = 1;
      ticks = 0;
      return false;
    }
    if (stage == 1) {
      // Waits at least 10 calls so the server's reset can reach the client before checking.
      if (ticks < 10) return false;
      // Any mismatch on the client means keep waiting rather than fail.
      if (client.field_71442_b.func_178889_l() != GameType.SURVIVAL || client.field_71439_g.field_71071_by.field_70461_c != 0 || !ItemStack.func_77989_b(client.field_71439_g.func_184614_ca(), expected) || client.field_71439_g.func_174824_e(1.0F).func_72436_e(eye) > 0.025 || Math.abs(client.field_71439_g.field_70177_z) > 0.1 || Math.abs(client.field_71439_g.field_70125_A) > 0.1) return false;
      // The same agreement check runs on the server thread. It also records the server view for a
      // possible timeout message.
      boolean synced = client.func_71401_C().func_175586_a(() -> {
        EntityPlayerMP p = player(client);
        serverStatus = "mode=" + p.field_71134_c.func_73081_b() + " slot=" + p.field_71071_by.field_70461_c + " held=" + p.func_184614_ca() + " pos=" + p.func_174791_d();
        return p.field_71134_c.func_73081_b() == GameType.SURVIVAL && p.field_71071_by.field_70461_c == 0 && ItemStack.func_77989_b(p.func_184614_ca(), expected) && p.func_174824_e(1.0F).func_72436_e(eye) < 0.025 && Math.abs(p.field_70177_z) < 0.1 && Math.abs(p.field_70125_A) < 0.1;
      }).get();
      if (!synced) return false;
      Vec3d hit = target();
      // The click uses the hit point's x and y with ROOT's z, on the north face. A rejected click
      // throws at once instead of waiting.
      BlockPos clicked = new BlockPos(hit.field_72450_a, hit.field_72448_b, ROOT.func_177952_p());
      require(client.field_71442_b.func_187099_a(client.field_71439_g, client.field_71441_e, clicked, EnumFacing.NORTH, new Vec3d(hit.field_72450_a, hit.field_72448_b, ROOT.func_177952_p()), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS, "real block packet accepted");
      stage = 2;
      ticks = 0;
      return false;
    }
    // Gives the interaction 5 calls to take effect before polling.
    if (ticks < 5) return false;
    // Actions 0, 1 and 11 must open the tower dialog, with the client screen and the server
    // container both matching.
    if (action < 2 || action == 11) {
      if (!(client.field_71462_r instanceof GuiSynthesisTower)) return false;
      boolean valid = client.func_71401_C().func_175586_a(() -> player(client).field_71070_bA instanceof ContainerSynthesisTower).get();
      if (!valid) return false;
      if (action == 11) {
        ContainerSynthesisTower menu = (ContainerSynthesisTower) client.field_71439_g.field_71070_bA;
        // After actions 7 to 10 each of the four bays holds 10000, so both values must reach
        // 40000.
        if (menu.values[2] != 40000 || menu.values[3] != 40000) return false;
      }
    } else {
      boolean valid = client.func_71401_C().func_175586_a(() -> {
        EntityPlayerMP p = player(client);
        TileEntityConstructor t = tile(p);
        serverStatus = "mode=" + p.field_71134_c.func_73081_b() + " slot=" + p.field_71071_by.field_70461_c + " held=" + p.func_184614_ca() + " pos=" + p.func_174791_d() + " battery=" + t.batteryEnergy() + " chip=" + t.func_70301_a(0) + " output=" + t.synthesisInventory().getStackInSlot(1);
        if (action == 2) return p.func_184614_ca().func_190926_b() && ModuleBatteryData.energy(t.synthesisInventory().getStackInSlot(2)) == 4321 && count(p, ModItems.BATTERY_MODULE) == 0;
        if (action == 3) return t.synthesisInventory().getStackInSlot(2).func_190926_b() && ModuleBatteryData.energy(p.func_184614_ca()) == 4321 && count(p, ModItems.BATTERY_MODULE) == 1;
        if (action == 4) return p.func_184614_ca().func_190926_b() && t.func_70301_a(0).func_77973_b() == ModItems.DATA_CHIP && count(p, ModItems.DATA_CHIP) == 0;
        if (action == 5) return t.func_70301_a(0).func_190926_b() && count(p, ModItems.DATA_CHIP) == 1;
        // Bays fill in order. For action 9 (bay 2), that bay holds 10000 and the total and
        // capacity are both 30000, which needs earlier batteries to still be mounted.
        if (action >= 7 && action <= 10) {
          int bay = action - 7;
          return p.func_184614_ca().func_190926_b() && t.batteryEnergy(bay) == 10_000 && t.batteryEnergy() == 10_000 * (bay + 1) && t.batteryCapacity() == 10_000 * (bay + 1);
        }
        // Actions 12 to 15 remove bays 0 to 3 in turn. Action 12 leaves 30000 and action 15 leaves
        // 0.
        if (action >= 12) {
          int bay = action - 12;
          return t.batteryStack(bay).func_190926_b() && ModuleBatteryData.energy(p.func_184614_ca()) == 10_000 && count(p, ModItems.BATTERY_MODULE) == 1 && t.batteryEnergy() == 10_000 * (3 - bay);
        }
        // Only action 6 reaches here: the output slot must be empty and the player must hold
        // exactly one result item.
        return t.synthesisInventory().getStackInSlot(1).func_190926_b() && count(p, SynthesisRuntime.result(0).func_77973_b()) == 1;
      }).get();
      if (!valid) return false;
    }
    // The next call starts stage 0 of the following action.
    action++;
    stage = 0;
    ticks = 0;
    return false;
  }

  /**
   * Sums stack sizes of the given item across every inventory slot, so a stack that was split or
   * duplicated still shows up in the total.
   */
  private static int count(EntityPlayerMP player, Item item) {
    int count = 0;
    for (int slot = 0; slot < player.field_71071_by.func_70302_i_(); slot++) {
      ItemStack stack = player.field_71071_by.func_70301_a(slot);
      if (stack.func_77973_b() == item) count += stack.func_190916_E();
    }
    return count;
  }

  private static Vec3d target() {
    // Bay actions aim at the bay button, offset from ROOT by SynthesisPresentation. Actions 2 and
    // 3 use bay 0, and the remaining actions use fixed points.
    if ((action >= 7 && action <= 10) || action >= 12) {
      int bay = action >= 12 ? action - 12 : action - 7;
      return new Vec3d(ROOT.func_177958_n() + SynthesisPresentation.bayButtonX(), ROOT.func_177956_o() + SynthesisPresentation.bayCenterY(bay), ROOT.func_177952_p() + SynthesisPresentation.rackFront());
    }
    return action == 2 || action == 3 ? new Vec3d(ROOT.func_177958_n() + SynthesisPresentation.bayButtonX(), ROOT.func_177956_o() + SynthesisPresentation.bayCenterY(0), ROOT.func_177952_p() + SynthesisPresentation.rackFront()) : action == 4 || action == 5 ? new Vec3d(180.50, 221.50, 180.35) : action == 6 ? new Vec3d(181.50, 222.625, 181.125) : new Vec3d(181.20, 221.50, 180.00);
  }

  /**
   * Fails the whole run immediately, naming the current action.
   */
  private static void require(boolean valid, String message) {
    if (!valid) throw new IllegalStateException("Synthesis interaction action=" + action + ": " + message);
  }
}
