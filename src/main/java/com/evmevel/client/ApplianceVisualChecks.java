/*
 * Renders the mod's appliance blocks off-screen and checks the pixels and model data, throwing
 * IllegalStateException through need on the first failed check. run checks the texture picker's
 * device categories, then the world models of the four programmable presets, then six item icons
 * at two scales, and ends with checkAttachments. checkAttachments and checkMountedMap both draw
 * through attachments, which clears a shared-size framebuffer and turns the tile so that every
 * facing is seen from the same side. Each render saves matrix state before its try block and
 * restores it in finally, then rebinds the main framebuffer so later rendering is unaffected.
 */
package com.evmevel.client;

import com.evmevel.appliance.ApplianceCatalog;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.AppliancePresets;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityChipAppliance;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.model.pipeline.LightUtil;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

final class ApplianceVisualChecks {
    /**
     * Must stay equal to the clear colour in attachments: 0x20, 0x28 and 0x30 are 32, 40 and 48,
     * the values divided by 255 there; pixels of this colour count as empty.
     */
    private static final int BACKGROUND = 0x202830;

    /**
     * Every check in this class goes through here, so a failure carries the "Appliance visual: "
     * prefix plus the measured values put into why.
     */
    private static void need(boolean value, String why) {
        if (!value) throw new IllegalStateException("Appliance visual: " + why);
    }

    /**
     * Requires a quad to show a full 16 by 16 area of its sprite, so a face cut to a slab's
     * height, such as 16x8, fails.
     */
    private static void fullFaceUV(BakedQuad quad) {
        VertexFormat format = quad.getFormat();
        int uv = -1;
        // Keeps the last element that is a UV of index 0; if the format has none, uv stays -1 and
        // the check below fails.
        for (int i = 0; i < format.func_177345_h(); ++i)
            if (format.func_177348_c(i).func_177375_c() == VertexFormatElement.EnumUsage.UV
                    && format.func_177348_c(i).func_177369_e() == 0)
                uv = i;
        need(uv >= 0, "UV field");
        float[] values = new float[4];
        double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY, minV = minU, maxV = maxU;
        for (int vertex = 0; vertex < 4; ++vertex) {
            // Reads the raw UV of each of the four vertices, which the sprite calls below turn
            // into the values whose spread must be 16.
            LightUtil.unpack(quad.func_178209_a(), values, format, vertex, uv);
            double u = quad.func_187508_a().func_188537_a(values[0]);
            double v = quad.func_187508_a().func_188536_b(values[1]);
            minU = Math.min(minU, u); maxU = Math.max(maxU, u); minV = Math.min(minV, v); maxV = Math.max(maxV, v);
        }
        // The 0.01 tolerance absorbs float rounding; the message reports the measured spans, for
        // example 16.0x8.0 for a half-height side.
        need(Math.abs(maxU - minU - 16) < 0.01 && Math.abs(maxV - minV - 16) < 0.01,
                "whole authored face retained, including slab sides " + (maxU - minU) + "x" + (maxV - minV));
    }

    /**
     * Draws one tile into target and returns its pixels at target's size; callers must have set
     * the projection and saved the matrices first.
     */
    private static BufferedImage attachments(Minecraft mc, Framebuffer target,
            TileEntityChipAppliance tile, net.minecraft.util.EnumFacing facing) {
        target.func_147610_a(true);
        GlStateManager.func_179096_D();
        // Clears to the colour kept in BACKGROUND, so pixel scans can tell drawn content from
        // empty space.
        GlStateManager.func_179082_a(32f / 255f, 40f / 255f, 48f / 255f, 1f);
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179086_m(16384 | 256);
        GlStateManager.func_179126_j();
        GlStateManager.func_179140_f();
        GlStateManager.func_179106_n();
        GlStateManager.func_179141_d();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // Resets the shared buffer's offset to zero so the tile is drawn at the origin.
        Tessellator.func_178181_a().func_178180_c().func_178969_c(0, 0, 0);
        // Maps the facing to an angle: EAST 270, SOUTH 180, WEST 90, and anything else, including
        // NORTH, 0.
        int northAngle = facing == net.minecraft.util.EnumFacing.EAST ? 270
                : facing == net.minecraft.util.EnumFacing.SOUTH ? 180
                : facing == net.minecraft.util.EnumFacing.WEST ? 90 : 0;
        // Turns about the block's centre rather than its corner; the 180 - northAngle turn brings
        // every facing to the same view, for example EAST turns by -90, and the 12 degree tilt
        // about X shows the top face.
        GlStateManager.func_179137_b(.5, 0, .5);
        GlStateManager.func_179114_b(12f, 1, 0, 0);
        GlStateManager.func_179114_b(180 - northAngle, 0, 1, 0);
        GlStateManager.func_179137_b(-.5, 0, -.5);
        // A new renderer is built for each image and bound to the global dispatcher before it
        // draws.
        TEChipAppliance renderer = new TEChipAppliance();
        renderer.func_147497_a(net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147556_a);
        renderer.func_192841_a(tile, 0, 0, 0, 0, -1, 1);
        return net.minecraft.util.ScreenShotHelper.func_186719_a(target.field_147621_c, target.field_147618_d, target);
    }

