/*
 * Runs a render-thread self-check that one grouped draw of a vehicle's opaque tile entities
 * matches drawing them one at a time. run times both paths over warm-up and recorded samples. It
 * then renders each path into a 128x128 offscreen image and requires identical pixels and a single
 * geometry build. It passes the same cache and batch to lightRecordRefresh, which changes light at
 * each tile's world position and requires the batch to relight without rebuilding while matching a
 * freshly built batch record for record. Failures throw IllegalStateException, and finally blocks
 * delete the batch and cache and put back the saved world light.
 */
package com.evmevel.client;

import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

/** GL-owning opaque proof: it must be called on Minecraft's render thread. */
final class VehicleOpaqueBatchChecks {
  /**
   * Each timings row holds 24 recorded samples, with row 0 for the per-tile path and row 1 for the
   * grouped path; samples -8 to -1 do the same work but are discarded as warm-up.
   */
  static void run(Minecraft mc, VehicleStructure skeleton, VehicleWorld world) {
    // origin is set from mc before any drawing; lightRecordRefresh later adds each tile's position
    // to it to find the world blocks whose light it changes.
    world.origin = mc.field_71439_g.func_180425_c();
    final List<net.minecraft.tileentity.TileEntity> tiles =
        new ArrayList<net.minecraft.tileentity.TileEntity>(world.tiles.values());
    final VehicleOpaqueTileCache cache = new VehicleOpaqueTileCache();
    final VehicleOpaqueTileBatch batch = new VehicleOpaqueTileBatch(tiles);
    final long[][] timings = new long[2][24];

    GlStateManager.func_179094_E();
    GlStateManager.func_179109_b(0.0F, -10000.0F, 0.0F);
    try {
      for (int mode = 0; mode < 2; mode++) {
        for (int sample = -8; sample < 24; sample++) {
          RenderGroundVehicle.beginFrame();
          long t0 = System.nanoTime();
          draw(cache, batch, tiles, skeleton, mode == 1);
          // Only non-negative samples are stored, so each row receives exactly 24 values.
          if (sample >= 0) timings[mode][sample] = System.nanoTime() - t0;
        }
      }
    } finally {
      GlStateManager.func_179121_F();
    }

    try {
      BufferedImage old = capture(mc, cache, batch, tiles, skeleton, false);
      BufferedImage grouped = capture(mc, cache, batch, tiles, skeleton, true);
      int changed = 0;
      int opaque = 0;
      // Both counts cover all 16384 pixels: changed compares the two images, and opaque counts
      // pixels whose RGB is not 0x203040, the 32, 48, 64 clear components set in capture, so it
      // measures how much was actually drawn.
      for (int y = 0; y < 128; y++) {
        for (int x = 0; x < 128; x++) {
          if (old.getRGB(x, y) != grouped.getRGB(x, y)) changed++;
          if ((old.getRGB(x, y) & 0x00ffffff) != 0x203040) opaque++;
        }
      }
      // After 64 timed frames and two captures, builds must still be 1, so the grouped geometry
      // was built once and reused.
      if (batch.builds != 1 || !batch.ready(cache)) {
        throw new IllegalStateException("Opaque section rebuilt unchanged geometry: builds="
            + batch.builds);
      }
      // Parity needs zero differing pixels and at least 100 non-background ones, so an empty
      // render cannot pass.
      if (changed != 0 || opaque < 100) {
        throw new IllegalStateException("Opaque vehicle batch pixel parity changed=" + changed
            + " visible=" + opaque);
      }
      lightRecordRefresh(mc, world, tiles, skeleton, cache, batch);
      // After sorting, index 12 of 24 is the upper median, and dividing by 1000 turns nanoseconds
      // into microseconds.
      for (long[] values : timings) Arrays.sort(values);
      System.out.println("[evmevel][reprolab] vehicle-opaque-batch PASS tiles=" + tiles.size()
          + " samples=24 previous-us=" + timings[0][12] / 1000L
          + " batched-us=" + timings[1][12] / 1000L
          + " driver-submissions/frame=" + tiles.size() + "->1 changed-pixels=" + changed);
    } finally {
      batch.delete();
      cache.delete();
    }
    // This check runs after the finally deletes, so ready must report false once batch and cache
    // are released.
    if (batch.ready(cache)) throw new IllegalStateException("Deleted opaque VBO is still ready");
  }

