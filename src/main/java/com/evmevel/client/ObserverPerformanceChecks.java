/*
 * Benchmarks the constructor renderer for the dish and antenna observer cores at several widths,
 * upright and inverted, drawing into an offscreen framebuffer and writing one CSV row and one PNG
 * per case. tick is called repeatedly and keeps its count in ticks: the first call runs a task on
 * the integrated server, later calls wait until tick 40 and a world check on POS, then the whole
 * benchmark runs in one call and returns true. Each case fails fast if the emitted vertex count
 * changes with width or too few bright pixels reach the image. The static CPU, FRAME and BYTES
 * arrays hold each case's last 61 samples.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.client.constructors.TEConstructor;
import com.evmevel.tiles.TileEntityConstructor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

final class ObserverPerformanceChecks {
    private static final BlockPos POS = new BlockPos(24, 100, 24);
    /**
     * The com.sun ThreadMXBean reports per-thread allocated bytes, used to measure allocation
     * inside the render call.
     */
    private static final ThreadMXBean ALLOC =
            (ThreadMXBean)ManagementFactory.getThreadMXBean();
    private static int ticks;

    static boolean tick(Minecraft mc, File dir) throws Exception {
        if (++ticks == 1) {
            // Runs on the integrated server against the first listed player's connection with (24,
            // 103, 24); get() blocks until that task finishes.
            mc.func_71401_C().func_152344_a(() -> ((EntityPlayerMP)mc.func_71401_C()
                    .func_184103_al().func_181057_v().get(0)).field_71135_a
                            .func_147364_a(24, 103, 24, 0, 0)).get();
            return false;
        }
        // Nothing renders until tick 40 and until the check on POS passes.
        if (ticks < 40 || !mc.field_71441_e.func_175668_a(POS, false)) return false;
        dir.mkdirs();
        // A 512 by 512 offscreen target, so every case is measured and captured at the same pixel
        // size.
        Framebuffer framebuffer = new Framebuffer(512, 512, true);
        TEConstructor renderer = new TEConstructor();
        try (PrintWriter csv = new PrintWriter(new File(dir, "observer-performance.csv"));
                TurntableRenderState render = new TurntableRenderState()) {
            csv.println("kind,width,height,inverted,quads,median_emit_ns,p95_emit_ns," +
                    "median_frame_ns,median_alloc_bytes");
            // The projection and modelview setup made here is unwound in finally, which switches
            // to each mode in turn and runs even when a case throws.
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            GlStateManager.func_179130_a(-1, 1, -1, 1, -10, 10);
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179094_E();
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179129_p();
            GlStateManager.func_179084_k();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            mc.field_71460_t.func_175072_h();
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            for (String kind : new String[] {"standalone_dish", "standalone_antenna"}) {
                // Dish widths 3, 6 and 16 and antenna widths 2, 4 and 8, each upright and
                // inverted, give 12 cases.
                for (int width : kind.equals("standalone_dish") ? new int[] {3, 6, 16} :
                        new int[] {2, 4, 8}) {
                    for (boolean inverted : new boolean[] {false, true}) {
                        BlockConstructorCore core = (BlockConstructorCore)Block.func_149684_b(
                                "evmevel:" + kind + "_core");
                        // The core is set up again at POS for every case so each starts with a
                        // fresh tile.
                        mc.field_71441_e.func_175698_g(POS);
                        mc.field_71441_e.func_180501_a(POS, core.func_176223_P()
                                .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.NORTH)
                                .func_177226_a(BlockConstructorCore.FORMED, Boolean.valueOf(true)), 2);
                        TileEntityConstructor tile = (TileEntityConstructor)mc.field_71441_e.func_175625_s(POS);
                        // The tile's own NBT is read back with width, inversion, screen-on and
                        // activity 2 overridden, so the rest of its saved state stays as written.
                        NBTTagCompound updated = tile.func_189515_b(new NBTTagCompound());
                        updated.func_74768_a("ObserverWidth", width);
                        updated.func_74757_a("ObserverInverted", inverted);
                        updated.func_74757_a("NavigationScreenOn", true);
                        updated.func_74768_a("MachineActivity", 2);
                        tile.func_145839_a(updated);
                        int structure = tile.structureHeight();
                        // These are vertex counts: 584 is 146 quads and 460 is 115, the figures
                        // written to the CSV.
                        int expectedQuads = kind.equals("standalone_dish") ? 584 : 460;
                        // Scales the larger of width and structure height to 1.2 units; width 16
                        // with a structure of 4 gives 0.075.
                        double fit = 1.2 / Math.max(width, structure);
                        GlStateManager.func_179096_D();
                        GlStateManager.func_179114_b(15, 1, 0, 0);
                        GlStateManager.func_179114_b(-25, 0, 1, 0);
                        GlStateManager.func_179139_a(fit, fit, fit);
                        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                        Tessellator tessellator = Tessellator.func_178181_a();
                        BufferBuilder buffer = tessellator.func_178180_c();
                        // 189 runs: the first 128 warm up, and runs 128 to 188 fill the 61 sample
                        // slots.
                        for (int run = 0; run < 189; run++) {
                            framebuffer.func_147610_a(true);
                            GlStateManager.func_179082_a(0.06F, 0.08F, 0.1F, 1);
                            GlStateManager.func_179086_m(
                                    GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                            // Waiting for the GPU before taking frameStart keeps the clear out of
                            // the frame time.
                            GL11.glFinish();
                            long frameStart = System.nanoTime();
                            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                            // Allocation is read right around the render call, so it covers only
                            // renderTileEntityFast.
                            long alloc = ALLOC.getThreadAllocatedBytes(
                                    Thread.currentThread().getId());
                            long start = System.nanoTime();
                            // x and z offsets of -width/2 centre the footprint; y is -structure/2
                            // upright or structure/2 - 1 inverted.
                            renderer.renderTileEntityFast(tile, -width / 2.0,
                                    inverted ? structure / 2.0 - 1 : -structure / 2.0,
                                    -width / 2.0, 0, -1, 1, buffer);
                            long elapsed = System.nanoTime() - start;
                            long bytes = ALLOC.getThreadAllocatedBytes(
                                    Thread.currentThread().getId()) - alloc;
                            // The count must equal the fixed figure for every width, so geometry
                            // that grows with footprint fails the run.
                            if (buffer.func_178989_h() != expectedQuads)
                                throw new IllegalStateException("Observer geometry grew with footprint " +
                                        kind + " width=" + width + " vertices=" + buffer.func_178989_h());
                            tessellator.func_78381_a();
                            // The second glFinish makes framed include GPU completion of the draw.
                            GL11.glFinish();
                            long framed = System.nanoTime() - frameStart;
                            if (run >= 128) {
                                int sample = run - 128;
                                CPU[sample] = elapsed;
                                BYTES[sample] = bytes;
                                FRAME[sample] = framed;
                            }
                        }
                        // Sorted in place; with 61 samples index 30 is the median and index 57
                        // sits at the 95th percentile of the emit times.
                        Arrays.sort(CPU);
                        Arrays.sort(FRAME);
                        Arrays.sort(BYTES);
                        csv.println(kind + "," + width + "," + structure + "," + inverted + "," +
                                (expectedQuads / 4) + "," + CPU[30] + "," + CPU[57] + "," +
                                FRAME[30] + "," + BYTES[30]);
                        csv.flush();
                        BufferedImage image = ScreenShotHelper.func_186719_a(512, 512, framebuffer);
                        int lit = 0;
                        for (int y = 0; y < 512; y++) {
                            for (int x = 0; x < 512; x++) {
                                int color = image.getRGB(x, y);
                                // A pixel counts as lit when its brightest channel exceeds 48; the
                                // clear colour of 0.06, 0.08, 0.1 is at most about 26 out of 255,
                                // so background never counts.
                                if (Math.max(color >> 16 & 255, Math.max(color >> 8 & 255, color & 255)) > 48)
                                    lit++;
                            }
                        }
                        // At least 1000 of the 262144 pixels must be lit.
                        if (lit < 1000)
                            throw new IllegalStateException("Observer benchmark lost atlas/visible geometry " +
                                    kind + " width=" + width + " bright=" + lit);
                        ImageIO.write(image, "png", new File(dir, "observer-" + kind + "-" +
                                width + "-" + inverted + ".png"));
                    }
                }
            }
        } finally {
            mc.field_71441_e.func_175698_g(POS);
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            framebuffer.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
        System.out.println("[evmevel] observer-performance PASS base/double/max upright/inverted actual FastTESR constant146/115quads same-screen-footprint CPU/allocation/GPU-completion software renderer");
        return true;
    }

    /**
     * Shared by all cases; each case writes all 61 slots before sorting, so values from earlier
     * cases do not leak in.
     */
    private static final long[] CPU = new long[61], FRAME = new long[61], BYTES = new long[61];
}