    /**
     * Passes when the region where the map sits on the mounted scanner holds enough pixels of
     * exactly rgb, ignoring alpha.
     */
    static void checkMountedMap(Minecraft mc, java.io.File output, TileEntityChipAppliance tile, int rgb)
            throws Exception {
        Framebuffer target = new Framebuffer(192, 320, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Projection shared with checkAttachments, so both read pixel windows in the same frame.
        GlStateManager.func_179130_a(-.25, 1.25, 0, 2.5, -4, 4);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState renderState = new TurntableRenderState()) {
            GlStateManager.func_179089_o();
            // The facing comes from the block state in the tile's world, so the view turns to
            // match the placed block.
            net.minecraft.util.EnumFacing facing = (net.minecraft.util.EnumFacing)
                    tile.func_145831_w().func_180495_p(tile.func_174877_v())
                    .func_177229_b(BlockVandorDirectional.FACING);
            BufferedImage image = attachments(mc, target, tile, facing);
            ImageIO.write(image, "png", new java.io.File(output, "scanner-mounted-map.png"));
            int pixels = 0;
            // The window covers 96 by 42 pixels, 4032 in all; the 900 threshold asks that over a
            // fifth of it show the map colour.
            for (int y = 160; y < 202; ++y) for (int x = 48; x < 144; ++x)
                if ((image.getRGB(x, y) & 0x00FFFFFF) == (rgb & 0x00FFFFFF)) ++pixels;
            need(pixels > 900, "actual map pixels face upward and cover the frame: " + pixels);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
        System.out.println("[evmevel] scanner-mounted-map PASS actual map pixels on the scanner with back-face culling");
    }

    /**
     * For each appliance and facing, checks that the button stays narrow and centred whether
     * pressed or not, and that a book in the scanner appears only inside the top frame.
     */
    private static void checkAttachments(Minecraft mc, java.io.File output, BlockPos pos) throws Exception {
        Framebuffer target = new Framebuffer(192, 320, true);
        GL11.glMatrixMode(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-.25, 1.25, 0, 2.5, -4, 4);
        GL11.glMatrixMode(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState renderState = new TurntableRenderState()) {
            for (String id : new String[] {"printer", "scanner"}) for (net.minecraft.util.EnumFacing facing : net.minecraft.util.EnumFacing.field_176754_o) {
                IBlockState state = Block.func_149684_b("evmevel:" + id).func_176223_P()
                        .func_177226_a(BlockVandorDirectional.FACING, facing);
                // Removing the old block first means each setting creates a fresh tile for the new
                // state, so no state carries over from the last facing.
                mc.field_71441_e.func_175698_g(pos);
                mc.field_71441_e.func_180501_a(pos, state, 2);
                TileEntityChipAppliance tile = (TileEntityChipAppliance) mc.field_71441_e.func_175625_s(pos);
                // Baseline image of the freshly placed tile, used for the book comparisons below.
                BufferedImage empty = attachments(mc, target, tile, facing);
                for (boolean pressed : new boolean[] {false, true}) {
                    // A pressed button lasts until 8 ticks past the current world time; 0 marks it
                    // released.
                    tile.pressedUntil = pressed ? mc.field_71441_e.func_82737_E() + 8 : 0;
                    BufferedImage image = attachments(mc, target, tile, facing);
                    // If nothing is found, min stays 192 and max -1, so the width test max - min
                    // >= 18 fails and an invisible button is reported.
                    int min = 192, max = -1;
                    for (int y = 210; y < 260; ++y) for (int x = 96; x < 192; ++x)
                        if ((image.getRGB(x, y) & 0x00FFFFFF) != BACKGROUND) {
                            min = Math.min(min, x); max = Math.max(max, x);
                        }
                    need(min >= 110 && max <= 150 && max - min >= 18,
                            id + " " + facing + " button width/center " + min + ".." + max);
                }
                if (tile.scanner()) {
                    // Released so that only the book differs from the baseline.
                    tile.pressedUntil = 0;
                    for (net.minecraft.item.Item book : new net.minecraft.item.Item[] {Items.field_151164_bB, Items.field_151134_bR}) {
                        // Slot 1 holds the book; the second pass replaces the first book rather
                        // than adding to it.
                        tile.func_70299_a(1, new net.minecraft.item.ItemStack(book));
                        BufferedImage image = attachments(mc, target, tile, facing);
                        int changed = 0;
                        // Rows from 205 down are left out, so the button area cannot count as a
                        // change.
                        for (int y = 0; y < 205; ++y) for (int x = 0; x < 192; ++x)
                            if (image.getRGB(x, y) != empty.getRGB(x, y)) {
                                // Every changed pixel must lie in the top frame, so a book drawn
                                // elsewhere fails right away, not just when counted.
                                need(y >= 164 && y <= 196 && x >= 54 && x <= 138,
                                        "book is seated within the top frame " + facing + " " + x + "," + y);
                                ++changed;
                            }
                        need(changed > 30, "visible top-mounted book " + facing);
                        // Only one image is kept, the north-facing scanner with the second book.
                        if (facing == net.minecraft.util.EnumFacing.NORTH && book == Items.field_151134_bR)
                            ImageIO.write(image, "png", new java.io.File(output, "scanner-attachments.png"));
                    }
                }
            }
        } finally {
            GL11.glMatrixMode(5888);
            GlStateManager.func_179121_F();
            GL11.glMatrixMode(5889);
            GlStateManager.func_179121_F();
            GL11.glMatrixMode(5888);
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            // Clears the test position even after a failure, since run reuses it.
            mc.field_71441_e.func_175698_g(pos);
        }
        System.out.println("[evmevel] device-attachments PASS both buttons pressed and released, written and enchanted books, four facings");
    }

    static void run(Minecraft mc, java.io.File output) throws Exception {
        // Fixed world position shared by the model checks and by checkAttachments.
        BlockPos pos = new BlockPos(46, 90, 40);
        HousingTextureList picker = HousingTextureList.forHousing(0, 0, 180, 0, 8, "");
        // Reads the private categories field by reflection, so renaming that field breaks this
        // check when it runs.
        List<?> categories = (List<?>) ReflectionHelper.getPrivateValue(
                HousingTextureList.class, picker, "categories");
        for (String label : ApplianceCatalog.LABELS)
            need(categories.contains("Devices/" + label), "actual texture picker contains Devices/" + label);
        for (int i = 0; i < 4; ++i) {
            // Presets 0 and 1 are checked on the slab block, 2 and 3 on the full block.
            Block block = i < 2 ? ModBlocks.PROGRAMMABLE_SLAB : ModBlocks.PROGRAMMABLE_BLOCK;
            IBlockState state = block.func_176223_P();
            mc.field_71441_e.func_175698_g(pos);
            mc.field_71441_e.func_180501_a(pos, state, 2);
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(pos);
            // Merges the preset's BlockEntityTag over the tile's own saved data and loads it back,
            // so the tile holds exactly what placing that preset item would give.
            net.minecraft.nbt.NBTTagCompound saved = tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
            saved.func_179237_a(AppliancePresets.stack(i).func_179543_a("BlockEntityTag"));
            tile.func_145839_a(saved);
            IBlockState extended = block.getExtendedState(state, mc.field_71441_e, pos);
            IBakedModel model = mc.func_175602_ab().func_184389_a(state);
            Set<String> sprites = new HashSet<>();
            // f = -1 asks for the quads with no side, then 0 to 5 each side, so every quad the
            // model returns is checked for a full-face UV.
            for (int f = -1; f < 6; ++f) for (BakedQuad quad : model.func_188616_a(extended,
                    f < 0 ? null : EnumFacing.func_82600_a(f), 0)) {
                sprites.add(quad.func_187508_a().func_94215_i());
                fullFaceUV(quad);
            }
            // Each of the six faces must use the catalogue's texture for this preset; the message
            // lists the sprites found.
            for (int f = 0; f < 6; ++f)
                need(sprites.contains("evmevel:blocks/" + ApplianceCatalog.texture(i, f)),
                        "actual programmable world face " + i + " " + f + " " + sprites);
            mc.field_71441_e.func_175698_g(pos);
        }

        try (TurntableRenderState renderState = new TurntableRenderState()) {
            // Indices below 4 use preset stacks and the rest look up block items by catalogue id;
            // each is drawn at 1x and 4x.
            for (int i = 0; i < 6; ++i) for (int scale : new int[] {1, 4}) {
                ItemStack stack = i < 4 ? AppliancePresets.stack(i)
                        : new ItemStack(Block.func_149684_b("evmevel:" + ApplianceCatalog.IDS[i]));
                Framebuffer fb = new Framebuffer(20 * scale, 20 * scale, true);
                GlStateManager.func_179128_n(5889);
                GlStateManager.func_179094_E();
                GlStateManager.func_179096_D();
                // The 20-unit projection fills a framebuffer of 20 * scale pixels, so the bounds
                // below are written in units times scale.
                GlStateManager.func_179130_a(0, 20, 20, 0, -1000, 1000);
                GlStateManager.func_179128_n(5888);
                GlStateManager.func_179094_E();
                try {
                    fb.func_147610_a(true);
                    GlStateManager.func_179096_D();
                    GlStateManager.func_179082_a(13f / 255f, 17f / 255f, 24f / 255f, 1f);
                    GlStateManager.func_179132_a(true);
                    GlStateManager.func_179086_m(16384 | 256);
                    GlStateManager.func_179126_j();
                    GlStateManager.func_179141_d();
                    RenderHelper.func_74520_c();
                    mc.func_175599_af().func_180450_b(stack, 2, 2);
                    // Waits for drawing to finish before the pixels are read back.
                    GL11.glFinish();
                    BufferedImage image = net.minecraft.util.ScreenShotHelper.func_186719_a(20 * scale, 20 * scale, fb);
                    int minX = 20 * scale, minY = minX, maxX = -1, maxY = -1, count = 0;
                    // 0x0D1118 is the icon clear colour set above
                    for (int y = 0; y < image.getHeight(); ++y) for (int x = 0; x < image.getWidth(); ++x)
                        if ((image.getRGB(x, y) & 0x00FFFFFF) != 0x0D1118) {
                            minX = Math.min(minX, x); minY = Math.min(minY, y);
                            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); ++count;
                        }
                    // At scale 4 the icon needs over 192 pixels different from the clear colour,
                    // 12 per unit squared.
                    need(count > 12 * scale * scale, "nonempty icon");
                    // Keeps a 3-unit margin on every side: at scale 4 all drawn pixels must fall
                    // between 12 and 67 on both axes.
                    need(minX >= 3 * scale && minY >= 3 * scale && maxX < 17 * scale && maxY < 17 * scale,
                            "all-side inventory padding " + i + " " + scale + " " + minX + "," + minY + ".." + maxX + "," + maxY);
                    ImageIO.write(image, "png", new java.io.File(output, "appliance-icon-" + i + "-" + scale + ".png"));
                } finally {
                    GlStateManager.func_179121_F();
                    GlStateManager.func_179128_n(5889);
                    GlStateManager.func_179121_F();
                    GlStateManager.func_179128_n(5888);
                    fb.func_147608_a();
                    mc.func_147110_a().func_147610_a(true);
                }
            }
        }
        // Runs last, after the icon checks close their render state, and shares pos with the model
        // checks.
        checkAttachments(mc, output, pos);
        System.out.println("[evmevel] appliances-visual PASS actual per-face world meshes all6itemmodels padded1x4xicons");
    }
}
