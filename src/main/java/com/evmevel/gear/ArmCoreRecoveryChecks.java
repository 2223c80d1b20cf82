/*
 * Drives a staged crash-recovery test that moves a 27-cell Core on an arm across two chunks.
 * Successive calls set up the fixture, write the discovered payload to a synced file, and save
 * both chunks through a TransferCheckpoint. A fault hook is then installed that, on reaching the
 * detach point, saves only the chunk four blocks from ROOT, writes the process id to a marker file
 * and blocks forever. A later run in a verify phase reads the stored payload back and checks that
 * the arm, its placed blocks and the whole formed Core are restored. stage, ticks and checkpoint
 * are static and persist between calls within one process.
 */
package com.evmevel.gear;

import com.evmevel.vehicle.TransferCheckpoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class ArmCoreRecoveryChecks {
  private static final BlockPos ROOT = new BlockPos(2735, 110, 240);
  private static int stage;
  private static int ticks;
  private static TransferCheckpoint checkpoint;

  private ArmCoreRecoveryChecks() {}

  /**
   * The message names the current stage, so a failure shows how far the sequence got.
   */
  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException("Core arm recovery stage=" + stage + ": " + message);
    }
  }

  static boolean active(String phase) {
    return phase.contains("core-detach-partial");
  }

  /**
   * The file sits in the world's save directory so that a verify run can read it after this
   * process is killed.
   */
  private static File expected(WorldServer server) {
    return new File(server.func_72860_G().func_75765_b(), "core-arm-expected.nbt");
  }

  /**
   * Returns true only when verification passes; false means the caller should call again on a
   * later tick.
   */
  static boolean run(WorldServer server, EntityPlayerMP player, String phase)
      throws Exception {
    ArmCoreFixture.enableCaps();
    server.func_175726_f(ROOT);
    server.func_175726_f(ROOT.func_177965_g(4));
    if (phase.startsWith("verify")) {
      // While ROOT is still locked by a transaction, the verify step returns false and is retried
      // later.
      if (ArmTransactions.locked(server, ROOT)) return false;
      NBTTagCompound data;
      try (InputStream in = new FileInputStream(expected(server))) {
        data = CompressedStreamTools.func_74796_a(in);
      }
      ArmPayload old = ArmPayload.read(data);
      GearTileEntity arm = (GearTileEntity) server.func_175625_s(ROOT);
      require(
          arm != null
              && arm.payload() != null
              && arm.payload().materialized(),
          "one native attachment owner restored");
      require(
          old.blocks.matches(server, ROOT.func_177971_a(old.offset)),
          "all Core/Part states, links, chip and original opaque capability bytes restored exactly");
      require(
          arm.payload().matchesPlaced(arm)
              && arm.payload().blocks.cells.size() == 27,
          "restored arm snapshot agrees with every native reservation");
      ArmCorePayload.validate(arm.payload().blocks);
      // Discovery from a cell offset from ROOT must find the full 27-cell group, which shows the
      // Core is still formed in the live world.
      require(
          new ArmCorePayload.Discovery(server).at(ROOT.func_177981_b(2)).cells.size()
              == 27,
          "whole Core still formed across chunks");
      System.out.println(
              "[evmevel] arm-durable-recovery PASS "
                  + phase
                  + " whole27-cell Core original chip and opaque capabilities native exactly once partial cross-chunk save");
      return true;
    }
    // Stage 0 builds the fixture and clears any fault hook, and stage 1 then waits 20 ticks before
    // recording the baseline.
    if (stage == 0) {
      ArmCoreFixture.setup(server, player, 0);
      ArmTransactions.testFault = null;
      stage = 1;
      ticks = 0;
      return false;
    }
    GearTileEntity arm = (GearTileEntity) server.func_175625_s(ROOT);
    if (stage == 1) {
      if (++ticks < 20) return false;
      ArmPayload old = ArmPayload.discover(arm, player);
      require(old != null && old.blocks.cells.size() == 27, "complete Core baseline");
      // The baseline is written and synced to disk before any save or detach happens, so a later
      // kill cannot lose it.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      CompressedStreamTools.func_74799_a(old.write(), bytes);
      try (FileOutputStream out = new FileOutputStream(expected(server))) {
        out.write(bytes.toByteArray());
        out.getFD().sync();
      }
      checkpoint =
          new TransferCheckpoint(
              server,
              Arrays.asList(
                  server.func_175726_f(ROOT), server.func_175726_f(ROOT.func_177965_g(4))));
      stage = 2;
      return false;
    }
    if (stage == 2) {
      // The checkpoint is stepped once per call until both chunks are saved; only then is the hook
      // installed.
      if (!checkpoint.step()) return false;
      checkpoint.close();
      checkpoint = null;
      ArmTransactions.testFault =
          point -> {
            // The hook is consulted at each fault point, but only "detach" triggers the partial
            // save and the blocking wait.
            if (!point.equals("detach")) return;
            try {
              try (TransferCheckpoint partial =
                  new TransferCheckpoint(
                      server, Collections.singleton(server.func_175726_f(ROOT.func_177965_g(4))))) {
                // The wait is capped at 15 seconds with 5 ms polls, because the hook runs inside
                // the detach and must not continue until the partial save completes.
                long until = System.nanoTime() + 15_000_000_000L;
                while (!partial.step()) {
                  if (System.nanoTime() > until) {
                    throw new IllegalStateException("Core partial-save timeout");
                  }
                  Thread.sleep(5);
                }
              }
              File marker = new File(server.func_72860_G().func_75765_b(), "arm-crash-ready.txt");
              try (FileOutputStream out = new FileOutputStream(marker)) {
                // The text before '@' in the runtime name is written as the process id for
                // whatever kills the process.
                out.write(
                    ManagementFactory.getRuntimeMXBean()
                        .getName()
                        .split("@")[0]
                        .getBytes(StandardCharsets.US_ASCII));
                out.getFD().sync();
              }
              System.out.println(
                  "[evmevel] arm-durable-crash "
                      + phase
                      + " real Core journal durable; source chunk partially saved");
              System.out.flush();
              // Blocks forever so the process can be killed mid-detach.
              new CountDownLatch(1).await();
            } catch (Exception e) {
              throw new IllegalStateException(e);
            }
          };
      stage = 3;
    }
    // This runs in the call that installs the hook and in every later call, so the arm's motion
    // reaches the detach point and blocks there.
    arm.preparePayloadMotion();
    return false;
  }
}