  private static void lightRecordRefresh(Minecraft mc, VehicleWorld world,
      List<net.minecraft.tileentity.TileEntity> tiles, VehicleStructure skeleton,
      VehicleOpaqueTileCache cache, VehicleOpaqueTileBatch batch) {
    // sky and block keep each tile's original light, index-aligned with fixtures, so the finally
    // block restores only positions that were actually recorded.
    final List<BlockPos> fixtures = new ArrayList<BlockPos>();
    final int[] sky = new int[tiles.size()];
    final int[] block = new int[tiles.size()];
    final int builds = batch.builds;
    final VehicleOpaqueTileBatch fresh = new VehicleOpaqueTileBatch(tiles);
    try {
      for (int i = 0; i < tiles.size(); i++) {
        BlockPos pos = world.origin.func_177971_a(tiles.get(i).func_174877_v());
        fixtures.add(pos);
        sky[i] = mc.field_71441_e.func_175642_b(net.minecraft.world.EnumSkyBlock.SKY, pos);
        block[i] = mc.field_71441_e.func_175642_b(net.minecraft.world.EnumSkyBlock.BLOCK, pos);
        // Each value is replaced by one that must differ: sky 0 becomes 15 and any other sky value
        // becomes 0, while block 15 becomes 0 and any other block value becomes 15.
        mc.field_71441_e.func_175653_a(net.minecraft.world.EnumSkyBlock.SKY, pos,
            sky[i] == 0 ? 15 : 0);
        mc.field_71441_e.func_175653_a(net.minecraft.world.EnumSkyBlock.BLOCK, pos,
            block[i] == 15 ? 0 : 15);
      }
      // The changed light must make the already built batch report not ready.
      if (batch.ready(cache)) throw new IllegalStateException("wall light fixture did not change native light");
      RenderGroundVehicle.beginFrame();
      batch.draw(cache, skeleton, 0.0F);
      fresh.draw(cache, skeleton, 0.0F);
      // The draw must relight at least once without a new build, and the relit records must equal
      // those of fresh, which was built from scratch under the same light.
      if (batch.builds != builds || batch.relights < 1
          || !java.util.Arrays.equals(batch.recordCopy(), fresh.recordCopy())) {
        throw new IllegalStateException("Light-only wall refresh differs from fresh geometry or rebuilt geometry");
      }

      final com.sun.management.ThreadMXBean monitor =
          (com.sun.management.ThreadMXBean) java.lang.management.ManagementFactory.getThreadMXBean();
      monitor.setThreadAllocatedMemoryEnabled(true);
      final long[][] timings = new long[2][24], allocations = new long[2][24];
      GlStateManager.func_179094_E();
      GlStateManager.func_179109_b(0.0F, -10000.0F, 0.0F);
      try {
        for (int mode = 0; mode < 2; mode++) {
          // Each sample sets every fixture to sky 0 and block 15 on even samples, or sky 15 and
          // block 0 on odd ones, so every timed draw sees changed light; 4 warm-up samples are
          // discarded.
          for (int sample = -4; sample < 24; sample++) {
            for (BlockPos pos : fixtures) {
              mc.field_71441_e.func_175653_a(net.minecraft.world.EnumSkyBlock.SKY, pos,
                  (sample & 1) == 0 ? 0 : 15);
              mc.field_71441_e.func_175653_a(net.minecraft.world.EnumSkyBlock.BLOCK, pos,
                  (sample & 1) == 0 ? 15 : 0);
            }
            RenderGroundVehicle.beginFrame();
            long bytes = monitor.getThreadAllocatedBytes(Thread.currentThread().getId());
            long t0 = System.nanoTime();
            // Mode 0 deletes fresh first so that its draw rebuilds geometry, and mode 1 reuses
            // batch; allocation is counted for the current thread only.
            if (mode == 0) {
              fresh.delete();
              fresh.draw(cache, skeleton, 0.0F);
            } else {
              batch.draw(cache, skeleton, 0.0F);
            }
            if (sample >= 0) {
              timings[mode][sample] = System.nanoTime() - t0;
              allocations[mode][sample] = monitor.getThreadAllocatedBytes(Thread.currentThread().getId()) - bytes;
            }
          }
        }
      } finally {
        GlStateManager.func_179121_F();
      }
      for (long[] values : timings) Arrays.sort(values);
      for (long[] values : allocations) Arrays.sort(values);
      // Sample 23 is odd in both modes, so batch and fresh were last drawn under the same light,
      // which makes their records comparable.
      if (batch.builds != builds || !java.util.Arrays.equals(batch.recordCopy(), fresh.recordCopy())) {
        throw new IllegalStateException("Repeated light refresh changed geometry or shader records");
      }
      System.out.println("[evmevel][reprolab] vehicle-wall-relight PASS retained geometry, exact fresh-build vertex parity"
          + " tiles=" + tiles.size() + " geometry-us=" + timings[0][12] / 1000L
          + " relight-us=" + timings[1][12] / 1000L
          + " geometry-bytes=" + allocations[0][12]
          + " relight-bytes=" + allocations[1][12]);
    } finally {
      fresh.delete();
      // Restores the original light even when a check threw partway through recording.
      for (int i = 0; i < fixtures.size(); i++) {
        mc.field_71441_e.func_175653_a(net.minecraft.world.EnumSkyBlock.SKY, fixtures.get(i), sky[i]);
        mc.field_71441_e.func_175653_a(net.minecraft.world.EnumSkyBlock.BLOCK, fixtures.get(i), block[i]);
      }
    }
  }

