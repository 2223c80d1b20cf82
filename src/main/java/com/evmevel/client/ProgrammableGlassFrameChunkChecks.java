/*
 * Drives a client-side, tick-by-tick check that framed programmable glass moves correctly between
 * pending and uploaded chunk geometry. Each call to tick advances a shared static state machine.
 * At tick 40 the server thread builds four glass blocks three apart at ORIGIN. Phases 1 to 7 each
 * wait for a condition, assert with require, and hand off by setting phase and phaseTick. The
 * sequence covers a reload, the initial upload, a frame edit, joining a neighbour and a resource
 * reload, and in between compares framebuffer captures of the chunk path against the tile renderer
 * path. tick returns true once, after phase 7, and any failed check throws IllegalStateException.
 */
package com.evmevel.client;

import com.google.gson.JsonObject;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.property.IExtendedBlockState;

import org.lwjgl.opengl.GL11;

final class ProgrammableGlassFrameChunkChecks {
    /**
     * Tile i of the fixture sits at ORIGIN plus 3*i on x, so indices 0 to 3 map to x 168, 171, 174
     * and 177; the cleared box and the stone floor span x offsets -2 to 14 around them.
     */
    private static final BlockPos ORIGIN = new BlockPos(168, 7, 80);
    /**
     * Read from a system property; when true, phase 2 skips the framebuffer pixel comparisons and
     * the final message reports a native shader run.
     */
    private static final boolean NATIVE_ONLY = Boolean.getBoolean("evmevel.frameChunkNativeOnly");

    /**
     * Counts calls to tick; setup keys off the exact values 1 and 40, so it relies on the static
     * starting at zero.
     */
    private static int tick;
    /**
     * 0 until the fixture is built, then 1 to 7; phaseTick records the tick at which the current
     * phase began, for the timeout.
     */
    private static int phase;
    private static int phaseTick;
    /**
     * Housing indices resolved on the first tick; plain comes from a scan of built-in entries
     * rather than a fixed source name.
     */
    private static int bolted;
    private static int plain;
    private static int lit;
    /**
     * Mesh captured before a change, so a later phase can require that a different mesh object
     * replaced it; the comparison is by identity, not equals.
     */
    private static Object previousMesh;
    /**
     * Frame index written into tile 0 in phase 2; phase 3 waits until the client tile reports it.
     */
    private static int editedChoice;

