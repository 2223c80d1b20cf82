/*
 * Renders solid glass inserts into offscreen images and fails if a lit frame does not brighten
 * them. For each of two light-frame colours it first checks GlassInsertLighting.block over tints,
 * framed flags and material choices. It then builds regular and diagonal grids of one and four
 * cells in a temporary VehicleWorld, captures them with the lit frame, clears every frame layer
 * and captures again. Both PNGs go to the output folder and the lit one must be clearly brighter;
 * the first failed condition throws, so the summary prints only when every case passes.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

/** Rendered checks that solid glass inserts are backlit by lit frames. */
final class GlassInsertLightingChecks {
    static void run(Minecraft mc, File out) throws Exception {
        // A negative index means the hull texture is missing, and the fixture check below then
        // stops the run.
        int material = ScreenHousingTextures.screenIndex("light_alloy_hull");
        int cases = 0;
        require(material >= 0, "solid material fixture");
        for (String color : new String[] { "cyan", "amber" }) {
            int layer = ScreenHousingTextures.screenIndex("frames/frames-door-window/lights-" + color + "-1");
            FrameAppearance frame = new FrameAppearance();
            frame.front = layer;
            require(layer >= 0 && frame.light() > 0, "light frame fixture");
            for (int tint = 0; tint < 4; tint++) {
                for (boolean framed : new boolean[] { false, true }) {
                    for (int selected : new int[] { -1, material }) {
                        // Only the framed, material-selected, tint 3 combination expects 240. For
                        // example, tint 3, framed, selected = material gives 240, while the same
                        // with selected = -1 or tint 2 stays at the original 32. This pins
                        // GlassMaterials.opaque to true for this material at tint 3 and false at
                        // tints 0 to 2.
                        int expected = framed && tint == 3 && selected >= 0 ? 240 : 32;
                        require(GlassInsertLighting.block(32, selected, tint, framed, frame) == expected,
                                "lighting eligibility");
                    }
                }
            }
            for (boolean diagonal : new boolean[] { false, true }) {
                for (int size : new int[] { 1, 2 }) {
                    Block block = diagonal ? ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS
                            : Block.func_149684_b("evmevel:programmable_glass");
                    List<VehicleStructure.Cell> cells = new ArrayList<>();
                    for (int y = 0; y < size; y++) {
                        for (int x = 0; x < size; x++) {
                            TileEntity tile;
                            if (diagonal) {
                                TileEntityAnimatedScreenSelector e = new TileEntityAnimatedScreenSelector();
                                e.setGlassMaterial(material);
                                e.setGlassAppearance(3, true);
                                e.setGlassLayout(false, true);
                                e.setDiagonalGeometry(1, 0);
                                tile = e;
                            } else {
                                TileEntityProgrammableGlass e = new TileEntityProgrammableGlass();
                                e.setMaterial(material);
                                e.setAppearance(3, true);
                                e.setJoin(true);
                                tile = e;
                            }
                            // Cells form a size×size grid in x and y, and diagonal cells also step
                            // z with y, so a 2×2 diagonal grid sits at z 0 and 1.
                            tile.func_174878_a(new BlockPos(x, y, diagonal ? y : 0));
                            // The lights layer is set on the front frame before the tile is
                            // written to NBT on the next line.
                            FrameAppearance.of(tile).front = layer;
                            cells.add(new VehicleStructure.Cell(tile.func_174877_v(), block.func_176223_P(),
                                    tile.func_189515_b(new NBTTagCompound())));
                        }
                    }
                    VehicleWorld world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
                    try {
                        GlassSurfaceGroups.Layout owner =
                                GlassSurfaceGroups.layout(world.tiles.values().iterator().next());
                        // The first tile's layout must span size columns and size rows, showing
                        // every cell joined into one surface; a 2×2 case reporting 1×1 fails here
                        // before any rendering.
                        require(owner.columns == size && owner.rows == size,
                                "joined insert fixture " + owner.key());
                        BufferedImage lit = capture(mc, world, size);
                        for (TileEntity tile : world.tiles.values()) {
                            // The unlit control differs from the lit capture only in these cleared
                            // frame layers, so any brightness gap comes from the frame.
                            FrameAppearance.of(tile).front = -1;
                            FrameAppearance.of(tile).interior = -1;
                            FrameAppearance.of(tile).exterior = -1;
                        }
                        GlassMaterials.changed();
                        BufferedImage unlit = capture(mc, world, size);
                        String name = "glass-insert-" + color + "-" + (diagonal ? "diagonal" : "regular")
                                + "-" + size + "x" + size;
                        ImageIO.write(lit, "png", new File(out, name + "-lit.png"));
                        ImageIO.write(unlit, "png", new File(out, name + "-unlit.png"));
                        double litQ = brightness(lit, size);
                        double unlitQ = brightness(unlit, size);
                        // Brightness is an average channel level from 0 to 255, so lit must beat
                        // unlit by more than 30 levels. For example, lit 80 against unlit 45
                        // passes, while lit 70 fails.
                        require(litQ > unlitQ + 30.0,
                                "solid insert not backlit: " + name + " lit=" + litQ + " unlit=" + unlitQ);
                        cases++;
                    } finally {
                        // Runs even when a check throws, releasing group data held for this
                        // temporary world.
                        GlassSurfaceGroups.unload(world);
                        TEAnimatedScreenSelector.unloadGroups(world);
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] glass-insert-lighting PASS rendered=" + cases
                + " cyan amber regular diagonal single joined opaque-material only"
                + " native-glass translucent bare negative-controls");
    }

    /**
     * Averages the red, green and blue bytes over a fixed 16×16 window at pixel coordinates 24 to
     * 39 from the top-left, the middle of the first 64-pixel block there. The 256 pixels give a
     * divisor of 768.
     */
    private static double brightness(BufferedImage image, int size) {
        double sum = 0;
        int count = 0;
        for (int y = 24; y < 40; y++) {
            for (int x = 24; x < 40; x++) {
                int rgb = image.getRGB(x, y);
                sum += ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
                count += 3;
            }
        }
        return sum / count;
    }

    /**
     * Draws every tile of the world through its tile renderer into a new framebuffer at 64 pixels
     * per block and reads it back as an image. The render pass, matrices and lightmap are restored
     * in finally, and the main framebuffer is rebound.
     */
    private static BufferedImage capture(Minecraft mc, VehicleWorld world, int size) {
        int pixels = size * 64;
        Framebuffer fbo = new Framebuffer(pixels, pixels, true);
        int old = MinecraftForgeClient.getRenderPass();
        DynamicTexture sky = new DynamicTexture(16, 16);
        int[] data = sky.func_110565_c();
        for (int y = 0; y < 16; y++) {
            // Grey ramp that varies only with x: column 0 is black and column 15 is 15*17 = 255 in
            // each channel, with alpha forced opaque.
            for (int x = 0; x < 16; x++) data[y * 16 + x] = 0xff000000 | ((x * 17) * 0x010101);
        }
        sky.func_110564_a();
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // One orthographic unit per block from 0 to size, so a 2×2 grid fills the 128-pixel
        // target.
        GlStateManager.func_179130_a(0, size, 0, size, -32, 32);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            fbo.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0, 0, 0, 1);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179106_n();
            GlStateManager.func_179140_f();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            Tessellator.func_178181_a().func_178180_c().func_178969_c(0, 0, 0);
            mc.field_71460_t.func_180436_i();
            // After the lightmap is enabled, its texture unit is rebound to the grey ramp, so a
            // drawn pixel's brightness follows its light value along the ramp rather than the
            // world's lightmap. The default unit is then made active again for the tile textures.
            GlStateManager.func_179138_g(OpenGlHelper.field_77476_b);
            GlStateManager.func_179144_i(sky.func_110552_b());
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            ForgeHooksClient.setRenderPass(0);
            TEProgrammableGlass regular = new TEProgrammableGlass();
            regular.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
            TEAnimatedScreenSelector diagonal = new TEAnimatedScreenSelector();
            diagonal.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
            // Tiles are dispatched by class: programmable glass goes to TEProgrammableGlass and
            // every other tile is cast to a screen selector, so the world must hold only these two
            // kinds. Each is drawn at its block position with partial ticks 0, destroy stage -1
            // and alpha 1.
            for (TileEntity tile : world.tiles.values()) {
                BlockPos p = tile.func_174877_v();
                if (tile instanceof TileEntityProgrammableGlass) {
                    regular.func_192841_a((TileEntityProgrammableGlass) tile,
                            p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), 0, -1, 1);
                } else {
                    diagonal.func_192841_a((TileEntityAnimatedScreenSelector) tile,
                            p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), 0, -1, 1);
                }
            }
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(pixels, pixels, fbo);
        } finally {
            ForgeHooksClient.setRenderPass(old);
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179138_g(OpenGlHelper.field_77476_b);
            GlStateManager.func_179144_i(0);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            sky.func_147631_c();
            // Modelview is popped first because it is still the active mode; then projection is
            // selected, popped and left as modelview, undoing both pushes made at the top.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            fbo.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Throws IllegalStateException, so the first failed condition ends the whole run.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Glass insert lighting: " + message);
    }
}
