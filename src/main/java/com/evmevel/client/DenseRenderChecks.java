/*
 * Runs rendering checks that compare a per-tile "before" path with a batched or cached "after"
 * path on dense test scenes: a 29 by 29 turntable floor, 216-pane programmable glass walls, and
 * panels and ramps loaded from a bundled fixture. Each scene is drawn into an offscreen
 * framebuffer by both paths, the two captures are compared pixel by pixel and saved as PNGs, and
 * then both paths are timed and their allocations measured. Results go to one shared CSV writer
 * that run opens, with one row per scene. Each check swaps dispatcher world, render pass and GL
 * matrices, and restores them in its finally block.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

/**
 * Holds only static check methods. Any failed require throws an IllegalStateException that ends
 * the whole run, so checks later in run are skipped once one fails.
 */
final class DenseRenderChecks {
    /**
     * Cast to the com.sun.management interface because only it offers per-thread allocated-byte
     * counts, which sample reads before and after each timed draw.
     */
    private static final ThreadMXBean ALLOC = (ThreadMXBean) ManagementFactory.getThreadMXBean();

    /**
     * Every failure message gets the same prefix, so a thrown check can be traced back to this
     * class from the log.
     */
    private static void require(boolean b, String message) {
        if (!b) throw new IllegalStateException("dense-render: " + message);
    }

    // Warms up, then returns the median time and allocated bytes of seven runs.
    private static long[] sample(Runnable draw) {
        // Four untimed warm-up draws run first, so one-time costs such as first-use buffer growth
        // or mesh caching land outside the measured runs.
        for (int i = 0; i < 4; i++) draw.run();
        // Seven is odd, so after sorting, index 3 is the exact median: four values lie at or below
        // it and four at or above it.
        long[] ns = new long[7], bytes = new long[ns.length];
        for (int i = 0; i < ns.length; i++) {
            // Waits for earlier GL work to finish, so queued GPU work from the previous draw is
            // not billed to this run's wall time.
            GL11.glFinish();
            long a = ALLOC.getThreadAllocatedBytes(Thread.currentThread().getId());
            long start = System.nanoTime();
            draw.run();
            ns[i] = System.nanoTime() - start;
            bytes[i] = ALLOC.getThreadAllocatedBytes(Thread.currentThread().getId()) - a;
        }
        // Times and byte counts are sorted separately, so the returned median time and median
        // bytes can come from different runs.
        Arrays.sort(ns);
        Arrays.sort(bytes);
        // Element 0 is the median nanoseconds and element 1 the median allocated bytes; callers
        // write them into the CSV in that order.
        return new long[] {ns[3], bytes[3]};
    }

    /**
     * Binds the given framebuffer, clears it to a fixed dark blue with depth writes on, binds the
     * block texture atlas, runs the draw and reads the framebuffer back as an image. Each check
     * reuses one framebuffer for every capture, so any two images it compares have the same size.
     */
    private static java.awt.image.BufferedImage image(Minecraft mc, Framebuffer f, Runnable draw) {
        f.func_147610_a(true);
        GlStateManager.func_179082_a(0.15F, 0.20F, 0.30F, 1.0F);
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179086_m(16640);
        mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
        draw.run();
        return ScreenShotHelper.func_186719_a(f.field_147621_c, f.field_147618_d, f);
    }

    /**
     * Counts pixels whose RGB differs at all, with alpha masked off. It expects both images to
     * have the same size, which image guarantees when they come from one framebuffer.
     */
    private static int difference(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if ((a.getRGB(x, y) & 0xFFFFFF) != (b.getRGB(x, y) & 0xFFFFFF)) n++;
        return n;
    }