    /**
     * Called once per client tick; returns false while waiting or not yet set up and true when
     * every phase has passed.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        tick++;
        mc.field_71474_y.field_82881_y = false;
        if (tick == 1) {
            // Both sources must resolve to positive indices, or choice throws and the run fails on
            // the first tick.
            bolted = choice("frames/frames-screen-full/frame_bolted_1254");
            lit = choice("frames/frames-door-window/lights-cyan-1");
            plain = findPlain();
            mc.func_147108_a(null);
            mc.field_71474_y.field_151451_c = 4;
            mc.field_71474_y.field_74319_N = true;
            mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
        }
        if (tick == 40) {
            // Runs on the server thread and blocks on get until it finishes, so the server-side
            // blocks and player move are done before the client player is moved.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                World world = player.field_70170_p;
                // Clear the test area and lay a stone floor under it.
                for (int x = -2; x < 15; x++) for (int y = -2; y < 5; y++)
                    for (int z = -3; z < 4; z++) world.func_175698_g(ORIGIN.func_177982_a(x, y, z));
                for (int x = -2; x < 15; x++) for (int z = -3; z < 4; z++)
                    world.func_180501_a(ORIGIN.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 3);
                // The last entry, -1, leaves tile 3 on the default frame so phase 2 can check it
                // still uses the stock model; depth i % 3 gives 0, 1, 2, 0.
                int[] choices = {bolted, plain, lit, -1};
                for (int i = 0; i < choices.length; i++)
                    place(world, ORIGIN.func_177965_g(i * 3), choices[i], i % 3, false);
                player.field_71075_bZ.field_75101_c = true;
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                // The same position and angles are applied to the client player below, so both
                // sides agree without waiting for sync.
                player.field_71135_a.func_147364_a(172.5, 9.0, 73.0, 0.0F, 15.0F);
            }).get();
            mc.field_71439_g.field_71075_bZ.field_75101_c = true;
            mc.field_71439_g.field_71075_bZ.field_75100_b = true;
            mc.field_71439_g.func_70080_a(172.5, 9.0, 73.0, 0.0F, 15.0F);
            phase = 1;
            phaseTick = tick;
        }
        // Nothing is checked until tick 40 has built the fixture.
        if (phase == 0) return false;
        // Measured from the start of the current phase, so each phase gets its own budget; a phase
        // entered at tick 40 fails at tick 540.
        require(tick - phaseTick < 500, "timed out in publication phase " + phase);
        if (phase == 1) {
            // Waits until all four tile entities exist in the client world before touching
            // GlassFrameChunks.
            if (!tilesPresent(mc)) return false;
            GlassFrameChunks.reload();
            // Only tiles 0 to 2 have custom frames; right after reload none of them may count as
            // rendered.
            for (int i = 0; i < 3; i++)
                require(!GlassFrameChunks.rendered(tile(mc, i)), "reload accepted a previous section upload");
            GlassFrameChunks.flush();
            phase = 2;
            phaseTick = tick;
            return false;
        }
        if (phase == 2) {
            GlassFrameChunks.flush();
            // Waits until all three custom-frame tiles report rendered, calling flush on each
            // waiting tick.
            if (!uploaded(mc)) return false;
            require(tile(mc, 3).frameChunkMesh == null && !GlassFrameChunks.rendered(tile(mc, 3)),
                    "default frame stopped using the stock model");
            // Geometry checks and pixel comparisons run on the first uploaded state, before any
            // edit.
            GlassFrameGeometryChecks.run(mc, output);
            if (!NATIVE_ONLY) {
                pixelChecks(mc, output, tile(mc, 0), "bolted");
                pixelChecks(mc, output, tile(mc, 1), "plain");
                pixelChecks(mc, output, tile(mc, 2), "emissive");
            }
            previousMesh = tile(mc, 0).frameChunkMesh;
            editedChoice = plain;
            // The edit is applied on the server, waiting for it, and then directly on the client
            // world, so the mesh check right after flush sees the new frame without waiting for
            // network sync.
            mc.func_71401_C().func_152344_a(() ->
                    edit(mc.func_71401_C().func_130014_f_(), ORIGIN, editedChoice)).get();
            edit(mc.field_71441_e, ORIGIN, editedChoice);
            GlassFrameChunks.flush();
            // The edit must yield a new mesh object, and that new mesh must not yet count as
            // rendered.
            require(tile(mc, 0).frameChunkMesh != previousMesh, "frame edit retained stale geometry");
            require(!GlassFrameChunks.rendered(tile(mc, 0)), "new frame accepted the old GPU upload");
            phase = 3;
            phaseTick = tick;
            return false;
        }
        if (phase == 3) {
            // Waits until the client tile's front matches the edited choice, then records the mesh
            // the neighbour test compares against.
            if (tile(mc, 0).frameAppearance.front != editedChoice) return false;
            GlassFrameChunks.flush();
            previousMesh = tile(mc, 0).frameChunkMesh;
            phase = 4;
            phaseTick = tick;
            return false;
        }
        if (phase == 4) {
            GlassFrameChunks.flush();
            if (!uploaded(mc)) return false;
            // Places a plain frame next to tile 0 on the server only; phase 5 waits for the client
            // copy to appear.
            mc.func_71401_C().func_152344_a(() ->
                    place(mc.func_71401_C().func_130014_f_(), ORIGIN.func_177974_f(), plain, 0, false)).get();
            phase = 5;
            phaseTick = tick;
            return false;
        }
        if (phase == 5) {
            if (!(mc.field_71441_e.func_175625_s(ORIGIN.func_177974_f()) instanceof TileEntityProgrammableGlass)) return false;
            GlassFrameChunks.flush();
            // Joining a neighbour must rebuild tile 0's mesh rather than keep the old object.
            require(tile(mc, 0).frameChunkMesh != previousMesh, "joined neighbour retained the exposed frame rail");
            phase = 6;
            phaseTick = tick;
            return false;
        }
        if (phase == 6) {
            GlassFrameChunks.flush();
            if (!uploaded(mc)) return false;
            // Records the uploaded mesh and runs the reload call; straight after it, tile 0 must
            // no longer count as rendered.
            previousMesh = tile(mc, 0).frameChunkMesh;
            mc.func_110436_a();
            require(!GlassFrameChunks.rendered(tile(mc, 0)), "atlas reload retained a ready publication");
            GlassFrameChunks.flush();
            phase = 7;
            phaseTick = tick;
            return false;
        }
        if (phase == 7) {
            GlassFrameChunks.flush();
            if (!uploaded(mc)) return false;
            // The reload must have produced a new mesh object; only then is the main framebuffer
            // saved as the live screenshot.
            require(tile(mc, 0).frameChunkMesh != previousMesh, "atlas reload retained old sprite records");
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                    mc.func_147110_a()), "png", new File(output, "glass-frame-chunks-live.png"));
            System.out.println("[evmevel][reprolab] glass-frame-chunks PASS initial pending/upload, frame edit, neighbour join, atlas reload, stock delegate, geometry"
                    + (NATIVE_ONLY ? " native shader run" : " and framebuffer parity"));
            return true;
        }
        return false;
    }

    /**
     * True only when every one of the four fixture positions holds a TileEntityProgrammableGlass
     * in the client world.
     */
    private static boolean tilesPresent(Minecraft mc) {
        for (int i = 0; i < 4; i++)
            if (!(mc.field_71441_e.func_175625_s(ORIGIN.func_177965_g(i * 3)) instanceof TileEntityProgrammableGlass))
                return false;
        return true;
    }

