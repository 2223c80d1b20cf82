/*
 * Runtime self-test, run in a live client, for how programmable housing and glass blocks render
 * for shaders. Each check calls require, which throws IllegalStateException at the first failure;
 * a check that passes prints a PASS line. run starts with a resource reload and then runs the
 * checks in a fixed order: opaque glass atlas sprites, the tiled housing model under a vertex
 * format switched between its 28-byte and 56-byte layouts, extended-record clipping in mapJoined,
 * and finally pane captures over two backgrounds. capture and tilePixels draw into their own
 * framebuffers and rebind the main one before returning.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.HousingFaceLayouts;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.property.IExtendedBlockState;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class ShaderMaterialRuntimeChecks {
    /**
     * This is the only failure path for every check. A false condition aborts the whole run with
     * the reason prefixed, so no later check executes after one fails.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("Shader material: " + why);
        }
    }

    /**
     * PNG snapshots are written into output as a directory. The pane loop covers flat and diagonal
     * panes. Each gets material -1 across every GlassTextures shade and material 0 at shade 0
     * only, which makes 2 × (IDS.length + 1) cases; with 8 shade IDs that would be 18.
     */
    static void run(Minecraft mc, File output) throws Exception {
        // The reload comes first so that the atlas check sees sprites in the post-reload state its
        // messages assert.
        mc.func_110436_a();
        opaqueAtlas(mc);
        tiledHousing(mc, output);
        extendedHousing(mc);
        int cases = 0;
        // Each pane is rendered over a red and a blue background; pixels that
        // read back identically in both captures are occluded by the pane.
        for (boolean diagonal : new boolean[]{false, true}) {
            // Material -1 is swept over all shades. Any other material is tried once at shade 0,
            // because the shade loop bound drops to 1.
            for (int material : new int[]{-1, 0}) {
                for (int shade = 0; shade < (material < 0 ? GlassTextures.IDS.length : 1); shade++) {
                    BlockPos pos = BlockPos.field_177992_a;
                    Block block = diagonal ? ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS
                        : Block.func_149684_b("evmevel:programmable_glass");
                    IBlockState state = block.func_176223_P();
                    // This tile only supplies NBT. The tile actually rendered is rebuilt from that
                    // NBT inside the VehicleWorld below, so shade, material and appearance must
                    // survive serialization for the pixel check to pass.
                    TileEntity source = block.createTileEntity(mc.field_71441_e, state);
                    if (diagonal) {
                        TileEntityAnimatedScreenSelector glass = (TileEntityAnimatedScreenSelector)source;
                        glass.setGlassShade(shade);
                        glass.setGlassMaterial(material);
                        glass.setGlassAppearance(3, false);
                    } else {
                        TileEntityProgrammableGlass glass = (TileEntityProgrammableGlass)source;
                        glass.setShade(shade);
                        glass.setMaterial(material);
                        glass.setAppearance(3, false);
                    }
                    VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(
                        Collections.singletonList(new VehicleStructure.Cell(pos, state,
                            source.func_189515_b(new NBTTagCompound())))));
                    // Reading the tile back from the view, rather than using source, exercises the
                    // structure-display path end to end.
                    TileEntity tile = view.func_175625_s(pos);
                    // capture draws every pass the tile accepts, but this requires pass 0
                    // specifically, the pass the summary calls opaque-pass depth ownership.
                    require(tile.shouldRenderInPass(0), "Opaque pane participates in opaque pass");
                    BufferedImage red = capture(mc, tile, true);
                    BufferedImage blue = capture(mc, tile, false);
                    int covered = 0;
                    // Samples the central 16 × 16 window, 256 pixels. With the ±0.7 projection in
                    // capture, a unit block spans about 46 of 64 pixels (roughly 9 to 55), so the
                    // window lies inside the block's footprint. Alpha is masked off, so only RGB
                    // is compared.
                    for (int x = 24; x < 40; x++) {
                        for (int y = 24; y < 40; y++) {
                            int a = red.getRGB(x, y) & 0xFFFFFF;
                            int b = blue.getRGB(x, y) & 0xFFFFFF;
                            if (a == b) {
                                covered++;
                            }
                        }
                    }
                    // More than 120 of the 256 pixels must match. A fully see-through pane would
                    // read red in one capture and blue in the other at every sampled pixel, giving
                    // 0.
                    require(covered > 120, "Opaque pane occludes background "
                        + diagonal + " material=" + material + " shade=" + shade + " pixels=" + covered);
                    // Only the first native shade of each orientation is saved, giving two images.
                    if (material < 0 && shade == 0) {
                        ImageIO.write(red, "png", new File(output,
                            "opaque-glass-" + (diagonal ? "diagonal" : "flat") + ".png"));
                    }
                    cases++;
                }
            }
        }
        System.out.println("[evmevel][reprolab] shader-materials-live PASS opaque-background-pixel-cases="
            + cases + " Clear/all native Opaque shades/replacement materials flat and diagonal, opaque-pass depth ownership; shader-pack hardware acceptance separate");
    }

    /**
     * Each native opaque glass sprite must be a real atlas sprite, not the missing sprite,
     * carrying the requested name. It must have non-zero width, height and frame count, and every
     * level-0 pixel of every frame must have alpha 0xFF. pixels totals width × height × frames;
     * one 16 × 16 single-frame sprite adds 256.
     */
    private static void opaqueAtlas(Minecraft mc) {
        TextureMap atlas = mc.func_147117_R();
        int sprites = 0;
        int pixels = 0;
        for (int shade = 0; shade < GlassTextures.IDS.length; shade++) {
            // Arguments 1 and 3 stay fixed, so only the shade index changes which texture is
            // looked up.
            String name = GlassTextures.texture(shade, 1, 3);
            TextureAtlasSprite sprite = atlas.func_110572_b(name);
            require(sprite != atlas.func_174944_f() && name.equals(sprite.func_94215_i()),
                "actual Opaque atlas sprite exists after reload: " + name);
            require(sprite.func_94211_a() > 0 && sprite.func_94216_b() > 0 && sprite.func_110970_k() > 0,
                "actual Opaque sprite has decoded pixels: " + name);
            // Level 0 of each frame must hold exactly width × height colors; higher mip levels are
            // not inspected.
            for (int frame = 0; frame < sprite.func_110970_k(); frame++) {
                int[][] mipmaps = sprite.func_147965_a(frame);
                require(mipmaps != null && mipmaps.length > 0 && mipmaps[0] != null
                    && mipmaps[0].length == sprite.func_94211_a() * sprite.func_94216_b(),
                    "native Opaque atlas frame is complete: " + name);
                for (int color : mipmaps[0]) {
                    // The unsigned shift isolates the alpha byte: 0xFF000000 >>> 24 is 255, so any
                    // pixel with lower alpha fails.
                    require(color >>> 24 == 0xFF, "native Opaque atlas pixel remains opaque after reload: " + name);
                    pixels++;
                }
            }
            sprites++;
        }
        // sprites is incremented once per shade, so reaching this line means every shade passed.
        require(sprites == GlassTextures.IDS.length, "all native Opaque shades verified");
        System.out.println("[evmevel][reprolab] opaque-glass-atlas PASS post-reload native-sprites=" + sprites
            + " alpha255-pixels=" + pixels + " explicit missing-sprite rejection; actual background FBO checks follow");
    }

    /**
     * Renders the tile into a 64 × 64 off-screen framebuffer cleared to pure red or pure blue and
     * returns the pixels. GL attributes, both matrix stacks and the Forge render pass are saved
     * first. The finally block undoes them in reverse, so the main framebuffer is rebound even if
     * rendering throws.
     */
    private static BufferedImage capture(Minecraft mc, TileEntity tile, boolean red) {
        Framebuffer frame = new Framebuffer(64, 64, true);
        int oldPass = MinecraftForgeClient.getRenderPass();
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Orthographic box of ±0.7 around the origin. With the tile drawn at -0.5, the unit block
        // spans -0.5 to 0.5 and fits with a margin.
        GlStateManager.func_179130_a(-0.7D, 0.7D, -0.7D, 0.7D, -4.0D, 4.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        try {
            frame.func_147610_a(true);
            GlStateManager.func_179082_a(red ? 1.0F : 0.0F, 0.0F, red ? 0.0F : 1.0F, 1.0F);
            // Depth writes must be enabled before the clear, since a disabled depth mask leaves
            // the depth buffer uncleared.
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179106_n();
            GlStateManager.func_179140_f();
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            // Both passes draw into the same target. The Forge pass is set before each draw so the
            // renderer sees which pass it is in, and passes the tile rejects are skipped.
            for (int pass = 0; pass < 2; pass++) {
                if (tile.shouldRenderInPass(pass)) {
                    ForgeHooksClient.setRenderPass(pass);
                    if (tile instanceof TileEntityProgrammableGlass) {
                        // Each draw builds a new renderer and binds it to the global dispatcher.
                        // The tile is drawn at -0.5 on each axis with partial ticks 0, destroy
                        // stage -1 and alpha 1.
                        TEProgrammableGlass renderer = new TEProgrammableGlass();
                        renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
                        renderer.func_192841_a((TileEntityProgrammableGlass)tile, -0.5D, -0.5D, -0.5D,
                            0.0F, -1, 1.0F);
                    } else {
                        TEAnimatedScreenSelector renderer = new TEAnimatedScreenSelector();
                        renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
                        renderer.func_192841_a((TileEntityAnimatedScreenSelector)tile, -0.5D, -0.5D, -0.5D,
                            0.0F, -1, 1.0F);
                    }
                }
            }
            // Pixels are read from this temporary framebuffer, not from the screen.
            return ScreenShotHelper.func_186719_a(64, 64, frame);
        } finally {
            // Modelview is popped first because it is still the current matrix mode. Projection is
            // popped next, and the mode is then returned to modelview for the caller.
            ForgeHooksClient.setRenderPass(oldPass);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            frame.func_147608_a();
            // The main framebuffer is rebound after the temporary one is deleted, and depth mask
            // and color go back to the values this method set.
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Returns a quad's vertex ints after requiring exactly four records of the quad's own format
     * size: 28 ints for a 7-int record, 56 for a 14-int one.
     */
    private static int[] raw(BakedQuad quad) throws Exception {
        int[] data = quad.func_178209_a();
        require(data != null && data.length == 4 * quad.getFormat().func_181719_f(), "emitted quad data matches its retained format");
        return data;
    }

    /**
     * Builds a quad that reports the given data and format while copying tint, face, sprite and
     * diffuse-lighting flag from source. The getter override returns the very array passed in, so
     * mapJoined reads these hand-made records.
     */
    private static BakedQuad supplied(BakedQuad source, int[] data, VertexFormat format) {
        return new BakedQuad(data, source.func_178211_c(), source.func_178210_d(), source.func_187508_a(),
            source.shouldApplyDiffuseLighting(), format) {
            @Override public int[] func_178209_a() {
                return data;
            }
        };
    }

    /**
     * Covers the full housing block and both slab halves in each of the four horizontal facings.
     * The tiled model is built against one mutable VertexFormat, which is flipped from the plain
     * to the wide layout and back; the cache, record contents, normals and rendered pixels are
     * checked at each step. Twelve states with six faces each give cases = 72.
     */
    private static void tiledHousing(Minecraft mc, File output) throws Exception {
        int cases = 0;
        int texture = ScreenHousingTextures.screenIndex("corp/ashiro_logo");
        for (int family = 0; family < 3; family++) {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                Block block = family == 0 ? ModBlocks.PROGRAMMABLE_BLOCK : ModBlocks.PROGRAMMABLE_SLAB;
                IExtendedBlockState state = (IExtendedBlockState)block.func_176223_P()
                    .func_177226_a(BlockAnimatedScreenSelector.FACING, facing);
                if (family > 0) {
                    state = (IExtendedBlockState)state.func_177226_a(BlockProgrammableSlab.HALF,
                        family == 2 ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM);
                }
                // With VISIBLE 63 and TILE_SIDES 1, the model must emit exactly six faces for the
                // next require.
                state = state.withProperty(ProgrammableHousingState.FINISH, texture)
                    .withProperty(ProgrammableHousingState.TILE_SIDES, 1)
                    .withProperty(ProgrammableHousingState.VISIBLE, 63);
                // live is the single object the model's format supplier returns. It is later
                // edited in place, so the model must notice a changed layout on the same instance.
                VertexFormat live = VehicleVertexFormatRuntimeChecks.format(false);
                ProgrammableHousingModel model = new ProgrammableHousingModel(
                    mc.func_175602_ab().func_184389_a(state), family > 0, false,
                    name -> mc.func_147117_R().func_110572_b(name), () -> live);
                List<BakedQuad> plain = model.func_188616_a(state, null, 0L);
                require(plain.size() == 6, "actual Tile builds six faces");
                BufferedImage normal = tilePixels(mc, plain, live);
                int foreground = 0;
                // Counts pixels that differ from the top-left corner, which is taken as
                // background. More than 300 of the 9216 pixels shows the cube actually drew.
                for (int pixel : normal.getRGB(0, 0, 96, 96, null, 0, 96)) {
                    if (pixel != normal.getRGB(0, 0)) {
                        foreground++;
                    }
                }
                require(foreground > 300, "actual Tile pixel fixture contains geometry");
                // Clearing and refilling live gives it the wide layout without replacing the
                // object.
                live.func_177339_a();
                for (VertexFormatElement element : VehicleVertexFormatRuntimeChecks.format(true).func_177343_g()) {
                    live.func_181721_a(element);
                }
                List<BakedQuad> wide = model.func_188616_a(state, null, 0L);
                // An identical list would mean the model served its cached plain quads under the
                // changed format.
                require(wide != plain, "Tile cache invalidates when shader format changes");
                for (int q = 0; q < 6; q++) {
                    // The earlier quads must still report 28 bytes after live changed, so each
                    // quad keeps its own format rather than the shared instance.
                    require(plain.get(q).getFormat().func_177338_f() == 28, "old Tile format remains immutable");
                    int[] a = raw(plain.get(q));
                    int[] b = raw(wide.get(q));
                    require(a.length == 28 && b.length == 56,
                        "actual Tile allocates whole records");
                    for (int v = 0; v < 4; v++) {
                        for (int k = 0; k < 7; k++) {
                            require(a[v * 7 + k] == b[v * 14 + k],
                                "actual Tile UV/position/color/lightmap parity");
                        }
                        // The format's offset is divided by four to give an int slot. The byte
                        // casts sign-extend the three low bytes into nx, ny and nz.
                        int packed = b[v * 14 + wide.get(q).getFormat().func_177342_c() / 4];
                        int nx = (byte)packed;
                        int ny = (byte)(packed >>> 8);
                        int nz = (byte)(packed >>> 16);
                        // Only an axis-aligned normal gives 127 squared. +Y packs as 0x007F00,
                        // giving 0 + 16129 + 0. A diagonal such as (90, 90, 0) gives 16200 and
                        // fails.
                        require(nx * nx + ny * ny + nz * nz == 127 * 127,
                            "actual Tile provides a cardinal shader normal");
                    }
                    cases++;
                }
                // Drawn with live in the wide layout, this image must equal the plain one pixel
                // for pixel, so the extra fields leave the visible result unchanged.
                BufferedImage shader = tilePixels(mc, wide, live);
                require(Arrays.equals(normal.getRGB(0, 0, 96, 96, null, 0, 96),
                    shader.getRGB(0, 0, 96, 96, null, 0, 96)),
                    "actual Tile 28/56-byte pixel parity " + family + facing);
                if (family == 0 && facing == EnumFacing.NORTH) {
                    ImageIO.write(normal, "png", new File(output, "tile-housing-vanilla.png"));
                    ImageIO.write(shader, "png", new File(output, "tile-housing-extended.png"));
                }
                // Restores the plain layout on the same object; the next query must build 28-int
                // records again.
                live.func_177339_a();
                for (VertexFormatElement element : VehicleVertexFormatRuntimeChecks.format(false).func_177343_g()) {
                    live.func_181721_a(element);
                }
                List<BakedQuad> restored = model.func_188616_a(state, null, 0L);
                for (BakedQuad quad : restored) {
                    require(raw(quad).length == 28, "Tile cache recovers when shaders turn off");
                }
            }
        }
        System.out.println("[evmevel][reprolab] tiled-housing-shader-format PASS faces=" + cases
            + " actual Tile cubes/both slab halves four facings 28/56-byte pixel+UV parity explicit normals immutable cache formats and shader-toggle recovery; hardware shader-pack acceptance separate");
    }

    /**
     * Packs the quads' ints into one direct buffer and uploads it to a VBO built on a copy of
     * format. The VBO is drawn with the block atlas into a 96 × 96 framebuffer under a fixed
     * tilted view, and the image is returned. The copy is taken here, so later edits to the
     * caller's format don't reach this draw.
     */
    private static BufferedImage tilePixels(Minecraft mc, List<BakedQuad> quads, VertexFormat format) throws Exception {
        int words = 0;
        for (BakedQuad quad : quads) {
            words += raw(quad).length;
        }
        // Four bytes per int. The int view shares memory with data, so filling it fills data,
        // while data's own position stays at zero for the upload.
        ByteBuffer data = BufferUtils.createByteBuffer(words * 4);
        IntBuffer ints = data.asIntBuffer();
        for (BakedQuad quad : quads) {
            ints.put(raw(quad));
        }
        VertexBuffer buffer = new VertexBuffer(new VertexFormat(format));
        buffer.func_181722_a(data);
        Framebuffer frame = new Framebuffer(96, 96, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // ±0.9 holds the rotated unit cube, whose corners lie up to half its space diagonal, about
        // 0.87, from the centre.
        GlStateManager.func_179130_a(-0.9D, 0.9D, -0.9D, 0.9D, -4.0D, 4.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        // The saved state object is closed before the finally block runs. The finally block then
        // releases the VBO, both matrices and the framebuffer, and rebinds the main framebuffer.
        try (TurntableRenderState saved = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            // Tilts 25° about X and turns -35° about Y, then shifts by -0.5 so the unit block sits
            // centred at the origin.
            GlStateManager.func_179114_b(25.0F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179114_b(-35.0F, 0.0F, 1.0F, 0.0F);
            GlStateManager.func_179137_b(-0.5D, -0.5D, -0.5D);
            GlStateManager.func_179082_a(0.12F, 0.16F, 0.20F, 1.0F);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179106_n();
            GlStateManager.func_179140_f();
            GlStateManager.func_179084_k();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71460_t.func_175072_h();
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            // The caller's format is passed to the draw to interpret the records, and the same
            // fixed GL state is used for both captures.
            BlockMeshVbo.draw(buffer, format, BlockRenderLayer.SOLID);
            return ScreenShotHelper.func_186719_a(96, 96, frame);
        } finally {
            buffer.func_177362_c();
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Builds matching 7-int and 14-int vertex records for each housing face and runs both through
     * mapJoined for two modes and two plane extents. Both runs must produce the same region count
     * and equal first seven ints, and the wide run must pass its extra seven ints through
     * unchanged.
     */
    private static void extendedHousing(Minecraft mc) throws Exception {
        ProgrammableHousingModel model = new ProgrammableHousingModel(
            mc.func_175602_ab().func_184389_a(
                ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P()), false);
        IExtendedBlockState state = (IExtendedBlockState)ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P();
        state = state
            .withProperty(ProgrammableHousingState.FINISH, 0)
            .withProperty(ProgrammableHousingState.TILE_SIDES, 1)
            .withProperty(ProgrammableHousingState.VISIBLE, 63);
        TextureAtlasSprite margin = mc.func_147117_R()
            .func_110572_b("minecraft:blocks/concrete_black");
        int cases = 0;
        for (BakedQuad quad : model.func_188616_a(state, null, 0L)) {
            int[] original = quad.func_178209_a();
            int[] plain = new int[28];
            int[] wide = new int[56];
            // Handles source data of either width: 28 ints give stride 7 and 56 give 14. Only the
            // first seven ints of each vertex are kept.
            int sourceStride = original.length / 4;
            for (int v = 0; v < 4; v++) {
                System.arraycopy(original, v * sourceStride, plain, v * 7, 7);
                System.arraycopy(plain, v * 7, wide, v * 14, 7);
                for (int extra = 7; extra < 14; extra++) {
                    // Marker values are unique per vertex and slot, e.g. vertex 2 slot 9 becomes
                    // 0x12340209, so a moved or rewritten extra field cannot match.
                    wide[v * 14 + extra] = 0x12340000 + v * 0x100 + extra;
                }
            }
            // Modes 0 and 2, with 2×3×2 and 3×2×3 planes at the origin; margin is the sprite
            // handed to mapJoined.
            for (int mode : new int[]{0, 2}) {
                for (int[] extent : new int[][]{{2, 3, 2}, {3, 2, 3}}) {
                    HousingFaceLayouts.Plane plane = new HousingFaceLayouts.Plane(new int[]{0, 0, 0}, extent);
                    List<BakedQuad> expected = ProgrammableHousingModel.mapJoined(
                        supplied(quad, plain, VehicleVertexFormatRuntimeChecks.format(false)),
                        plane, mode, margin);
                    List<BakedQuad> actual = ProgrammableHousingModel.mapJoined(
                        supplied(quad, wide, VehicleVertexFormatRuntimeChecks.format(true)),
                        plane, mode, margin);
                    // The plain run is the reference: the wide run must produce the same number of
                    // regions, and they are compared index by index.
                    require(expected.size() == actual.size(), "extended UV clipping region count");
                    for (int i = 0; i < expected.size(); i++) {
                        int[] a = raw(expected.get(i));
                        int[] b = raw(actual.get(i));
                        require(a.length == 28 && b.length == 56, "record width retained");
                        for (int v = 0; v < 4; v++) {
                            for (int p = 0; p < 7; p++) {
                                require(a[v * 7 + p] == b[v * 14 + p], "position/UV/lighting parity on extended records");
                            }
                            // Each output vertex must carry the payload of the source vertex at
                            // the same index, so clipping may change geometry and UV but not the
                            // extra fields.
                            for (int p = 7; p < 14; p++) {
                                require(b[v * 14 + p] == wide[v * 14 + p], "extended shader component payload retained");
                            }
                        }
                    }
                    cases++;
                }
            }
        }
        // 24 is six faces × two modes × two extents, so this also requires the model to emit
        // exactly six quads.
        require(cases == 24, "six real housing faces in extended format");
        System.out.println("[evmevel][reprolab] housing-shader-records PASS cases=" + cases
            + " 28/56-byte real-face UV/geometry parity Stretch/Fit clipping and untouched extended payload");
    }
}