    /**
     * Builds a 29 by 29 turntable floor in a detached vehicle world and requires the batched fast
     * renderer to draw it pixel for pixel like the per-tile renderer. It then times both paths and
     * checks single-surface fast-render eligibility on a real world block for each of the six
     * facings.
     */
    private static void floor(Minecraft mc, File out, PrintWriter csv) throws Exception {
        IBlockState state = Block.func_149684_b("evmevel:turntable_surface").func_176223_P();
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // 29 times 29 gives the 841 tiles that the size check and the CSV row below expect.
        for (int x = 0; x < 29; x++) for (int z = 0; z < 29; z++) {
            BlockPos p = new BlockPos(x, 0, z);
            TileEntityTurntableSurface t = new TileEntityTurntableSurface();
            t.func_174878_a(p);
            // Each cell carries the tile's own written NBT, so the vehicle world rebuilds real
            // tiles from the same data a saved structure would hold.
            cells.add(new VehicleStructure.Cell(p, state, t.func_189515_b(new NBTTagCompound())));
        }
        VehicleWorld world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
        world.origin = new BlockPos(0, 80, 0);
        TETurntableSurface renderer = new TETurntableSurface();
        renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
        List<TileEntityTurntableSurface> tiles = new ArrayList<>();
        for (net.minecraft.tileentity.TileEntity tile : world.tiles.values())
            tiles.add((TileEntityTurntableSurface) tile);
        // Fails early if the vehicle world dropped or merged any cell, because the pixel and cost
        // comparisons are only meaningful for the full floor.
        require(tiles.size() == 841, "incomplete floor");
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        World old = dispatcher.field_147550_f;
        // Tile renderers read the world through the dispatcher, so it must point at the vehicle
        // world while drawing; the previous world is restored in finally.
        dispatcher.field_147550_f = world;
        Framebuffer f = new Framebuffer(320, 320, true);
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            // An orthographic box of plus or minus 16 fits the floor once it is centred: tile x
            // from 0 to 28 minus 14 gives -14 to 14.
            GlStateManager.func_179130_a(-16.0, 16.0, -16.0, 16.0, -100.0, 100.0);
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            // Rotating 90 degrees about X turns the horizontal floor to face the orthographic
            // camera.
            GlStateManager.func_179114_b(90.0F, 1.0F, 0.0F, 0.0F);
            mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            // The baseline path calls the full renderer once per tile, each at the tile's centred
            // offset.
            Runnable before = () -> {
                for (TileEntityTurntableSurface t : tiles)
                    renderer.func_192841_a(t, t.func_174877_v().func_177958_n() - 14, 0,
                            t.func_174877_v().func_177952_p() - 14, 1.0F, -1, 1.0F);
            };
            // The batched path resets texture and GL state itself, because the baseline renderer
            // may leave state changed. It appends every tile's quads into the shared tessellator
            // buffer and draws them in a single call.
            Runnable after = () -> {
                mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
                GlStateManager.func_179140_f();
                GlStateManager.func_179129_p();
                GlStateManager.func_179084_k();
                GlStateManager.func_179126_j();
                GlStateManager.func_179132_a(true);
                net.minecraft.client.renderer.BufferBuilder b =
                        Tessellator.func_178181_a().func_178180_c();
                b.func_178969_c(0, 0, 0);
                b.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                for (TileEntityTurntableSurface t : tiles) renderer.renderTileEntityFast(t,
                        t.func_174877_v().func_177958_n() - 14, 0,
                        t.func_174877_v().func_177952_p() - 14, 1.0F, -1, 1.0F, b);
                // A zero vertex count would mean the fast path emitted nothing, which would make
                // an empty-versus-empty pixel match look like a pass.
                require(b.func_178989_h() > 0, "empty floor batch");
                Tessellator.func_178181_a().func_78381_a();
            };
            java.awt.image.BufferedImage a = image(mc, f, before);
            java.awt.image.BufferedImage b = image(mc, f, after);
            int different = difference(a, b);
            ImageIO.write(a, "png", new File(out, "density-floor-before.png"));
            ImageIO.write(b, "png", new File(out, "density-floor-after.png"));
            // The images are written before this check, so a failing run still leaves both PNGs
            // for inspection.
            require(different == 0, "floor pixels changed=" + different);
            long[] baseline = sample(before), batched = sample(after);
            // The call counts are fixed in the row: 841 blocks, 1682 baseline calls (twice the
            // tile count) and 1 batched call. The final column is the changed-pixel count, which
            // is 0 by this point.
            csv.println("floor,841,1682,1," + baseline[0] + "," + batched[0] + "," + baseline[1]
                    + "," + batched[1] + "," + different);
            csv.flush();
            // Covers every facing, so rotated bounds are checked for each orientation, not just
            // the default one.
            for (EnumFacing face : EnumFacing.values()) {
                // Places the test block 25 blocks above the player, in the live client world
                // rather than the vehicle world.
                BlockPos p = mc.field_71439_g.func_180425_c().func_177981_b(25);
                IBlockState placed = state.func_177226_a(BlockTurntableSurface.FACING, face);
                mc.field_71441_e.func_180501_a(p, placed, 2);
                TileEntityTurntableSurface nativeTile =
                        (TileEntityTurntableSurface) mc.field_71441_e.func_175625_s(p);
                // Feeds the tile its own update tag, so its state comes from the same network-sync
                // path a normal client tile goes through.
                nativeTile.handleUpdateTag(nativeTile.func_189515_b(new NBTTagCompound()));
                require(nativeTile.hasFastRenderer(), "native unowned tile missing fast renderer face=" + face);
                net.minecraft.util.math.AxisAlignedBB box = nativeTile.getRenderBoundingBox();
                // Each bounding-box edge must stay under 1.02 blocks, so a lone unowned surface
                // renders as one block and not as a larger group.
                require(box.field_72336_d - box.field_72340_a < 1.02
                        && box.field_72337_e - box.field_72338_b < 1.02
                        && box.field_72334_f - box.field_72339_c < 1.02,
                        "oversized single surface bounds " + face);
                // Setting an owner and an owner key marks the surface as claimed, and a claimed
                // surface must fall back to the normal renderer instead of the single batch.
                nativeTile.owner = p.func_177977_b();
                nativeTile.ownerKey = java.util.UUID.randomUUID();
                require(!nativeTile.hasFastRenderer(), "claimed surface entered single batch");
                // Removes the test block again, so the next facing, and the player's world, start
                // without it.
                mc.field_71441_e.func_175698_g(p);
            }
            System.out.println("[evmevel][reprolab] dense-floor PASS blocks=841 calls=1682->1"
                    + " pixel-difference=" + different + " before-ns=" + baseline[0] + " after-ns="
                    + batched[0] + " all-six-bounds claimed-fallback");
        } finally {
            // The modelview stack is popped first and the projection stack second, mirroring the
            // push order, and the matrix mode is left at modelview as GL code outside expects.
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            dispatcher.field_147550_f = old;
            f.func_147608_a();
            // Deletes the test framebuffer and rebinds Minecraft's main framebuffer, so later
            // rendering does not draw into a freed target.
            mc.func_147110_a().func_147610_a(true);
        }
    }

    // Counts pixels where any colour channel differs by more than 3.
    private static int significantDifference(java.awt.image.BufferedImage a,
            java.awt.image.BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getRGB(x, y), q = b.getRGB(x, y);
                if (Math.abs(((p >> 16) & 255) - ((q >> 16) & 255)) > 3
                        || Math.abs(((p >> 8) & 255) - ((q >> 8) & 255)) > 3
                        || Math.abs((p & 255) - (q & 255)) > 3) n++;
            }
        return n;
    }

    /**
     * Renders 24 glass scenes (four material profiles, unrotated and rotated, depth 0 to 2), each
     * with 216 panes. It requires that the batched pane path matches the per-tile path exactly,
     * within the significant-difference tolerance, and really draws all panes in one call.
     */
    private static void glass(Minecraft mc, File out, PrintWriter csv) throws Exception {
        int pass = MinecraftForgeClient.getRenderPass();
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        World old = dispatcher.field_147550_f;
        // These three dispatcher fields are overwritten for every scene and put back in finally.
        double oldX = dispatcher.field_147560_j, oldY = dispatcher.field_147561_k,
                oldZ = dispatcher.field_147558_l;
        boolean oldBatch = GlazingRenderOrder.batchPanes;
        Framebuffer f = new Framebuffer(320, 320, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // A half-width of 7 fits a 6-wide, 12-tall wall once it is translated to its centre below.
        GlStateManager.func_179130_a(-7.0, 7.0, -7.0, 7.0, -100.0, 100.0);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179106_n();
            GlStateManager.func_179098_w();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179140_f();
            // Searches the built-in housing textures for the first visible one in the "Screens"
            // category to use as a screen material; without one, the screen and mixed profiles
            // cannot be built.
            int screen = -1;
            for (int i = 0; i < ScreenHousingTextures.BUILTIN_COUNT; i++)
                if (ScreenHousingTextures.visible(i) && "Screens".equals(ScreenHousingTextures.category(i))) {
                    screen = i;
                    break;
                }
            require(screen >= 0, "missing static screen fixture");
            // A material identifier copied from a vanilla block, used for the "material" profile.
            int copied = CustomBlockMaterials.identifier(net.minecraft.init.Blocks.field_150339_S, 0);
            for (String profile : new String[] {"stock", "material", "screen", "mixed"})
                for (boolean rotated : new boolean[] {false, true}) for (int depth = 0; depth <= 2;
                        depth++) {
                    String scene = profile + "-" + rotated + "-" + depth;
                    IBlockState state = Block.func_149684_b("evmevel:programmable_glass")
                            .func_176223_P().func_177226_a(BlockGlassWall.ROTATED, rotated)
                            .func_177226_a(BlockGlassWall.DEPTH, depth);
                    List<VehicleStructure.Cell> cells = new ArrayList<>();
                    // Three layers of 6 by 12 panes give 216 tiles, the pane count the batch check
                    // expects. Layers are spaced two blocks apart, along z for unrotated walls and
                    // along x for rotated ones.
                    for (int layer = 0; layer < 3; layer++) for (int x = 0; x < 6; x++)
                        for (int y = 0; y < 12; y++) {
                        BlockPos p = rotated ? new BlockPos(layer * 2, y, x) : new BlockPos(x, y, layer * 2);
                        TileEntityProgrammableGlass t = new TileEntityProgrammableGlass();
                        t.func_174878_a(p);
                        t.setAppearance(layer % 3, false);
                        // Varies the shade with position, so neighbouring panes use different
                        // textures. For example, x=1, y=2, layer=0 gives shade index 13 modulo the
                        // number of glass textures.
                        t.setShade((x + 6 * y + 7 * layer) % GlassTextures.IDS.length);
                        t.setTextureLayout(depth);
                        // In the mixed profile, layer 0 stays stock, layer 1 gets the copied block
                        // material and layer 2 gets the screen. The other profiles apply one kind
                        // to every pane.
                        int kind = profile.equals("mixed") ? layer
                                : profile.equals("material") ? 1 : profile.equals("screen") ? 2 : 0;
                        if (kind != 0) t.setMaterial(kind == 1 ? copied : screen);
                        t.glassPlayback.set(1, 1);
                        // Layers alternate facing by parity, so the scene includes panes facing
                        // both ways along the wall's normal axis.
                        t.setPanelFacing(rotated ? (layer % 2 == 0 ? EnumFacing.WEST : EnumFacing.EAST)
                                : (layer % 2 == 0 ? EnumFacing.NORTH : EnumFacing.SOUTH));
                        cells.add(new VehicleStructure.Cell(p, state, t.func_189515_b(new NBTTagCompound()))); }
                    VehicleWorld world = new VehicleWorld(mc.field_71441_e,
                            VehicleStructure.display(cells));
                    world.origin = new BlockPos(0, 80, 0);
                    dispatcher.field_147550_f = world;
                    // The dispatcher's static position fields are set to a viewpoint in front of
                    // the wall, (3,6,-6) unrotated or (-6,6,3) rotated, for render-order sorting.
                    dispatcher.field_147560_j = rotated ? -6.0 : 3.0;
                    dispatcher.field_147561_k = 6.0;
                    dispatcher.field_147558_l = rotated ? 3.0 : -6.0;
                    // The modelview matrix is reset for each scene, so the previous scene's
                    // rotation does not accumulate.
                    GlStateManager.func_179096_D();
                    GlStateManager.func_179114_b(8.0F, 1.0F, 0.0F, 0.0F);
                    if (rotated) GlStateManager.func_179114_b(90.0F, 0.0F, 1.0F, 0.0F);
                    // Translating by (-3,-6,-3) moves the wall's centre toward the origin: x spans
                    // 0 to 6 and y spans 0 to 12.
                    GlStateManager.func_179109_b(-3.0F, -6.0F, -3.0F);
                    List<net.minecraft.tileentity.TileEntity> tiles =
                            new ArrayList<>(world.tiles.values());
                    // Checks vertex placement before any image is captured, so a geometry error
                    // fails with a per-vertex message instead of a pixel count.
                    glassPlacement(scene, tiles);
                    Runnable draw = () -> {
                        // Draws through the real dispatcher for both render passes, skipping tiles
                        // that do not render in a pass, between GlazingRenderOrder begin and end.
                        // The batch flag decides the path.
                        GlazingRenderOrder.begin(world);
                        for (int rp = 0; rp < 2; rp++) {
                            ForgeHooksClient.setRenderPass(rp);
                            for (net.minecraft.tileentity.TileEntity tile : tiles)
                                if (!tile.shouldRenderInPass(rp)) continue;
                                else dispatcher.func_192854_a(tile, tile.func_174877_v().func_177958_n(),
                                        tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(),
                                        1.0F, -1, 1.0F);
                        }
                        GlazingRenderOrder.end();
                    };
                    // The baseline image and timings are taken with batching off, and only then is
                    // batching turned on for the batched capture.
                    GlazingRenderOrder.batchPanes = false;
                    java.awt.image.BufferedImage before = image(mc, f, draw);
                    long[] baseline = sample(draw);
                    GlazingRenderOrder.batchPanes = true;
                    java.awt.image.BufferedImage after = image(mc, f, draw);
                    int difference = significantDifference(before, after);
                    ImageIO.write(before, "png", new File(out, "density-glass-" + scene + "-before.png"));
                    ImageIO.write(after, "png", new File(out, "density-glass-" + scene + "-after.png"));
                    // Diagnostics are written before the failing require, because the require
                    // throws.
                    if (difference != 0)
                        glassDifference(out, scene, before, after, tiles);
                    require(difference == 0, "glass batching changed pixels scene=" + scene
                            + " difference=" + difference);
                    // The batch counters are read straight after the batched capture and before
                    // more batched draws for timing, so they describe that one draw.
                    require(GlassPaneBatch.panes == 216 && GlassPaneBatch.draws == 1,
                            "glass did not batch actual ordered dispatcher scene=" + scene
                                    + " panes=" + GlassPaneBatch.panes + " draws="
                                    + GlassPaneBatch.draws);
                    long[] batched = sample(draw);
                    csv.println("glass-" + scene + ",216,216,1," + baseline[0] + "," + batched[0]
                            + "," + baseline[1] + "," + batched[1] + "," + difference);
                    csv.flush();
                    System.out.println("[evmevel][reprolab] dense-glass PASS scene=" + scene
                            + " calls=216->1 pixel-difference=" + difference
                            + " before-ns=" + baseline[0] + " after-ns=" + batched[0]);
                    // Releases the per-world group caches before the next scene builds a new
                    // world.
                    TEAnimatedScreenSelector.unloadGroups(world);
                    GlassSurfaceGroups.unload(world);
                }
        } finally {
            GlazingRenderOrder.batchPanes = oldBatch;
            // Called again so that an exception inside draw, which skips the lambda's own end
            // call, still leaves the ordering ended.
            GlazingRenderOrder.end();
            ForgeHooksClient.setRenderPass(pass);
            dispatcher.field_147550_f = old;
            dispatcher.field_147560_j = oldX;
            dispatcher.field_147561_k = oldY;
            dispatcher.field_147558_l = oldZ;
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            f.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * For every pane with a material, draws its mesh once in local coordinates and once placed
     * into world position. It requires that placed positions match the expected transform and that
     * colour, UV, lightmap and normals carry over exactly.
     */
    private static void glassPlacement(String scene, List<net.minecraft.tileentity.TileEntity> tiles) {
        net.minecraft.client.renderer.BufferBuilder local =
                new net.minecraft.client.renderer.BufferBuilder(4096);
        net.minecraft.client.renderer.BufferBuilder placed =
                new net.minecraft.client.renderer.BufferBuilder(4096);
        int checked = 0;
        double maximum = 0.0;
        for (net.minecraft.tileentity.TileEntity raw : tiles) {
            TileEntityProgrammableGlass tile = (TileEntityProgrammableGlass) raw;
            // Panes with a negative material index are skipped, which covers the stock panes in
            // these scenes.
            if (tile.getMaterial() < 0) continue;
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite =
                    Minecraft.func_71410_x().func_147117_R().func_110572_b(
                            GlassMaterials.texture(tile.getMaterial(), tile.getShade(), tile.getSize(),
                                    tile.getTint()));
            StaticSurfaceMesh mesh = GlassSurfaceMapping.map(TEProgrammableGlass.materialPlane(),
                    sprite, GlassSurfaceGroups.layout(tile), true, 0, 0, tile.getTextureLayout());
            IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
            boolean rotated = state.func_177229_b(BlockGlassWall.ROTATED);
            double offset = PanelDepth.offset(state.func_177229_b(BlockGlassWall.DEPTH)) / 16.0;
            int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
            // Keeps the upper 16 bits of the world's packed light and replaces the lower 16 with
            // the glass insert's own block light.
            light = (light & ~0xFFFF) | GlassInsertLighting.block(tile, light & 0xFFFF);
            float opacity = GlassMaterials.opacity(tile.getMaterial(), tile.getTint());
            local.func_181668_a(7, BlockSurfaceFormat.get());
            placed.func_181668_a(7, BlockSurfaceFormat.get());
            // The local draw takes the packed light split into its two halves, while the placed
            // draw takes it packed; the lightmap comparison below requires both forms to write the
            // same value.
            mesh.drawColored(local, light >>> 16, light & 0xFFFF, 1, 1, 1, opacity);
            mesh.drawPlacedColored(placed,
                    tile.func_174877_v().func_177958_n() - (rotated ? offset : 0),
                    tile.func_174877_v().func_177956_o(),
                    tile.func_174877_v().func_177952_p() + (rotated ? 0 : offset), rotated ? 3 : 0, light,
                    opacity);
            local.func_178977_d();
            placed.func_178977_d();
            // Both buffers must hold the same number of vertices, because the loop compares vertex
            // n of one with vertex n of the other at the same byte offset.
            require(local.func_178989_h() == placed.func_178989_h(),
                    "placement vertex count scene=" + scene);
            // Byte offsets are read from the local buffer's format and used for both buffers,
            // which is valid because both began with the same format.
            int stride = local.func_178973_g().func_177338_f();
            int color = local.func_178973_g().func_177340_e();
            int uv = local.func_178973_g().func_177344_b(0);
            int lightmap = local.func_178973_g().func_177344_b(1);
            int normal = local.func_178973_g().func_177342_c();
            for (int n = 0; n < local.func_178989_h(); n++) {
                int p = n * stride;
                // Local positions are in sixteenths of a block, so they are divided by 16 before
                // being compared with world coordinates.
                double x = local.func_178966_f().getFloat(p) / 16.0;
                double y = local.func_178966_f().getFloat(p + 4) / 16.0;
                double z = local.func_178966_f().getFloat(p + 8) / 16.0;
                // Unrotated panes shift by the depth offset along z. Rotated panes swap axes and
                // mirror z. For example, rotated at (4,3,2), local (0.5,1,0) and offset 0.125
                // gives (4.875,4,2.5).
                double[] expected = new double[] {
                        tile.func_174877_v().func_177958_n()
                                + (rotated ? 1.0 - z - offset : x),
                        tile.func_174877_v().func_177956_o() + y,
                        tile.func_174877_v().func_177952_p()
                                + (rotated ? x : z + offset)
                };
                for (int axis = 0; axis < 3; axis++) {
                    double error = Math.abs(expected[axis]
                            - placed.func_178966_f().getFloat(p + axis * 4));
                    maximum = Math.max(maximum, error);
                    require(error < 1.0e-6,
                            "authored placement scene=" + scene + " tile=" + tile.func_174877_v()
                                    + " vertex=" + n + " axis=" + axis + " error=" + error);
                }
                // Compares colour, both UV components and the lightmap as raw ints, so any change
                // at all fails.
                for (int field : new int[] {color, uv, uv + 4, lightmap})
                    require(local.func_178966_f().getInt(p + field)
                                    == placed.func_178966_f().getInt(p + field),
                            "placement color/UV/light scene=" + scene + " field=" + field);
                int nx = local.func_178966_f().get(p + normal);
                int ny = local.func_178966_f().get(p + normal + 1);
                int nz = local.func_178966_f().get(p + normal + 2);
                // The rotated placement maps a normal (nx,ny,nz) to (-nz,ny,nx), matching the
                // position transform's swap of axes.
                require(placed.func_178966_f().get(p + normal) == (rotated ? -nz : nx)
                                && placed.func_178966_f().get(p + normal + 1) == ny
                                && placed.func_178966_f().get(p + normal + 2) == (rotated ? nx : nz),
                        "placement authored normal scene=" + scene);
                checked++;
            }
        }
        System.out.println("[evmevel][reprolab] dense-glass placement PASS scene=" + scene
                + " vertices=" + checked + " max-position-error=" + maximum
                + " exact-UV-color-light authored-normals");
    }

    /**
     * Writes a per-channel difference image and a vertex CSV for a scene whose batched glass
     * changed pixels, so the failure can be located. It reports and writes only and asserts
     * nothing.
     */
    private static void glassDifference(File out, String scene, java.awt.image.BufferedImage before,
            java.awt.image.BufferedImage after, List<net.minecraft.tileentity.TileEntity> tiles)
            throws Exception {
        java.awt.image.BufferedImage diff = new java.awt.image.BufferedImage(before.getWidth(),
                before.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        int maximum = 0;
        for (int y = 0; y < diff.getHeight(); y++) for (int x = 0; x < diff.getWidth(); x++) {
            int a = before.getRGB(x, y), b = after.getRGB(x, y);
            int r = Math.abs(((a >> 16) & 255) - ((b >> 16) & 255));
            int g = Math.abs(((a >> 8) & 255) - ((b >> 8) & 255));
            int v = Math.abs((a & 255) - (b & 255));
            maximum = Math.max(maximum, Math.max(r, Math.max(g, v)));
            // Each output channel is that channel's absolute difference, so unchanged pixels are
            // black and brighter pixels differ more.
            diff.setRGB(x, y, (r << 16) | (g << 8) | v);
        }
        ImageIO.write(diff, "png", new File(out, "density-glass-" + scene + "-diff.png"));
        try (PrintWriter csv = new PrintWriter(new File(out,
                "density-glass-" + scene + "-vertices.csv"))) {
            csv.println("tile,material,playback,sprite,layout,mesh_hash,vertex,local_x,local_y,local_z,reference_x,reference_y,reference_z,batch_x,batch_y,batch_z,u,v");
            int rows = 0;
            double maximumPositionError = 0.0;
            for (net.minecraft.tileentity.TileEntity raw : tiles) {
                TileEntityProgrammableGlass tile = (TileEntityProgrammableGlass) raw;
                if (tile.getMaterial() < 0) continue;
                net.minecraft.client.renderer.texture.TextureAtlasSprite sprite =
                        Minecraft.func_71410_x().func_147117_R().func_110572_b(
                                GlassMaterials.texture(tile.getMaterial(), tile.getShade(), tile.getSize(), tile.getTint()));
                GlassSurfaceGroups.Layout layout = GlassSurfaceGroups.layout(tile);
                StaticSurfaceMesh mesh = GlassSurfaceMapping.map(TEProgrammableGlass.materialPlane(),
                        sprite, layout, true, 0, 0, tile.getTextureLayout());
                net.minecraft.client.renderer.BufferBuilder local =
                        new net.minecraft.client.renderer.BufferBuilder(256);
                net.minecraft.client.renderer.BufferBuilder batch =
                        new net.minecraft.client.renderer.BufferBuilder(256);
                local.func_181668_a(7, BlockSurfaceFormat.get());
                batch.func_181668_a(7, BlockSurfaceFormat.get());
                // Unlike the placement check, this draws with zero light, because only positions
                // and UVs are written out.
                mesh.drawColored(local, 0, 0, 1, 1, 1,
                        GlassMaterials.opacity(tile.getMaterial(), tile.getTint()));
                boolean rotated = tile.func_145831_w().func_180495_p(tile.func_174877_v())
                        .func_177229_b(BlockGlassWall.ROTATED);
                double offset = PanelDepth.offset(tile.func_145831_w().func_180495_p(tile.func_174877_v())
                        .func_177229_b(BlockGlassWall.DEPTH)) / 16.0;
                mesh.drawPlacedColored(batch, tile.func_174877_v().func_177958_n() - (rotated ? offset : 0),
                        tile.func_174877_v().func_177956_o(),
                        tile.func_174877_v().func_177952_p() + (rotated ? 0 : offset), rotated ? 3 : 0, 0,
                        GlassMaterials.opacity(tile.getMaterial(), tile.getTint()));
                local.func_178977_d();
                batch.func_178977_d();
                int stride = local.func_178973_g().func_177338_f();
                int uv = local.func_178973_g().func_177344_b(0);
                for (int n = 0; n < local.func_178989_h(); n++) {
                    int p = n * stride;
                    double x = local.func_178966_f().getFloat(p);
                    double y = local.func_178966_f().getFloat(p + 4);
                    double z = local.func_178966_f().getFloat(p + 8);
                    // Builds the same reference position as the placement check, dividing the
                    // local values by 16 here so the raw sixteenths can still be written to the
                    // CSV.
                    double rx = tile.func_174877_v().func_177958_n()
                            + (rotated ? 1.0 - z / 16.0 - offset : x / 16.0);
                    double ry = tile.func_174877_v().func_177956_o() + y / 16.0;
                    double rz = tile.func_174877_v().func_177952_p()
                            + (rotated ? x / 16.0 : z / 16.0 + offset);
                    double bx = batch.func_178966_f().getFloat(p);
                    double by = batch.func_178966_f().getFloat(p + 4);
                    double bz = batch.func_178966_f().getFloat(p + 8);
                    maximumPositionError = Math.max(maximumPositionError,
                            Math.max(Math.abs(rx - bx), Math.max(Math.abs(ry - by), Math.abs(rz - bz))));
                    // Only the first 4096 vertices are written, but rows keeps counting, so the
                    // printed mapped-vertex total covers every vertex.
                    if (rows++ < 4096)
                        csv.println(tile.func_174877_v().func_177986_g() + "," + tile.getMaterial()
                                + "," + tile.glassPlayback.mode() + "," + sprite.func_94215_i() + ","
                                + layout.key() + "," + mesh.geometryHash() + "," + n + "," + x + "," + y
                                + "," + z + "," + rx + "," + ry + "," + rz + "," + bx + "," + by + ","
                                + bz + "," + local.func_178966_f().getFloat(p + uv) + ","
                                + local.func_178966_f().getFloat(p + uv + 4));
                }
            }
            System.out.println("[evmevel][reprolab] dense-glass diagnostic scene=" + scene
                    + " max-channel-delta=" + maximum + " mapped-vertices=" + rows
                    + " max-packed-position-error=" + maximumPositionError);
        }
    }

    /**
     * Loads a saved panel and ramp structure from a bundled fixture. Panels are compared between
     * per-tile and batched fast rendering, and ramps between uncached and cached meshes. It then
     * checks that the ramp cache survives per-tile invalidation and a full clear without changing
     * the image.
     */
    private static void panelsAndRamps(Minecraft mc, File out, PrintWriter csv) throws Exception {
        NBTTagCompound saved;
        try (InputStream in = DenseRenderChecks.class.getResourceAsStream(
                "/assets/evmevel/fixtures/dense-panels-ramps-2.7.nbt")) {
            saved = CompressedStreamTools.func_74796_a(in);
        }
        NBTTagList list = saved.func_150295_c("Cells", 10);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Each cell holds a block name, x, y, z, metadata and tile NBT. The block state comes from
        // the metadata, not from properties.
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound c = list.func_150305_b(i);
            Block b = Block.func_149684_b(c.func_74779_i("Block"));
            cells.add(new VehicleStructure.Cell(
                    new BlockPos(c.func_74762_e("x"), c.func_74762_e("y"), c.func_74762_e("z")),
                    b.func_176203_a(c.func_74762_e("Meta")), c.func_74775_l("Tile")));
        }
        VehicleWorld world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
        world.origin = new BlockPos(0, 80, 0);
        List<TileEntityAnimatedScreenSelector> panels = new ArrayList<>();
        List<TileEntityControlledRamp> ramps = new ArrayList<>();
        for (net.minecraft.tileentity.TileEntity tile : world.tiles.values()) {
            if (tile instanceof TileEntityAnimatedScreenSelector)
                panels.add((TileEntityAnimatedScreenSelector) tile);
            else if (tile instanceof TileEntityControlledRamp)
                ramps.add((TileEntityControlledRamp) tile);
        }
        // More than 400 panels and exactly 78 ramps are required, so a fixture that failed to load
        // or changed shape fails here and not later as a pixel mismatch.
        require(panels.size() > 400 && ramps.size() == 78, "incomplete saved material fixture panels="
                + panels.size() + " ramps=" + ramps.size());
        TEAnimatedScreenSelector panelRenderer = new TEAnimatedScreenSelector();
        TEControlledRamp rampRenderer = new TEControlledRamp();
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        World previous = dispatcher.field_147550_f;
        dispatcher.field_147550_f = world;
        panelRenderer.func_147497_a(dispatcher);
        rampRenderer.func_147497_a(dispatcher);
        int previousPass = MinecraftForgeClient.getRenderPass();
        // Render pass 0 is forced for the whole check and the previous pass is restored in
        // finally.
        ForgeHooksClient.setRenderPass(0);
        Framebuffer f = new Framebuffer(480, 480, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-34.0, 34.0, -34.0, 34.0, -200.0, 200.0);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            GlStateManager.func_179096_D();
            GlStateManager.func_179114_b(30.0F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179114_b(30.0F, 0.0F, 1.0F, 0.0F);
            // Two 30-degree tilts and a translation frame the structure inside the plus or minus
            // 34 orthographic box.
            GlStateManager.func_179109_b(-10.0F, -6.0F, -26.0F);
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179106_n();
            GlStateManager.func_179098_w();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            Runnable panelBefore = () -> {
                for (TileEntityAnimatedScreenSelector tile : panels)
                    panelRenderer.func_192841_a(tile, tile.func_174877_v().func_177958_n(),
                            tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(),
                            1.0F, -1, 1.0F);
            };
            Runnable panelAfter = () -> {
                mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
                GlStateManager.func_179140_f();
                GlStateManager.func_179129_p();
                GlStateManager.func_179084_k();
                net.minecraft.client.renderer.BufferBuilder b =
                        Tessellator.func_178181_a().func_178180_c();
                b.func_178969_c(0, 0, 0);
                b.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                for (TileEntityAnimatedScreenSelector tile : panels) {
                    // Every panel in the saved fixture must qualify for the fast path; one that
                    // did not would be left out of the single batch.
                    require(tile.hasFastRenderer(), "saved diagonal missing fast path");
                    panelRenderer.renderTileEntityFast(tile, tile.func_174877_v().func_177958_n(),
                            tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(),
                            1.0F, -1, 1.0F, b);
                }
                Tessellator.func_178181_a().func_78381_a();
            };
            java.awt.image.BufferedImage a = image(mc, f, panelBefore);
            java.awt.image.BufferedImage b = image(mc, f, panelAfter);
            int delta = significantDifference(a, b);
            ImageIO.write(a, "png", new File(out, "density-panels-before.png"));
            ImageIO.write(b, "png", new File(out, "density-panels-after.png"));
            // Up to 99 changed pixels are tolerated here, while glass allows none.
            require(delta < 100, "saved diagonal panel pixels changed=" + delta);
            long[] before = sample(panelBefore), after = sample(panelAfter);
            csv.println("panels," + panels.size() + "," + panels.size() + ",1," + before[0] + ","
                    + after[0] + "," + before[1] + "," + after[1] + "," + delta);
            csv.flush();
            System.out.println("[evmevel][reprolab] dense-panels PASS blocks=" + panels.size()
                    + " calls=" + panels.size() + "->1 pixels=" + delta + " before-ns=" + before[0]
                    + " after-ns=" + after[0]);
            // Ramps are drawn one by one in both runs. Only the mesh cache flag changes, so their
            // CSV row records the same call count before and after.
            Runnable rampDraw = () -> {
                for (TileEntityControlledRamp tile : ramps)
                    rampRenderer.func_192841_a(tile, tile.func_174877_v().func_177958_n(),
                            tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(),
                            1.0F, -1, 1.0F);
            };
            // The uncached baseline is captured and timed first; the cached image and timings
            // follow with the flag on.
            RampRenderMeshes.enabled = false;
            a = image(mc, f, rampDraw);
            before = sample(rampDraw);
            RampRenderMeshes.enabled = true;
            b = image(mc, f, rampDraw);
            after = sample(rampDraw);
            delta = significantDifference(a, b);
            ImageIO.write(a, "png", new File(out, "density-ramps-before.png"));
            ImageIO.write(b, "png", new File(out, "density-ramps-after.png"));
            require(delta < 100, "saved ramp cached pixels changed=" + delta);
            csv.println("ramps," + ramps.size() + "," + ramps.size() + "," + ramps.size() + ","
                    + before[0] + "," + after[0] + "," + before[1] + "," + after[1] + "," + delta);
            csv.flush();
            for (TileEntityControlledRamp tile : ramps) {
                // Every saved ramp must be eligible for the cache; then func_70296_d is called on
                // each tile before the next capture.
                require(RampRenderMeshes.eligible(tile, 1.0F), "saved static ramp not cached");
                tile.func_70296_d();
            }
            java.awt.image.BufferedImage changed = image(mc, f, rampDraw);
            // After that per-tile call, the image must match the cached capture exactly, with no
            // tolerance.
            require(significantDifference(b, changed) == 0, "revision invalidation changed ramp");
            RampRenderMeshes.clear();
            // The first draw after clearing rebuilds the cache and is discarded; the following
            // draw must match the earlier cached image exactly.
            image(mc, f, rampDraw);
            require(significantDifference(b, image(mc, f, rampDraw)) == 0,
                    "reload invalidation changed ramp");
            System.out.println("[evmevel][reprolab] dense-ramps PASS blocks=" + ramps.size()
                    + " pixels=" + delta + " before-ns=" + before[0] + " after-ns=" + after[0]
                    + " revision resource invalidation");
        } finally {
            // Leaves the ramp cache enabled and empty, whatever point the check reached.
            RampRenderMeshes.enabled = true;
            RampRenderMeshes.clear();
            ForgeHooksClient.setRenderPass(previousPass);
            dispatcher.field_147550_f = previous;
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            f.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            TEAnimatedScreenSelector.unloadGroups(world);
        }
    }

    /**
     * Turns on per-thread allocation accounting before any sampling, because without it the byte
     * counts are unavailable.
     */
    static void run(Minecraft mc, File out) throws Exception {
        if (!ALLOC.isThreadAllocatedMemoryEnabled()) ALLOC.setThreadAllocatedMemoryEnabled(true);
        // Writes the CSV header, then runs the checks in a fixed order. The collision and canopy
        // checks are called with only the output directory, not the CSV writer, and the writer is
        // closed even when a check throws.
        try (PrintWriter csv = new PrintWriter(new File(out, "dense-render-costs.csv"))) {
            csv.println("kind,blocks,before_calls,after_calls,before_ns,after_ns,before_bytes,after_bytes,pixel_difference");
            floor(mc, out, csv);
            glass(mc, out, csv);
            CollisionOwnerChecks.run(mc, out);
            panelsAndRamps(mc, out, csv);
            CanopyWeatherChecks.run(mc, out);
        }
        // Printed only when every check returned without throwing.
        System.out.println("[evmevel][reprolab] dense-render PASS");
    }

    private DenseRenderChecks() {}
}