    /**
     * Index i maps to ORIGIN plus 3*i on x, matching the placement in tick; reads the client
     * world.
     */
    private static TileEntityProgrammableGlass tile(Minecraft mc, int i) {
        return ((TileEntityProgrammableGlass) mc.field_71441_e.func_175625_s(ORIGIN.func_177965_g(i * 3)));
    }

    /**
     * Tile 3 is left out because phase 2 requires that it never counts as rendered.
     */
    private static boolean uploaded(Minecraft mc) {
        for (int i = 0; i < 3; i++) if (!GlassFrameChunks.rendered(tile(mc, i))) return false;
        return true;
    }

    /**
     * Sets the glass block with the given depth and rotation using flag 3, then applies the frame
     * choice through edit, whose cast needs the tile entity to exist at pos.
     */
    private static void place(World world, BlockPos pos, int choice, int depth, boolean rotated) {
        Block block = Block.func_149684_b("evmevel:programmable_glass");
        world.func_180501_a(pos, block.func_176223_P()
                .func_177226_a(BlockGlassWall.DEPTH, depth).func_177226_a(BlockGlassWall.ROTATED, rotated), 3);
        edit(world, pos, choice);
    }

    /**
     * Writes the frame index into frameAppearance.front, calls setAppearance(1, true), marks the
     * tile, then issues a block update with identical old and new state plus one more call at the
     * position.
     */
    private static void edit(World world, BlockPos pos, int choice) {
        TileEntityProgrammableGlass tile = (TileEntityProgrammableGlass) world.func_175625_s(pos);
        tile.frameAppearance.front = choice;
        tile.setAppearance(1, true);
        tile.func_70296_d();
        IBlockState state = world.func_180495_p(pos);
        world.func_184138_a(pos, state, state, 3);
        world.func_175664_x(pos);
    }

    /**
     * Index 0 counts as missing, so only positive results are accepted.
     */
    private static int choice(String source) {
        int result = ScreenHousingTextures.screenIndex(source);
        require(result > 0, "missing frame fixture " + source);
        return result;
    }

    /**
     * Scans from LEGACY_COUNT up to but not including BUILTIN_COUNT and returns the first entry
     * whose source starts with frames/ and contains plain; null entries and entries without a
     * source are skipped.
     */
    private static int findPlain() {
        for (int i = ScreenHousingTextures.LEGACY_COUNT; i < ScreenHousingTextures.BUILTIN_COUNT; i++) {
            JsonObject entry = ScreenHousingTextures.entry(i);
            if (entry != null && entry.has("source") && entry.get("source").getAsString().startsWith("frames/")
                    && entry.get("source").getAsString().contains("plain")) return i;
        }
        throw new IllegalStateException("No plain frame fixture");
    }