  private static void draw(VehicleOpaqueTileCache cache, VehicleOpaqueTileBatch batch,
      List<net.minecraft.tileentity.TileEntity> tiles, VehicleStructure skeleton, boolean grouped) {
    // The grouped path makes one call for all tiles.
    if (grouped) {
      batch.draw(cache, skeleton, 0.0F);
      return;
    }
    // Each tile's draw is bracketed by the paired calls, with the closing call in finally so that
    // it still runs if a draw throws.
    for (net.minecraft.tileentity.TileEntity tile : tiles) {
      GlStateManager.func_179094_E();
      try {
        cache.draw(tile, net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher
            .field_147556_a.func_147547_b(tile), skeleton, 0.0F);
      } finally {
        GlStateManager.func_179121_F();
      }
    }
  }

  private static BufferedImage capture(Minecraft mc, VehicleOpaqueTileCache cache,
      VehicleOpaqueTileBatch batch,
      List<net.minecraft.tileentity.TileEntity> tiles, VehicleStructure skeleton, boolean grouped) {
    // A fresh 128x128 target per capture keeps the two images independent of each other.
    Framebuffer target = new Framebuffer(128, 128, true);
    target.func_147610_a(true);
    GlStateManager.func_179128_n(5889);
    GlStateManager.func_179094_E();
    GlStateManager.func_179096_D();
    GlStateManager.func_179130_a(0.0D, 8.0D, 0.0D, 8.0D, -32.0D, 32.0D);
    GlStateManager.func_179128_n(5888);
    GlStateManager.func_179094_E();
    // try-with-resources closes baseline before the finally block runs.
    try (TurntableRenderState baseline = new TurntableRenderState()) {
      GlStateManager.func_179096_D();
      GlStateManager.func_179082_a(32.0F / 255.0F, 48.0F / 255.0F, 64.0F / 255.0F, 1.0F);
      GlStateManager.func_179132_a(true);
      GlStateManager.func_179086_m(16384 | 256);
      GlStateManager.func_179126_j();
      GlStateManager.func_179143_c(515);
      GlStateManager.func_179106_n();
      GlStateManager.func_179129_p();
      GlStateManager.func_179098_w();
      GlStateManager.func_179141_d();
      GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
      mc.field_71460_t.func_180436_i();
      draw(cache, batch, tiles, skeleton, grouped);
      // glFinish waits until the issued GL commands complete, so the pixels read back include the
      // whole draw.
      org.lwjgl.opengl.GL11.glFinish();
      return ScreenShotHelper.func_186719_a(128, 128, target);
    } finally {
      // The closing calls mirror the setup in reverse order, then target is released and the
      // game's framebuffer is bound with the same call that bound target.
      GlStateManager.func_179121_F();
      GlStateManager.func_179128_n(5889);
      GlStateManager.func_179121_F();
      GlStateManager.func_179128_n(5888);
      target.func_147608_a();
      mc.func_147110_a().func_147610_a(true);
    }
  }

  private VehicleOpaqueBatchChecks() {}
}
