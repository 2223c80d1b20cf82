/*
 * Checks that the batched fluid renderer for waterlogged blocks draws the same pixels as the
 * per-surface Reference renderer, then times both. For each listed block, run places it in the
 * client world, steps through its shape configurations and five fill combinations of its two fluid
 * parts, and checks the surface-mesh cache before comparing 128x128 offscreen captures. State is
 * shared through one fixed world position, one offscreen framebuffer and matrix and attribute
 * stacks pushed at the start; the finally block undoes all of them in reverse. Medians of nine
 * timing runs per block go to a CSV in the output directory.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.OpeningFluids;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.biome.BiomeColorHelper;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.lwjgl.opengl.GL11;

final class WaterloggedRenderChecks {
    /**
     * Registry paths under the "evmevel:" namespace; their order is the order of the CSV rows.
     */
    private static final String[] IDS = new String[]{
        "programmable_slab", "programmable_stairs", "programmable_wall", "programmable_porthole_wall",
        "programmable_glass", "programmable_diagonal_wall", "programmable_diagonal_porthole",
        "programmable_diagonal_glass", "programmable_door", "programmable_trapdoor",
        "programmable_diagonal_trapdoor"};

    /**
     * Stops at the first failed check with an IllegalStateException. The finally block still
     * clears the test blocks and restores GL state, but the CSV is only written when every case
     * passed.
     */
    static void run(Minecraft minecraft, File out) throws Exception {
        // Both this position and the block above it are cleared after each configuration and again
        // in the finally block.
        BlockPos pos = new BlockPos(358, 48, 146);
        int cases = 0;
        // The 128x128 size must match the capture size used in pixels.
        Framebuffer bench = new Framebuffer(128, 128, true);
        // Each push here has a matching pop in the finally block, in reverse order.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-0.9D, 0.9D, -0.9D, 0.9D, -10.0D, 10.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        List<String> rows = new ArrayList<String>();
        // Seven columns, in the same order as the values appended for each block.
        rows.add("block,reference_us,batched_us,reference_bytes,batched_bytes,reference_cpu_us,batched_cpu_us");
        try {
            bench.func_147610_a(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179106_n();
            // One fixed view transform is used for every case, so two captures can differ only
            // through the renderer.
            GlStateManager.func_179114_b(25.0F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179114_b(145.0F, 0.0F, 1.0F, 0.0F);
            GlStateManager.func_179137_b(-0.5D, -0.5D, -0.5D);
            for (String id : IDS) {
                Block block = Block.func_149684_b("evmevel:" + id);
                boolean diagonal = block instanceof BlockProgrammableWall && ((BlockProgrammableWall) block).isDiagonalShape();
                boolean opening = OpeningFluids.supports(block.func_176223_P());
                // Diagonal shapes get six configurations: configuration % 2 selects the inversion
                // and configuration / 2 selects geometry 0 to 2. Opening blocks get closed (0) and
                // open (1). The diagonal count wins if a block is both.
                int states = diagonal ? 6 : opening ? 2 : 1;
                for (int configuration = 0; configuration < states; configuration++) {
                    IBlockState state = block.func_176223_P();
                    if (diagonal) state = state.func_177226_a(BlockProgrammableWall.INVERTED, configuration % 2 == 1);
                    if (opening) {
                        // Configurable doors use the door's OPEN property and other opening blocks
                        // use the trapdoor property. Only configuration 1 is open.
                        state = block instanceof BlockConfigurableSpaceDoor
                            ? state.func_177226_a(BlockVandorDoor.OPEN, configuration == 1)
                            : state.func_177226_a(BlockTrapDoor.field_176283_b, configuration == 1);
                    }
                    minecraft.field_71441_e.func_180501_a(pos, state, 2);
                    if (block instanceof BlockConfigurableSpaceDoor) {
                        // A door also needs its upper half placed above the lower half.
                        minecraft.field_71441_e.func_180501_a(pos.func_177984_a(), state.func_177226_a(BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
                    }
                    TileEntity tile = minecraft.field_71441_e.func_175625_s(pos);
                    if (diagonal) {
                        // This cast assumes that every diagonal block carries this tile entity
                        // type; any other type throws ClassCastException.
                        TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
                        screen.setDiagonalGeometry(configuration / 2, 0);
                    }
                    ContainedFluids fluids = WaterloggedParts.data(tile);
                    // The five fills set (part 0, part 1) to: 0 = (none, none), 1 = (water, none),
                    // 2 = (none, water), 3 = (water, water), 4 = (water, lava).
                    for (int fill = 0; fill < 5; fill++) {
                        fluids.set(0, fill != 0 && fill != 2 ? new FluidStack(FluidRegistry.WATER, 1000) : null);
                        fluids.set(1, fill < 2 ? null : new FluidStack(fill == 4 ? FluidRegistry.LAVA : FluidRegistry.WATER, 1000));
                        WaterloggedSurfaceMesh.Entry first = WaterloggedSurfaceMesh.entry(tile);
                        // The second lookup must return the identical entry object, which proves
                        // that an unchanged tile reuses its cached mesh.
                        require(first == WaterloggedSurfaceMesh.entry(tile), "warm mesh cache reuse " + id);
                        for (int part = 0; part < 2; part++) {
                            FluidStack current = WaterloggedParts.fluid(minecraft.field_71441_e, pos, part), cached = first.fluids[part];
                            // After the fluids change, the cached fluids of each part must match
                            // what the world now reports, so a stale entry from the previous fill
                            // fails here.
                            require(current == null ? cached == null : cached != null && current.isFluidEqual(cached), "cache fluid invalidation " + id);
                        }
                        // Each capture clears the framebuffer first, so the reference and batched
                        // images are independent.
                        int[] before = pixels(bench, tile, false), after = pixels(bench, tile, true);
                        require(Arrays.equals(before, after), "fluid rendering pixels changed: " + id + " shape=" + configuration + " fill=" + fill);
                        // A nonempty mesh must change the image compared with a background-only
                        // capture, so two renderers that both draw nothing cannot pass.
                        if (!first.mesh.isEmpty()) require(!Arrays.equals(after, pixels(bench, null, true)), "nonempty fluid rendering " + id);
                        cases++;
                    }
                    // Timing only runs for the first configuration and after the fill loop, so it
                    // measures the last fill, water over lava.
                    if (configuration == 0) {
                        // warm up both renderers before timing
                        for (int i = 0; i < 1000; i++) { Reference.render(tile, 0.0D, 0.0D, 0.0D); WaterloggedRenderer.render(tile, 0.0D, 0.0D, 0.0D); }
                        // Nine runs per renderer, so median takes index 4, the true middle value.
                        double[][] reference = new double[9][], batch = new double[9][];
                        // alternate which renderer runs first to even out ordering effects
                        for (int i = 0; i < 9; i++) if (i % 2 == 0) { reference[i] = measure(tile, false); batch[i] = measure(tile, true); }
                        else { batch[i] = measure(tile, true); reference[i] = measure(tile, false); }
                        rows.add(id + ',' + median(reference, 0) + ',' + median(batch, 0) + ',' + median(reference, 1) + ',' + median(batch, 1) + ',' + median(reference, 2) + ',' + median(batch, 2));
                    }
                    // The space above is cleared even when nothing was placed there, so every
                    // configuration starts from empty positions.
                    minecraft.field_71441_e.func_175698_g(pos.func_177984_a());
                    minecraft.field_71441_e.func_175698_g(pos);
                }
            }
            Files.write(new File(out, "waterlogged-render-performance.csv").toPath(), rows, StandardCharsets.UTF_8);
        } finally {
            // Repeats the cleanup so an exception thrown mid-loop leaves no test blocks behind.
            minecraft.field_71441_e.func_175698_g(pos.func_177984_a());
            minecraft.field_71441_e.func_175698_g(pos);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            bench.func_147608_a();
            // Rebinds the game's own framebuffer after the offscreen one is deleted.
            minecraft.func_147110_a().func_147610_a(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        }
        System.out.println("[evmevel][reprolab] waterlogged-render-performance PASS pixel-identical cases=" + cases + " all eleven families five fills all diagonal geometries/inversions; timing/allocation CSV written");
    }

    /**
     * Immediate renderer used as the pixel baseline. It rebuilds vertex data for every surface on
     * every call and issues one draw per fluid part.
     */
    static final class Reference {
        /**
         * Looks up the atlas sprite by the name of the fluid's still texture.
         */
        static TextureAtlasSprite sprite(FluidStack fluid) {
            return Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(fluid.getFluid().getStill(fluid).toString());
        }

        static void render(TileEntity tile, double x, double y, double z) {
            ContainedFluids fluids = WaterloggedParts.data(tile);
            // Returns before any GL change when the tile has no fluid data or the position is not
            // wet.
            if (fluids == null || !WaterloggedParts.wet(tile.func_145831_w(), tile.func_174877_v())) return;
            List<WaterloggedSurfaceMesh.Surface> surfaces = WaterloggedSurfaceMesh.get(tile);
            // The brightness and depth-write values are saved so that the finally block can
            // restore them exactly.
            float brightnessX = OpenGlHelper.lastBrightnessX, brightnessY = OpenGlHelper.lastBrightnessY;
            boolean depthWriteWas = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            GlStateManager.func_179094_E();
            GlStateManager.func_179137_b(x, y, z);
            try {
                Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
                GlStateManager.func_179132_a(false);
                GlStateManager.func_179147_l();
                GlStateManager.func_179120_a(770, 771, 1, 0);
                GlStateManager.func_179140_f();
                GlStateManager.func_179089_o();
                GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
                // Each part is drawn separately with its own sprite, colour and light.
                for (int part = 0; part < 2; part++) {
                    FluidStack stack = WaterloggedParts.fluid(tile.func_145831_w(), tile.func_174877_v(), part);
                    if (stack == null) continue;
                    Fluid fluid = stack.getFluid();
                    TextureAtlasSprite sprite = Reference.sprite(stack);
                    // Water takes the biome colour with alpha forced opaque; for example, 0x3F76E4
                    // becomes 0xFF3F76E4. Other fluids use their own colour.
                    int color = fluid == FluidRegistry.WATER ? 0xff000000 | BiomeColorHelper.func_180288_c(tile.func_145831_w(), tile.func_174877_v()) : fluid.getColor(stack);
                    Tessellator tessellator = Tessellator.func_178181_a();
                    BufferBuilder buffer = tessellator.func_178180_c();
                    buffer.func_181668_a(GL11.GL_QUADS, BlockSurfaceFormat.get());
                    for (WaterloggedSurfaceMesh.Surface surface : surfaces) {
                        // The side field of a surface selects the part it belongs to.
                        if (surface.side != part) continue;
                        Vec3d normal = surface.normal;
                        // Directional shade is x²·0.6 + y²·(0.5 when facing down, else 1) +
                        // z²·0.8. An upward normal gives 1.0, an east normal gives 0.6, and a
                        // diagonal (0.707, 0, 0.707) gives 0.5·0.6 + 0.5·0.8 = 0.7.
                        float shade = (float) (normal.field_72450_a * normal.field_72450_a * 0.6D + normal.field_72448_b * normal.field_72448_b * (normal.field_72448_b < 0.0D ? 0.5D : 1.0D) + normal.field_72449_c * normal.field_72449_c * 0.8D);
                        // Surfaces with no boundary or an upward boundary take light at the block
                        // itself; others take it from the neighbour across their boundary face.
                        BlockPos samplePos = surface.boundary == null || surface.boundary == EnumFacing.UP ? tile.func_174877_v() : tile.func_174877_v().func_177972_a(surface.boundary);
                        // Fluids without a block use world light mixed with their luminosity;
                        // others use the packed light of their block's default state.
                        int light = fluid.getBlock() == null ? tile.func_145831_w().func_175626_b(samplePos, fluid.getLuminosity(stack)) : fluid.getBlock().func_176223_P().func_185889_a(tile.func_145831_w(), samplePos);
                        // Polygons with more than four vertices are fanned into quads that repeat
                        // the last vertex. A pentagon gives (0,1,2,2), (0,2,3,3) and (0,3,4,4).
                        if (surface.vertices.length == 4) {
                            for (Vec3d v : surface.vertices) Reference.vertex(buffer, sprite, surface.axis, v, color, shade, light, normal);
                        } else for (int i = 1; i + 1 < surface.vertices.length; i++) for (Vec3d v : new Vec3d[]{surface.vertices[0], surface.vertices[i], surface.vertices[i + 1], surface.vertices[i + 1]}) Reference.vertex(buffer, sprite, surface.axis, v, color, shade, light, normal);
                        // Upward-boundary surfaces are drawn a second time with reversed winding
                        // and a negated normal, which gives them a face pointing the opposite way.
                        if (surface.boundary == EnumFacing.UP) {
                            Vec3d reverse = normal.func_186678_a(-1.0D);
                            if (surface.vertices.length == 4) for (int i = 3; i >= 0; i--) Reference.vertex(buffer, sprite, surface.axis, surface.vertices[i], color, shade, light, reverse);
                            else for (int i = 1; i + 1 < surface.vertices.length; i++) for (Vec3d v : new Vec3d[]{surface.vertices[0], surface.vertices[i + 1], surface.vertices[i], surface.vertices[i]}) Reference.vertex(buffer, sprite, surface.axis, v, color, shade, light, reverse);
                        }
                    }
                    // One draw call per part, issued after all of that part's surfaces are
                    // buffered.
                    tessellator.func_78381_a();
                }
            } finally {
                // Restores the saved depth mask and brightness and pops the matrix even if
                // buffering threw.
                GlStateManager.func_179132_a(depthWriteWas);
                GlStateManager.func_179089_o();
                GlStateManager.func_179145_e();
                GlStateManager.func_179084_k();
                GlStateManager.func_179117_G();
                GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
                OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, brightnessX, brightnessY);
                GlStateManager.func_179121_F();
            }
        }

        /**
         * Projects the vertex onto a plane chosen by axis to get texture coordinates. u is z for
         * axis 0 and x otherwise; t is z for axis 1 and 1 − y otherwise. Both are scaled by 16
         * into the sprite's interpolated range, so a vertex on axis 2 at (0.25, 0.75, 0) gets u =
         * 4 and t = 4. Each RGB channel is multiplied by shade, alpha comes from the top byte, and
         * light is split into its high and low 16 bits.
         */
        private static void vertex(BufferBuilder buffer, TextureAtlasSprite sprite, int axis, Vec3d v, int color, float shade, int light, Vec3d normal) {
            double u = axis == 0 ? v.field_72449_c : v.field_72450_a;
            double t = axis == 1 ? v.field_72449_c : 1.0D - v.field_72448_b;
            double scale = 16.0D;
            buffer.func_181662_b(v.field_72450_a, v.field_72448_b, v.field_72449_c).func_181666_a((float)(color >> 16 & 255) * shade / 255.0F, (float)(color >> 8 & 255) * shade / 255.0F, (float)(color & 255) * shade / 255.0F, (float)(color >>> 24) / 255.0F)
                .func_187315_a((double) sprite.func_94214_a(u * scale), (double) sprite.func_94207_b(t * scale))
                .func_187314_a(light >> 16 & 65535, light & 65535).func_181663_c((float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c).func_181675_d();
        }
    }

    /**
     * Clears to a fixed background colour and depth, optionally renders the tile, and returns the
     * 128x128 frame as ARGB ints. A null tile gives a background-only image.
     */
    private static int[] pixels(Framebuffer bench, TileEntity tile, boolean batched) {
        GlStateManager.func_179082_a(0.16F, 0.18F, 0.20F, 1.0F);
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        if (tile != null) {
            if (batched) WaterloggedRenderer.render(tile, 0.0D, 0.0D, 0.0D);
            else Reference.render(tile, 0.0D, 0.0D, 0.0D);
        }
        BufferedImage image = ScreenShotHelper.func_186719_a(128, 128, bench);
        return image.getRGB(0, 0, 128, 128, null, 0, 128);
    }

    /**
     * Returns per-render averages over 1024 renders: wall time in microseconds, allocated bytes
     * (−1 when the JVM cannot report them) and thread CPU time in microseconds. For example,
     * 2,048,000 ns of wall time over 1024 renders gives 2.0.
     */
    private static double[] measure(TileEntity tile, boolean batched) {
        ThreadMXBean mx = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        boolean allocations = mx.isThreadAllocatedMemorySupported();
        // Switches on per-thread allocation counting when it is supported but disabled, so the
        // byte column is not always zero.
        if (allocations && !mx.isThreadAllocatedMemoryEnabled()) mx.setThreadAllocatedMemoryEnabled(true);
        long thread = Thread.currentThread().getId();
        // glFinish before and after the loop makes queued GL work count toward the wall time of
        // this batch only.
        GL11.glFinish();
        long allocation = allocations ? mx.getThreadAllocatedBytes(thread) : 0L;
        long cpuTime = mx.getCurrentThreadCpuTime();
        long time = System.nanoTime();
        for (int i = 0; i < 1024; i++) if (batched) WaterloggedRenderer.render(tile, 0.0D, 0.0D, 0.0D);
        else Reference.render(tile, 0.0D, 0.0D, 0.0D);
        GL11.glFinish();
        long wall = System.nanoTime() - time;
        return new double[]{wall / 1024000.0D, allocations ? (mx.getThreadAllocatedBytes(thread) - allocation) / 1024.0D : -1.0D, (mx.getCurrentThreadCpuTime() - cpuTime) / 1024000.0D};
    }

    /**
     * Copies one column, sorts the copy and takes the element at length / 2. For nine runs that is
     * the fifth value; for an even count it would be the upper middle value.
     */
    private static double median(double[][] runs, int column) {
        double[] values = new double[runs.length];
        for (int i = 0; i < values.length; i++) values[i] = runs[i][column];
        Arrays.sort(values);
        return values[values.length / 2];
    }

    /**
     * Fails the whole run with the given message at the first violated check.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
