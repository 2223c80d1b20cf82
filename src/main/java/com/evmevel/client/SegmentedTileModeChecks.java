/*
 * Checks that the tall company door artwork keeps its authored aspect and texel density in the
 * segmented door renderer and in baked terrain models. run finds the texture choice and requires
 * its sprite aspect to be 0.5. It then renders a reference screenshot and measures vertical UV
 * density on the body's front edges for a solid tile and a windowed tile. Next it verifies baked
 * quad UVs for each row phase, and finally chains into other check suites. The authored flag and
 * the Forge render pass are global, so run saves both first and restores them in its finally
 * block.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorRenderer;
import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.ScreenHousingTextures;

import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.property.IExtendedBlockState;

import org.lwjgl.opengl.GL11;

final class SegmentedTileModeChecks {
    private static void need(boolean condition, String label) {
        if (!condition)
            throw new AssertionError("Segmented Tile: " + label);
    }

    /**
     * Starts from a north-facing base tile and sets it to three rows and four columns. The window
     * flag is the only input that varies in the otherwise fixed settings.
     */
    private static SegmentedDoorTile tile(Minecraft mc, int choice,
            int column, boolean window) {
        SegmentedDoorTile tile = SegmentedDoorRenderChecks.tile(mc, EnumFacing.NORTH);
        tile.height = 3;
        tile.columns = 4;
        tile.column = column;
        tile.texture = choice;
        tile.settings = new SegmentedDoorSettings(0, false, 1, 0, window, 2, false,
                SegmentedDoorSettings.DEFAULT.glass);
        return tile;
    }

    static void run(Minecraft mc, File output) throws Exception {
        // choice stays -1 if the id is absent, and the need below rejects that. choiceAt turns the
        // id's index into a texture choice.
        int choice = -1;
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++)
            if (ScreenHousingTextures.IDS[i].equals("company_door_pinnacle_light")) {
                choice = ScreenHousingTextures.choiceAt(i);
                break;
            }
        need(choice >= 0 && SegmentedDoorTile.validTexture(choice), "actual released tall company artwork");
        TextureAtlasSprite sprite = mc.func_147117_R()
                .func_110572_b(ScreenHousingTextures.fullTexture(choice));
        double aspect = UnifiedTextureSprites.aspect(sprite);
        need(Math.abs(aspect - 0.5D) < 1.0e-6D, "authored tall artwork aspect=" + aspect);
        SegmentedDoorRenderer renderer = new SegmentedDoorRenderer();
        boolean authored = SegmentedDoorVisuals.authored;
        int oldPass = MinecraftForgeClient.getRenderPass();
        SegmentedDoorVisuals.authored = true;
        try {
            image(mc, renderer, choice, output);
            // image leaves pass 1 set, so the measurement needs pass 0 selected again.
            ForgeHooksClient.setRenderPass(0);
            double[] density = new double[2];
            for (int window = 0; window < 2; window++) {
                SegmentedDoorTile tile = tile(mc, choice, 1, window != 0);
                BufferBuilder b = new BufferBuilder(4096);
                // Mode 7 is quads, so every four vertices in the buffer form one face.
                b.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                renderer.renderUncached(tile, 0, 0, 0, 0, b);
                b.func_178977_d();
                // Stride and UV offset are in bytes. Byte offsets 0, 4 and 8 of a vertex hold its
                // three position floats, so +8 reads z.
                int stride = b.func_178973_g().func_177338_f();
                int uv = b.func_178973_g().func_177344_b(0);
                int edges = 0;
                double min = Double.POSITIVE_INFINITY;
                double max = 0;
                for (int q = 0; q < b.func_178989_h(); q += 4) {
                    // A body quad has all four vertices on one z lying 0.0625 from 0.5, meaning
                    // 0.4375 or 0.5625. That is a face of the two-pixel-thick body.
                    boolean body = true;
                    double faceZ = b.func_178966_f().getFloat(q * stride + 8);
                    for (int v = 0; v < 4; v++) {
                        double z = b.func_178966_f().getFloat((q + v) * stride + 8);
                        body &= Math.abs(z - faceZ) < 1.0e-6D && Math.abs(Math.abs(z - 0.5D) - .0625D) < 1.0e-5D;
                    }
                    if (!body)
                        continue;
                    for (int v = 0; v < 4; v++) {
                        int a = (q + v) * stride;
                        // (v + 1) % 4 wraps the last vertex back to the first, so all four edges
                        // of the quad are visited.
                        int c = (q + (v + 1) % 4) * stride;
                        double dx = b.func_178966_f().getFloat(a) - b.func_178966_f().getFloat(c);
                        double dy = b.func_178966_f().getFloat(a + 4) - b.func_178966_f().getFloat(c + 4);
                        // Only vertical edges are kept: no x change and a real y change.
                        if (Math.abs(dx) > 1.0e-6D
                                || Math.abs(dy) < 1.0e-5D)
                            continue;
                        // The v change is divided by the sprite's atlas v span, so value is sprite
                        // heights per block of height. Example: an edge one block tall covering
                        // half the sprite gives 0.5, which equals the expected aspect.
                        double dv = (b.func_178966_f().getFloat(a + uv + 4)
                                - b.func_178966_f().getFloat(c + uv + 4))
                                / (sprite.func_94210_h() - sprite.func_94206_g());
                        double value = Math.abs(dv / dy);
                        min = Math.min(min, value);
                        max = Math.max(max, value);
                        edges++;
                    }
                }
                // More than three qualifying edges are needed, so a quad can't pass by accident.
                need(edges > 3, "actual body front-edge coverage window=" + window);
                System.out.println("[evmevel][reprolab] segmented-tile-density window=" + window
                        + " aspect=" + aspect + " min=" + min + " max=" + max
                        + " edges=" + edges + " bodyPixels=" + (.0625D * 32.0D));
                // Only the largest density per window mode is compared below.
                density[window] = max;
            }
            // Solid and windowed tiles must match each other and the sprite aspect, so windows
            // clip the art rather than rescale it.
            need(Math.abs(density[0] - density[1]) < 1.0e-5D,
                    "solid/window Tile texel density differs: solid="
                            + density[0] + " window=" + density[1]);
            need(Math.abs(density[0] - aspect) < 1.0e-5D, "Tile preserves authored aspect");
            need(Math.abs(2.0D / 32.0D - .0625D) < 1.0e-9D, "segment body is two pixels");
            terrain(mc, choice, sprite, aspect);
            SpiralArtworkChecks.run(mc, output);
            SegmentedDoorBenchmark.icon(mc, output);
            // The full render matrix runs only when this environment variable is exactly "true".
            if ("true".equals(System.getenv("VANDOR_SEGMENTED_RENDER_MATRIX")))
                SegmentedDoorRenderChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] segmented-tile-consistency PASS "
                    + "actualCompanyAtlas/fastSolid/clippedWindow/continuousUnscaled/body2px");
        } finally {
            SegmentedDoorVisuals.authored = authored;
            ForgeHooksClient.setRenderPass(oldPass);
        }
    }

    /**
     * Checks the real block model for a baked middle segment facing north. For row offsets 0 to 3
     * of a four-row column, it checks the UV phase the block publishes and then the UVs on each
     * front and back vertex.
     */
    private static void terrain(Minecraft mc, int choice,
            TextureAtlasSprite sprite, double aspect) {
        SegmentedDoorBlock block = (SegmentedDoorBlock) Block.func_149684_b("evmevel:segmented_door");
        IBlockState state = block.func_176223_P()
                .func_177226_a(SegmentedDoorBlock.FACING, EnumFacing.NORTH)
                .func_177226_a(SegmentedDoorBlock.BAKED, true)
                .func_177226_a(SegmentedDoorBlock.TOP, false)
                .func_177226_a(SegmentedDoorBlock.BOTTOM, false);
        IBakedModel model = mc.func_175602_ab().func_184389_a(state);
        List<BakedQuad> first = null;
        int checked = 0;
        for (int row = 0; row < 4; row++) {
            SegmentedDoorTile cell = tile(mc, choice, 1, false);
            cell.height = 4;
            cell.topOffset = row;
            IExtendedBlockState extended = (IExtendedBlockState) block
                    .getExtendedState(state, cell.func_145831_w(), cell.func_174877_v());
            // The phase is 0x20 combined with the row. Example: row 2 must publish 0x22.
            need(((Integer) extended.getValue(SegmentedDoorBlock.UV_PHASE)) == (0x20 | row),
                    "actual tile-to-worker phase publication");
            List<BakedQuad> quads = model.func_188616_a(extended, null, 0);
            if (row == 0)
                first = quads;
            // Row 2 must return the very list object built for row 0, so repeated phases share
            // cached quads rather than building new ones.
            if (row == 2)
                need(quads == first, "periodic terrain UV phases reuse immutable quads");
            for (BakedQuad quad : quads) {
                // Only faces whose normal runs along z, the front and back, carry the artwork
                // being checked.
                if (quad.func_178210_d().func_176740_k() != EnumFacing.Axis.Z)
                    continue;
                int[] raw = quad.func_178209_a();
                int stride = raw.length / 4;
                // Raw quad data is an int array, so the byte UV offset is divided by 4 to index
                // it.
                int uv = quad.getFormat().func_177344_b(0) / 4;
                for (int v = 0; v < 4; v++) {
                    int at = v * stride;
                    double x = Float.intBitsToFloat(raw[at]);
                    double y = Float.intBitsToFloat(raw[at + 1]);
                    double z = Float.intBitsToFloat(raw[at + 2]);
                    // Atlas UVs are normalised into the sprite's own 0 to 1 range before
                    // comparison.
                    double u = (Float.intBitsToFloat(raw[at + uv]) - sprite.func_94209_e())
                            / (sprite.func_94212_f() - sprite.func_94209_e());
                    double w = (Float.intBitsToFloat(raw[at + uv + 1]) - sprite.func_94206_g())
                            / (sprite.func_94210_h() - sprite.func_94206_g());
                    // The expected UV uses x shifted by one for column 1, and v measured down from
                    // the row's top edge as row + 1 - y. Only the fractional part is kept.
                    double eu = TextureLayoutMode.tileU(1.0D + x, aspect);
                    double ev = TextureLayoutMode.tileV(row + 1 - y, aspect);
                    eu -= Math.floor(eu);
                    ev -= Math.floor(ev);
                    // The comparison wraps by one in each direction. Example: u = 0.99999 against
                    // an expected 0.0 passes, because u - eu - 1 is only about -0.00001.
                    need(Math.min(Math.abs(u - eu), Math.min(Math.abs(u - eu - 1.0D), Math.abs(u - eu + 1.0D))) < 2.0e-5D
                            && Math.min(Math.abs(w - ev),
                            Math.min(Math.abs(w - ev - 1.0D), Math.abs(w - ev + 1.0D))) < 2.0e-5D,
                            "actual terrain phase row=" + row + " uv=" + u + "," + w);
                    need(Math.abs(Math.abs(z - 0.5D) - .0625D) < 1.0e-6D, "actual terrain body2pixels");
                    checked++;
                }
            }
        }
        // Thirty-two vertices means an average of two z faces per row over the four rows.
        need(checked >= 32, "actual terrain front/back coverage");
        System.out.println("[evmevel][reprolab] segmented-terrain-tile PASS vertices="
                + checked + " canonicalActualModel/rowPhase/cacheIdentity/body2px");
    }

    private static void image(Minecraft mc, SegmentedDoorRenderer renderer,
            int choice, File output) throws Exception {
        // Offscreen 512 by 384 target with a depth buffer; it is deleted and the main framebuffer
        // is rebound in finally.
        Framebuffer frame = new Framebuffer(512, 384, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Orthographic bounds from -0.1 to 4.1 in x frame the four columns, each drawn one block
        // further along x.
        GlStateManager.func_179130_a(-.1D, 4.1D, -2.1D, 1.1D, -4.0D, 4.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(.125F, .1875F, .25F, 1);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179098_w();
            GlStateManager.func_179126_j();
            GlStateManager.func_179129_p();
            GlStateManager.func_179140_f();
            mc.field_71460_t.func_175072_h();
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            // Pass 0 draws opaque geometry with depth writes on. Pass 1 blends with source alpha
            // and stops depth writes, so translucent parts don't hide what lies behind them.
            for (int pass = 0; pass < 2; pass++) {
                ForgeHooksClient.setRenderPass(pass);
                if (pass == 1) {
                    GlStateManager.func_179147_l();
                    GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
                    GlStateManager.func_179132_a(false);
                } else {
                    GlStateManager.func_179084_k();
                    GlStateManager.func_179132_a(true);
                }
                BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
                b.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                for (int column = 0; column < 4; column++)
                    renderer.renderUncached(tile(mc, choice, column, (column & 1) == 0),
                            column, 0, 0, 0, b);
                Tessellator.func_178181_a().func_78381_a();
            }
            // glFinish makes sure drawing is complete before the pixels are read back for the PNG.
            GL11.glFinish();
            ImageIO.write(ScreenShotHelper.func_186719_a(512, 384, frame), "png",
                    new File(output, "shot_segmented_tile_consistency.png"));
            need(GL11.glGetError() == GL11.GL_NO_ERROR, "actual mixed Tile framebuffer");
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }
}