    /**
     * Renders the tile both ways for block light 2 and 15 with sky light 0, and for each of three
     * pane cases, six cases in all, saving both images and failing when they differ too much.
     */
    private static void pixelChecks(Minecraft mc, File output, TileEntityProgrammableGlass tile, String name)
            throws Exception {
        int cases = 0;
        for (int block : new int[] {2, 15}) {
            mc.field_71441_e.func_175653_a(EnumSkyBlock.BLOCK, tile.func_174877_v(), block);
            mc.field_71441_e.func_175653_a(EnumSkyBlock.SKY, tile.func_174877_v(), 0);
            for (int overlay : new int[] {0, 1, 2}) {
                BufferedImage legacy = capture(mc, tile, false, overlay);
                BufferedImage chunk = capture(mc, tile, true, overlay);
                int changed = 0;
                int max = 0;
                long difference = 0;
                for (int y = 0; y < legacy.getHeight(); y++) for (int x = 0; x < legacy.getWidth(); x++) {
                    int a = legacy.getRGB(x, y), b = chunk.getRGB(x, y);
                    int delta = 0;
                    // Shifts 0, 8 and 16 pick blue, green and red out of the ARGB int; alpha is
                    // not compared.
                    for (int shift : new int[] {0, 8, 16}) {
                        int channel = Math.abs(((a >> shift) & 255) - ((b >> shift) & 255));
                        difference += channel;
                        delta = Math.max(delta, channel);
                    }
                    // A pixel counts as changed when any channel differs by more than 2.
                    if (delta > 2) changed++;
                    max = Math.max(max, delta);
                }
                String label = "glass-frame-" + name + "-light" + block + "-pane" + overlay;
                ImageIO.write(legacy, "png", new File(output, label + "-legacy.png"));
                ImageIO.write(chunk, "png", new File(output, label + "-chunk.png"));
                // Mean difference per channel over all pixels; for a 192 by 192 capture the 0.35
                // limit allows a summed difference of about 38707 across 110592 channel values.
                double mean = difference / (3.0 * legacy.getWidth() * legacy.getHeight());
                System.out.println("[evmevel][reprolab] glass-frame-pixels " + label
                        + " changed=" + changed + " max=" + max + " mean=" + mean);
                // Allow a small count of differing pixels, while the mean bounds overall intensity.
                require(changed <= 64 && mean <= 0.35,
                        "frame image changed: " + label + " pixels=" + changed + " max=" + max + " mean=" + mean);
                cases++;
            }
        }
        System.out.println("[evmevel][reprolab] glass-frame-pixels PASS " + name
                + " cases=" + cases + " bright/dark near/far transparent pane");
    }

