/*
 * Sets up grids of 16 and 64 blocks and times every tile renderer pass over them. Each case is
 * timed twice, once with RenderIdentifierCache.reference set to true and once set to false. The
 * two resulting images must match pixel for pixel. identifierChecks first confirms that both
 * lookup modes return equal ResourceLocations and times them. measure then handles one block and
 * display case at a time: it places the fixture, renders it, compares the frames and clears the
 * blocks. Both writers reset the shared static RenderIdentifierCache.reference flag to false when
 * they finish or fail.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityLandingGear;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

// Measures TESR families with reference and cached identifiers and verifies
// that cached identifiers leave the rendered pixels unchanged.
final class GeneralRenderBenchmark {
    /**
     * Corner of the fixture grid. The renderer is given each block's offset from this corner, so
     * every case draws into the same screen region.
     */
    private static final BlockPos ORIGIN = new BlockPos(-8, 80, -8);
    /**
     * Holds each lookup result so the loop's work is kept. Declaring it volatile makes every
     * assignment a real write.
     */
    private static volatile Object consumed;

    private GeneralRenderBenchmark() {}

    static void run(Minecraft mc, File output) throws Exception {
        // The benchmark runs only when the system property evmevel.renderBenchmark is set to
        // "true". Otherwise it does nothing.
        if (!Boolean.getBoolean("evmevel.renderBenchmark")) {
            return;
        }
        // Both CSV writers live in the output directory and are closed by try-with-resources. Each
        // row is flushed as soon as it is printed.
        try (PrintWriter csv = new PrintWriter(new File(output, "general-render-benchmark.csv"));
             PrintWriter ids = new PrintWriter(new File(output, "render-identifier-benchmark.csv"))) {
            csv.println("case,count,identifiers,submit_p50_ms,submit_p95_ms,complete_p50_ms,allocated_bytes_p50,pixels_equal");
            ids.println("identifiers,iterations,elapsed_ms,allocated_bytes,values_equal");
            // Runs before any block is placed, so a mismatch between identifier modes stops the
            // run before any frame is rendered.
            identifierChecks(ids);
            for (int count : new int[]{16, 64}) {
                // The size index is passed as the display value, so measure writes it into the
                // tile's GearSize tag and labels the row "landing_gear_size" plus that index.
                for (int i = 0; i < BlockTelescopicLandingGear.SIZES.length; i++) {
                    measure(mc, csv, output, "landing_gear", i, count);
                }
                // Display values 2 and 3 give the "redstone" and "status" labels in measure. Each
                // of these five blocks therefore gets one row-configured case and one
                // surface-texture case.
                for (String block : new String[]{"programmable_diagonal_screen", "programmable_half_input",
                        "programmable_input", "programmable_half_console", "programmable_console"}) {
                    for (int display = 2; display <= 3; display++) {
                        measure(mc, csv, output, block, display, count);
                    }
                }
                // Display values 0 and 1 give the "static" and "off" labels. Only these two half
                // blocks are measured in those modes.
                for (String block : new String[]{"programmable_half_input", "programmable_half_console"}) {
                    for (int display = 0; display <= 1; display++) {
                        measure(mc, csv, output, block, display, count);
                    }
                }
            }
        } finally {
            // Runs even when a require or an I/O call throws, so later rendering is left in cached
            // mode.
            RenderIdentifierCache.reference = false;
        }
        // Reached only if every require in both phases passed and both writers closed without
        // error.
        System.out.println("[evmevel][reprolab] general-render-benchmark PASS paired-identifiers pixel-equality landing-gear redstone-status input-static-off");
    }

    private static void identifierChecks(PrintWriter out) {
        String[] buttons = {"engineering_input", "navigation_input", "tactical_input"};
        // Reference and cached lookups must return equal identifiers.
        for (String button : buttons) {
            for (boolean core : new boolean[]{false, true}) {
                RenderIdentifierCache.reference = true;
                ResourceLocation reference = RenderIdentifierCache.input(button, core);
                RenderIdentifierCache.reference = false;
                require(reference.equals(RenderIdentifierCache.input(button, core)), "input identifier equality");
            }
        }
        // Sizes 0 to 3 cover every value of i & 3 that identifiers asks for during the timed loop.
        for (int size = 0; size < 4; size++) {
            for (boolean wheel : new boolean[]{false, true}) {
                RenderIdentifierCache.reference = true;
                ResourceLocation reference = RenderIdentifierCache.gear(size, wheel);
                RenderIdentifierCache.reference = false;
                require(reference.equals(RenderIdentifierCache.gear(size, wheel)), "gear model identifier equality");
            }
        }
        RenderIdentifierCache.reference = true;
        ResourceLocation whiteReference = RenderIdentifierCache.white();
        RenderIdentifierCache.reference = false;
        require(whiteReference.equals(RenderIdentifierCache.white()), "screen white identifier equality");

        // The reference mode is timed first, then the cached mode. Each mode gets 1000 untimed
        // warm-up calls and then 20000 timed calls, and each call performs three lookups.
        for (boolean reference : new boolean[]{true, false}) {
            RenderIdentifierCache.reference = reference;
            // Warm up before measuring.
            for (int i = 0; i < 1000; i++) {
                identifiers(i, buttons);
            }
            // The allocation figure is the difference in this thread's allocated-byte counter, so
            // it covers only the 20000 timed calls.
            long before = BenchmarkAllocations.currentThreadBytes();
            long start = System.nanoTime();
            for (int i = 0; i < 20000; i++) {
                identifiers(i, buttons);
            }
            out.printf(Locale.ROOT, "%s,20000,%.6f,%d,true%n", reference ? "reference" : "cached",
                    (System.nanoTime() - start) / 1_000_000D, BenchmarkAllocations.currentThreadBytes() - before);
            out.flush();
        }
        RenderIdentifierCache.reference = false;
    }

    /**
     * Spreads calls over every input and gear key. For example, i = 5 asks for
     * input("tactical_input", false), gear(1, false) and white().
     */
    private static void identifiers(int i, String[] buttons) {
        consumed = RenderIdentifierCache.input(buttons[i % buttons.length], (i & 1) == 0);
        consumed = RenderIdentifierCache.gear(i & 3, (i & 1) == 0);
        consumed = RenderIdentifierCache.white();
    }

    /**
     * Places count copies of one block in a grid and configures each copy for the display case.
     * The same fixture is then rendered in reference mode and in cached mode, with 15 timed frames
     * per mode. The finally block always removes every placed position, even one whose setup
     * failed partway.
     */
    private static void measure(
            Minecraft mc, PrintWriter csv, File output, String name, int display, int count) throws Exception {
        List<TileEntity> entities = new ArrayList<>();
        List<BlockPos> positions = new ArrayList<>();
        Block registered = null;
        if (name.equals("landing_gear")) {
            // The landing gear is found by scanning registered blocks for the first
            // BlockTelescopicLandingGear. All other cases are looked up by "evmevel:" plus the
            // name.
            for (Block block : Block.field_149771_c) {
                if (block instanceof BlockTelescopicLandingGear) {
                    registered = block;
                    break;
                }
            }
        } else {
            registered = Block.func_149684_b("evmevel:" + name);
        }
        require(registered != null, "benchmark block " + name);
        // Landing gear labels carry the size, for example "landing_gear_size2". Screen labels pick
        // a display name by index, so display 3 on programmable_console gives
        // "programmable_console_status".
        String label = name + "_" + (name.equals("landing_gear") ? "size" + display
                : new String[]{"static", "off", "redstone", "status"}[display]);
        try {
            // For 16 blocks the grid is 4 wide, and for 64 it is 8 wide, with a gap of one block
            // between copies. For example, i = 5 with side 4 lands at offset (2, 2, 0).
            int side = count == 16 ? 4 : 8;
            for (int i = 0; i < count; i++) {
                BlockPos pos = ORIGIN.func_177982_a((i % side) * 2, (i / side) * 2, 0);
                // Each position must already be loaded and empty. This keeps the fixture from
                // overwriting the world and makes removal in the finally block restore it.
                require(mc.field_71441_e.func_175667_e(pos) && mc.field_71441_e.func_175623_d(pos),
                        "loaded empty general render fixture " + pos);
                positions.add(pos);
                mc.field_71441_e.func_180501_a(pos, registered.func_176223_P(), 2);
                TileEntity entity = mc.field_71441_e.func_175625_s(pos);
                require(entity != null, "fixture tile " + label);
                // The GearSize value is written into the tile's saved tag, and the tile then
                // reloads the whole tag, so the rest of its state is kept.
                if (entity instanceof TileEntityLandingGear) {
                    NBTTagCompound tag = entity.func_189515_b(new NBTTagCompound());
                    tag.func_74768_a("GearSize", display);
                    entity.func_145839_a(tag);
                } else {
                    // Every block that is not a landing gear is expected to have this tile type.
                    // Any other type makes the cast throw ClassCastException.
                    TileEntityAnimatedScreenSelector panel = (TileEntityAnimatedScreenSelector) entity;
                    // Display 1 ("off") selects mode 0. Displays 0, 2 and 3 select mode 1.
                    panel.setDisplayMode(display == 1 ? 0 : 1);
                    for (int slot = 0; slot < 2; slot++) {
                        // Only slots that the block supports are configured, so the half blocks
                        // and full blocks can differ in how many screens they set up.
                        if (RedstoneScreenInteractions.supportsSlot(registered, slot)) {
                            if (display == 2) {
                                RedstoneScreenContents screen = panel.redstoneScreen(slot);
                                int max = screen.maxRows();
                                List<String> labels = new ArrayList<>();
                                List<ChannelList> channels = new ArrayList<>();
                                // Fills every row the screen allows, labelled "Control 1" up to
                                // "Control max", with no channels bound. This gives the redstone
                                // case its densest text layout.
                                for (int row = 0; row < max; row++) {
                                    labels.add("Control " + (row + 1));
                                    channels.add(ChannelList.EMPTY);
                                }
                                require(screen.configureRows(labels, channels, panel.getHousingTexture()), "row fixture");
                            } else if (display == 3) {
                                panel.setSurfaceTexture(
                                        slot, TileEntityAnimatedScreenSelector.VEHICLE_SURFACE);
                            }
                        }
                    }
                }
                entities.add(entity);
            }
            BufferedImage firstImage = null;
            for (boolean reference : new boolean[]{true, false}) {
                RenderIdentifierCache.reference = reference;
                // Holds 15 timed samples per mode. The arrays are created afresh for each mode, so
                // the reference numbers never mix with the cached ones.
                double[] submit = new double[15];
                double[] complete = new double[15];
                long[] allocated = new long[15];
                // Samples -7 to -1 render and check for GL errors but are not recorded. That gives
                // 7 warm-up frames before the 15 measured ones.
                for (int sample = -7; sample < 15; sample++) {
                    // The same clear and GL state are set before every frame, so both modes start
                    // each frame from identical conditions.
                    GlStateManager.func_179082_a(0, 0, 0, 1);
                    GlStateManager.func_179086_m(16640);
                    GlStateManager.func_179140_f();
                    GlStateManager.func_179089_o();
                    GlStateManager.func_179098_w();
                    GlStateManager.func_179131_c(1, 1, 1, 1);
                    // Waits for earlier GPU work to finish so that none of it falls inside the
                    // timed window.
                    GL11.glFinish();
                    long before = BenchmarkAllocations.currentThreadBytes();
                    long start = System.nanoTime();
                    for (TileEntity entity : entities) {
                        BlockPos pos = entity.func_174877_v();
                        TileEntitySpecialRenderer<TileEntity> renderer =
                                TileEntityRendererDispatcher.field_147556_a.func_147547_b(entity);
                        require(renderer != null, "actual TESR " + label);
                        // The block's offset from ORIGIN is passed as the render position, so the
                        // fixture lands in the same place on screen for every case and both modes.
                        renderer.func_192841_a(entity, pos.func_177958_n() - ORIGIN.func_177958_n(),
                                pos.func_177956_o() - ORIGIN.func_177956_o(), 0, 0.5F, -1, 1);
                    }
                    // The submit time stops once all render calls return. The complete time
                    // continues through the glFinish below, so it also includes GPU execution.
                    long submitted = System.nanoTime();
                    long bytes = BenchmarkAllocations.currentThreadBytes() - before;
                    GL11.glFinish();
                    if (sample >= 0) {
                        submit[sample] = (submitted - start) / 1_000_000D;
                        complete[sample] = (System.nanoTime() - start) / 1_000_000D;
                        allocated[sample] = bytes;
                    }
                    // Checked after every frame, warm-ups included. Any nonzero GL error fails the
                    // case along with its label.
                    int error = GL11.glGetError();
                    require(error == 0, "GL error " + error + " general " + label);
                }
                // Captures the frame left by the final sample. The reference capture is kept so
                // the cached pass can be compared against it.
                BufferedImage image = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                if (reference) {
                    firstImage = image;
                } else {
                    require(equal(firstImage, image), "cached identifiers preserve rendered pixels " + label);
                    if (count == 64) {
                        // Only the 64-block cached frame is saved, after it has already matched
                        // the reference frame.
                        ImageIO.write(image, "png", new File(output, "benchmark-general-" + label + ".png"));
                    }
                }
                // Each array is sorted on its own, so index 7 is the median of the 15 values and
                // index 14 is the largest. The largest value is written in the submit_p95_ms
                // column.
                Arrays.sort(submit);
                Arrays.sort(complete);
                Arrays.sort(allocated);
                csv.printf(Locale.ROOT, "%s,%d,%s,%.6f,%.6f,%.6f,%d,true%n",
                        label, count, reference ? "reference" : "cached",
                        submit[7], submit[14], complete[7], allocated[7]);
                csv.flush();
            }
        } finally {
            RenderIdentifierCache.reference = false;
            for (BlockPos pos : positions) {
                mc.field_71441_e.func_175698_g(pos);
            }
        }
    }

    /**
     * Returns false on the first size or ARGB mismatch. Images match only if every pixel is
     * identical.
     */
    private static boolean equal(BufferedImage first, BufferedImage second) {
        if (first.getWidth() != second.getWidth() || first.getHeight() != second.getHeight()) {
            return false;
        }
        for (int y = 0; y < first.getHeight(); y++) {
            for (int x = 0; x < first.getWidth(); x++) {
                if (first.getRGB(x, y) != second.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every failed check throws IllegalStateException with its message. This aborts the benchmark,
     * and the finally blocks undo the setup.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
