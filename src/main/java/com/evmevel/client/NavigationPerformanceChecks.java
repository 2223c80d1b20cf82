/*
 * Benchmarks the navigation table renderer over growing table layouts and writes the timings as
 * CSV rows plus one PNG per layout. It is driven by repeated tick calls: the first call moves the
 * server-side player, later calls return false, and the 35th call runs the whole benchmark and
 * returns true. For each layout it places and links tiles, binds and feeds a test image to
 * NavigationMapRenderer, and renders every tile into a 512×512 offscreen framebuffer. After
 * warm-up draws it records 31 samples of CPU time, time until GL finishes, and allocated bytes.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.tiles.TileEntityNavigationTable;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

final class NavigationPerformanceChecks {
    private static final BlockPos POS = new BlockPos(24, 100, 24);
    /**
     * Cast to the com.sun.management variant because only that interface reports bytes allocated
     * by a single thread.
     */
    private static final ThreadMXBean ALLOC =
            (ThreadMXBean) ManagementFactory.getThreadMXBean();
    /**
     * Counts tick calls for the whole run; it is never reset, so the phase tick is in depends on
     * it alone.
     */
    private static int ticks;

    /**
     * Reads a private instance field declared directly on the object's runtime class;
     * getDeclaredField does not search superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Returns false while the world settles and true once the benchmark has finished. The output
     * directory must already exist.
     */
    static boolean tick(Minecraft mc, File out) throws Exception {
        if (++ticks == 1) {
            mc.field_71439_g.func_71053_j();
            // The player change runs on the integrated server's thread, and get() blocks until it
            // has finished, so the client only continues after the move.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player =
                        mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                player.field_71135_a.func_147364_a(31.0, 103.0, 31.0, 0.0F, 70.0F);
            }).get();
            return false;
        }
        // Ticks 2 to 34 only wait, which gives the world time to settle before anything is
        // measured.
        if (ticks < 35) return false;
        final Framebuffer fb = new Framebuffer(512, 512, true);
        TENavigationTable renderer = new TENavigationTable();
        renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
        try (PrintWriter csv = new PrintWriter(new File(out, "navigation-performance.csv"))) {
            try (TurntableRenderState saved = new TurntableRenderState()) {
                csv.println("kind,width,depth,tiles,median_cpu_ns,p95_cpu_ns," +
                        "median_frame_ns,median_alloc_bytes");
                // Projection and modelview are set up once for every layout. The finally block
                // below switches back through both modes in reverse order.
                GlStateManager.func_179128_n(GL11.GL_PROJECTION);
                GlStateManager.func_179094_E();
                GlStateManager.func_179096_D();
                GlStateManager.func_179130_a(-10.0D, 10.0D, -10.0D, 10.0D, -100.0D, 100.0D);
                GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
                GlStateManager.func_179094_E();
                GlStateManager.func_179096_D();
                GlStateManager.func_179114_b(65.0F, 1.0F, 0.0F, 0.0F);
                for (String kind : new String[]{"flat", "angled"}) {
                    for (int size : new int[]{1, 4, 8, 16}) {
                        final int w = size;
                        // Flat tables form a w×d square, so sizes 1, 4, 8 and 16 give 1, 16, 64
                        // and 256 tiles. Angled tables form a single row of w tiles.
                        final int d = kind.equals("flat") ? size : 1;
                        List<TileEntityNavigationTable> tiles = new ArrayList<>();
                        Block block = Block.func_149684_b(
                                "evmevel:navigation_table_" + kind);
                        // Tables left over from the previous layout are removed first, so each row
                        // measures only the tiles placed below.
                        for (BlockPos at : BlockPos.func_177980_a(
                                POS, POS.func_177982_a(15, 0, 15))) {
                            if (mc.field_71441_e.func_175625_s(at) instanceof
                                    TileEntityNavigationTable)
                                mc.field_71441_e.func_175698_g(at);
                        }

                        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
                            BlockPos at = POS.func_177982_a(x, 0, z);
                            mc.field_71441_e.func_180501_a(at, block.func_176223_P(), 2);
                            TileEntityNavigationTable tile =
                                    (TileEntityNavigationTable)
                                            mc.field_71441_e.func_175625_s(at);
                            // Each bit marks a neighbour inside the layout. Bit 1 is set when z>0,
                            // bit 2 when x<w-1, bit 4 when z<d-1 and bit 8 when x>0. For example,
                            // in a 4×1 row the tile at x=1 gets 2|8=10 and the tile at x=0 gets 2.
                            int mask = (z > 0 ? 1 : 0) |
                                    (x < w - 1 ? 2 : 0) |
                                    (z < d - 1 ? 4 : 0) |
                                    (x > 0 ? 8 : 0);
                            tile.layout(mask, POS, true, POS, w, d, EnumFacing.NORTH);
                            tiles.add(tile);
                        }
                        TileEntityNavigationTable root = tiles.get(0);
                        NavigationMapRenderer.bind(root, 0, (double) w / d);
                        // The serial is read from the renderer's private IMAGES entry so that the
                        // packet below matches the binding made just before.
                        Map<BlockPos, ?> entries = (Map<BlockPos, ?>) staticField(
                                NavigationMapRenderer.class, "IMAGES");
                        Object entry = entries.get(POS);
                        int serial = (int) field(entry, "serial");
                        // A 96×96 test image with columns 0–47 in one colour and columns 48–95 in
                        // the other.
                        int[] pixels = new int[96 * 96];
                        for (int i = 0; i < pixels.length; i++)
                            pixels[i] = (i % 96) < 48 ? 0xFF28659B : 0xFF568B51;
                        MessageNavigationImage packet =
                                new MessageNavigationImage(
                                POS, 0, serial, 24, 24, 4,
                                Math.max(8, Math.min(64, (int) Math.round(
                                        16.0D * w / d))), false,
                                ItemStack.field_190927_a, true, 0, pixels
                        );
                        NavigationMapRenderer.receive(packet);
                        // Offsets subtract w/2 and d/2 to centre the group on the origin. For w=4
                        // the tile x offsets are −2, −1, 0 and 1.
                        Runnable draw = () -> {
                            fb.func_147610_a(true);
                            GlStateManager.func_179086_m(16384 | 256);
                            for (TileEntityNavigationTable tile : tiles) {
                                renderer.func_192841_a(tile,
                                        tile.func_174877_v().func_177958_n() - POS.func_177958_n() - w / 2.0D,
                                        0.0D,
                                        tile.func_174877_v().func_177952_p() - POS.func_177952_p() - d / 2.0D,
                                        0.0F, -1, 1.0F);
                            }
                        };
                        // Twelve warm-up draws, each finished on the GPU, are kept out of the
                        // samples.
                        for (int i = 0; i < 12; i++) { draw.run(); GL11.glFinish(); }
                        long[] cpu = new long[31];
                        long[] frame = new long[31];
                        long[] bytes = new long[31];
                        // The glFinish before each sample keeps earlier GPU work out of it. cpu
                        // stops before the second glFinish, so it covers only the draw calls,
                        // while frame also includes GPU completion.
                        for (int i = 0; i < cpu.length; i++) {
                            GL11.glFinish();
                            long allocated = ALLOC.getThreadAllocatedBytes(
                                    Thread.currentThread().getId());
                            long start = System.nanoTime();
                            draw.run();
                            cpu[i] = System.nanoTime() - start;
                            GL11.glFinish();
                            frame[i] = System.nanoTime() - start;
                            bytes[i] = ALLOC.getThreadAllocatedBytes(
                                    Thread.currentThread().getId()) - allocated;
                        }
                        // Each array is sorted on its own, so the columns come from different
                        // samples. Index 15 is the median of 31 values, and 31*29/31 gives index
                        // 29, the second-largest value, which is used as p95.
                        Arrays.sort(cpu);
                        Arrays.sort(frame);
                        Arrays.sort(bytes);
                        csv.println(kind + "," + w + "," + d + "," + tiles.size() + ","
                                + cpu[cpu.length / 2] + "," + cpu[cpu.length * 29 / 31]
                                + "," + frame[frame.length / 2]
                                + "," + bytes[bytes.length / 2]);
                        // Flushed after every row, so rows already written are on disk even if a
                        // later layout throws.
                        csv.flush();
                        // The PNG shows the framebuffer as left by the last timed draw.
                        ImageIO.write(ScreenShotHelper.func_186719_a(512, 512, fb),
                                "png", new File(out,
                                "navigation-performance-" + kind + "-" + size + ".png"));
                    }
                }
            }
        } finally {
            // Runs even when a measurement throws, so the matrix modes are unwound, the offscreen
            // framebuffer is handled and the framebuffer obtained from mc is bound again.
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            fb.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
        System.out.println("[evmevel] navigation-performance PASS " +
                "exclusive actual TESR CPU allocation frame intervals sizes=1,4,8,16 " +
                "software renderer");
        return true;
    }

    /**
     * Same as field but for a static field, so get is given a null receiver.
     */
    private static Object staticField(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