    /**
     * Draws one frame into a fresh 192 pixel framebuffer under an orthographic view of the unit
     * cube and reads it back; nativeFrame picks the chunk mesh path or the tile renderer, and
     * overlay 0 means no pane.
     */
    private static BufferedImage capture(Minecraft mc, TileEntityProgrammableGlass tile,
            boolean nativeFrame, int overlay) throws Exception {
        final int size = 192;
        Framebuffer target = new Framebuffer(size, size, true);
        int previousPass = MinecraftForgeClient.getRenderPass();
        net.minecraft.util.BlockRenderLayer previousLayer = MinecraftForgeClient.getRenderLayer();
        // Uses a local 16 by 16 ramp: x 15, y 15 gives 225 + 30 = 255, and x 0, y 0 gives black.
        DynamicTexture lightmap = new DynamicTexture(16, 16);
        int[] values = lightmap.func_110565_c();
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
            // Grey lightmap ramp so each light level maps to a distinct brightness.
            values[y * 16 + x] = 0xFF000000 | (Math.min(255, x * 15 + y * 2) * 0x010101);
        lightmap.func_110564_a();
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Maps x and y from -0.05 to 1.05, one block with a small margin, with depth -32 to 32;
        // both matrix stacks are pushed here and popped in finally.
        GlStateManager.func_179130_a(-0.05, 1.05, -0.05, 1.05, -32, 32);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        // The render-state resource is closed before the finally block runs.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            target.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.13F, 0.19F, 0.25F, 1F);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(GL11.GL_GREATER, 0.1F);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.field_71460_t.func_180436_i();
            GlStateManager.func_179138_g(OpenGlHelper.field_77476_b);
            GlStateManager.func_179144_i(lightmap.func_110552_b());
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            ForgeHooksClient.setRenderPass(0);

            IBlockState state = mc.field_71441_e.func_180495_p(tile.func_174877_v());
            if (nativeFrame) {
                // Packed light for the tile's frame light; an emissive frame keeps the upper 16
                // bits and sets the lower half to 0xF0.
                int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), tile.frameAppearance.light());
                if (tile.frameAppearance.light() > 0) light = (light & 0xFFFF0000) | 0xF0;
                IBlockState actual = state.func_185899_b(mc.field_71441_e, tile.func_174877_v());
                // The frame mesh and light reach the model as extended-state properties, while the
                // model itself is looked up from the plain state.
                IBlockState extended = ((IExtendedBlockState) actual)
                        .withProperty(BlockProgrammableGlass.FRAME_MESH, tile.frameChunkMesh)
                        .withProperty(BlockProgrammableGlass.FRAME_LIGHT, light);
                IBakedModel model = mc.func_175602_ab().func_184389_a(state);
                // Cutout is drawn without blending and translucent with source-alpha blending,
                // each as its own tessellated batch with depth writes on.
                for (net.minecraft.util.BlockRenderLayer layer : new net.minecraft.util.BlockRenderLayer[]
                        {net.minecraft.util.BlockRenderLayer.CUTOUT_MIPPED, net.minecraft.util.BlockRenderLayer.TRANSLUCENT}) {
                    ForgeHooksClient.setRenderLayer(layer);
                    GlStateManager.func_179089_o();
                    GlStateManager.func_179132_a(true);
                    if (layer == net.minecraft.util.BlockRenderLayer.TRANSLUCENT) {
                        GlStateManager.func_179147_l();
                        GlStateManager.func_179120_a(770, 771, 1, 0);
                    } else GlStateManager.func_179084_k();
                    net.minecraft.client.renderer.BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
                    buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
                    // Offsets vertices by minus the block position so the block lands in 0..1
                    // inside the orthographic view; the offset is reset after each draw.
                    buffer.func_178969_c(-tile.func_174877_v().func_177958_n(), -tile.func_174877_v().func_177956_o(),
                            -tile.func_174877_v().func_177952_p());
                    mc.func_175602_ab().func_175019_b()
                            .func_178267_a(mc.field_71441_e, model, extended, tile.func_174877_v(), buffer, false);
                    if (layer == net.minecraft.util.BlockRenderLayer.TRANSLUCENT) {
                        // Depth-sort translucent quads like stock translucent chunks do.
                        buffer.func_181674_a(0.5F, 0.5F, 10F);
                    }
                    Tessellator.func_178181_a().func_78381_a();
                    buffer.func_178969_c(0, 0, 0);
                }
            } else {
                TEProgrammableGlass renderer = new TEProgrammableGlass();
                renderer.func_147497_a(net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147556_a);
                // Calls the tile renderer's private frame method through reflection at origin
                // 0,0,0; this throws if the method name or parameter types do not match.
                java.lang.reflect.Method method = TEProgrammableGlass.class.getDeclaredMethod(
                        "renderSelectedFrame", TileEntityProgrammableGlass.class, IBlockState.class,
                        double.class, double.class, double.class);
                method.setAccessible(true);
                method.invoke(renderer, tile, state, 0D, 0D, 0D);
            }

            if (overlay != 0) {
                // Translucent pane in front of (1) or behind (2) the frame.
                mc.field_71460_t.func_175072_h();
                GlStateManager.func_179140_f();
                GlStateManager.func_179090_x();
                GlStateManager.func_179129_p();
                GlStateManager.func_179147_l();
                GlStateManager.func_179120_a(770, 771, 1, 0);
                GlStateManager.func_179132_a(false);
                net.minecraft.client.renderer.BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
                buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
                // The pane is RGB 80, 170, 230 with alpha 100, untextured and without depth
                // writes; z 1.2 or -0.2 puts it just outside the unit cube.
                double z = overlay == 1 ? 1.2 : -0.2;
                buffer.func_181662_b(0, 0, z).func_181669_b(80, 170, 230, 100).func_181675_d();
                buffer.func_181662_b(1, 0, z).func_181669_b(80, 170, 230, 100).func_181675_d();
                buffer.func_181662_b(1, 1, z).func_181669_b(80, 170, 230, 100).func_181675_d();
                buffer.func_181662_b(0, 1, z).func_181669_b(80, 170, 230, 100).func_181675_d();
                Tessellator.func_178181_a().func_78381_a();
            }
            // Waits for all GL work to finish before the pixels are read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(size, size, target);
        } finally {
            // Restores pass and layer, resets the buffer offset, frees the lightmap, pops both
            // matrices, deletes the target and rebinds the main framebuffer, even when rendering
            // throws.
            ForgeHooksClient.setRenderPass(previousPass);
            ForgeHooksClient.setRenderLayer(previousLayer);
            Tessellator.func_178181_a().func_178180_c().func_178969_c(0, 0, 0);
            mc.field_71460_t.func_175072_h();
            lightmap.func_147631_c();
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Every failure carries the same prefix, so failures from this check are easy to find in the
     * log.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("Glass frame chunks: " + message);
    }
}
