/*
 * Renders the segmented_tile_spiral_aluminum_glazing housing texture over a 3x3 segmented door
 * into an offscreen 384x384 framebuffer, once for each of the three layout modes, and saves each
 * capture as a PNG in the output directory. During the opaque pass it reads back each emitted quad
 * lying on a front or back face plane and checks that its atlas coordinates follow either a
 * per-cell or a whole-grid projection, as TextureLayoutMode.fit decides. It then compares the
 * three captures pixel by pixel and prints a summary. Any failed check throws an AssertionError
 * through need.
 */
package com.evmevel.client;

import com.evmevel.render.TextureLayoutMode;
import com.evmevel.segmented.SegmentedDoorGeometry;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.segmented.SegmentedDoorWindows;
import com.evmevel.tiles.ScreenHousingTextures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.opengl.GL11;

final class SpiralArtworkChecks {
    /**
     * Every check in run goes through this, so the first failure aborts the run with its reason
     * prefixed.
     */
    private static void need(boolean value, String why) { if (!value) throw new AssertionError("Spiral artwork: " + why); }
    static void run(Minecraft mc, File output) throws Exception {
        // Stays -1 if no built-in id matches; only the first BUILTIN_COUNT ids are searched, and
        // with duplicates the last match wins.
        int choice = -1;
        for (int i = 0; i < ScreenHousingTextures.BUILTIN_COUNT; i++)
            if ("segmented_tile_spiral_aluminum_glazing".equals(ScreenHousingTextures.IDS[i])) choice = i;
        need(choice >= 0, "authored identity");
        TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(ScreenHousingTextures.fullTexture(choice));
        BufferedImage[] images = new BufferedImage[3];
        int vertices = 0;
        for (int mode = 0; mode < 3; mode++) {
            // A new framebuffer with depth for each mode, released in the finally block even when
            // a check throws.
            Framebuffer frame = new Framebuffer(384, 384, true);
            GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
            // 5889 and 5888 are the OpenGL projection and model-view matrix modes; the box spans x
            // from -0.1 to 3.1 and y from -2.1 to 1.1, just around three columns and three rows
            // placed at y minus row.
            GlStateManager.func_179130_a(-.1, 3.1, -2.1, 1.1, -4, 4); GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
            try (@SuppressWarnings("unused") TurntableRenderState state = new TurntableRenderState()) {
                frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179132_a(true);
                // 16640 clears both the color and depth buffers.
                GlStateManager.func_179082_a(.125F, .1875F, .25F, 1); GlStateManager.func_179086_m(16640);
                GlStateManager.func_179098_w(); GlStateManager.func_179126_j(); GlStateManager.func_179129_p(); GlStateManager.func_179140_f(); GlStateManager.func_179106_n();
                GlStateManager.func_179131_c(1, 1, 1, 1); mc.field_71460_t.func_175072_h();
                mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                // pass 0 draws opaque geometry, pass 1 the blended panes without depth writes
                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 1) { GlStateManager.func_179147_l(); GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO); GlStateManager.func_179132_a(false); }
                    else { GlStateManager.func_179084_k(); GlStateManager.func_179132_a(true); }
                    for (int col = 0; col < 3; col++) for (int row = 0; row < 3; row++) {
                        // A fresh tile per cell; mode is the only setting that differs between the
                        // three captures.
                        SegmentedDoorTile tile = SegmentedDoorRenderChecks.tile(mc, EnumFacing.NORTH); tile.texture = choice; tile.column = col; tile.columns = 3; tile.height = 3;
                        tile.settings = new SegmentedDoorSettings(0, false, mode, 0, false, 0, false, SegmentedDoorSettings.DEFAULT.glass);
                        SegmentedDoorPanels.Prepared prepared = SegmentedDoorPanels.prepare(tile.settings, choice, col, row, 3, 3, SegmentedDoorWindows.layout(tile));
                        double[] pose = new double[6]; SegmentedDoorGeometry.panel(row, 3, col, 3, 0, 0, false, pose);
                        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c(); buffer.func_181668_a(7,DefaultVertexFormats.field_176600_a);
                        prepared.emit(pass,buffer,col,0,0,pose,0,15728880);
                        if (pass==0) {
                            // Stride and attribute offset come from the buffer's own vertex
                            // format, so the byte reads below follow whatever layout emit used.
                            int stride=buffer.func_178973_g().func_177338_f(),uv=buffer.func_178973_g().func_177344_b(0); ByteBuffer data=buffer.func_178966_f();
                            for (int q=0;q<buffer.func_178989_h();q+=4){
                                // only quads lying flat on a front or back face plane (z = 0.5 +/- 1/16)
                                boolean face=true; double z=data.getFloat(q*stride+8);
                                for (int v=0;v<4;v++) face&=Math.abs(data.getFloat((q+v)*stride+8)-z)<1e-6;
                                face&=Math.abs(Math.abs(z-.5)-0.0625)<1e-6;
                                if (!face) continue;
                                for(int v=0;v<4;v++){
                                    // Turns the world position back into 0 to 16 pixel units
                                    // inside the cell: x subtracts the column, and y adds the row
                                    // because row r is drawn at y minus r.
                                    int at=(q+v)*stride; double x=(data.getFloat(at)-col)*16,y=(data.getFloat(at+4)+row)*16;
                                    double u=(data.getFloat(at+uv)-sprite.func_94209_e())/(sprite.func_94212_f()-sprite.func_94209_e())*16;
                                    double w=(data.getFloat(at+uv+4)-sprite.func_94206_g())/(sprite.func_94210_h()-sprite.func_94206_g())*16;
                                    // With fit, the whole 48-pixel grid maps onto 16 texels; for
                                    // example col 2 and x 8 expect u = (32 + 8) / 3 = 13.33, and
                                    // without fit u = 8. Texture v runs opposite to y, so y 16 in
                                    // row 0 expects w 0.
                                    boolean fit=TextureLayoutMode.fit(mode,3,3,1);
                                    need(Math.abs(u-(fit?(col*16+x)/3:x))<.003&&Math.abs(w-(fit?(row*16+16-y)/3:16-y))<.003,
                                        "actual atlas projection mode="+mode+" cell="+col+","+row);
                                    // Counts checked vertices over all three modes; only pass 0 is
                                    // inspected.
                                    vertices++;
                                }
                            }
                        }
                        // Reads must come before this call, which submits the quads drawn for this
                        // cell.
                        Tessellator.func_178181_a().func_78381_a();
                    }
                }
                // glFinish makes sure the drawing is done before the error flag is read and the
                // pixels are captured.
                GL11.glFinish(); need(GL11.glGetError()==0,"framebuffer");
                images[mode]=ScreenShotHelper.func_186719_a(384,384,frame); ImageIO.write(images[mode],"png",new File(output,"spiral-full-sheet-layout-"+mode+".png"));
            } finally { GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
                // Rebinds the main framebuffer so later rendering does not target the deleted one.
                frame.func_147608_a(); mc.func_147110_a().func_147610_a(true); }
        }
        // Compares all 147456 pixels: mode 0 against mode 1 counts differences, and mode 0 against
        // mode 2 must match exactly.
        int changed=0; for(int y=0;y<384;y++)for(int x=0;x<384;x++){ if(images[0].getRGB(x,y)!=images[1].getRGB(x,y))changed++;
            need(images[0].getRGB(x,y)==images[2].getRGB(x,y),"square Fit matches full-sheet Stretch");}
        // Over 10000 differing pixels means modes 0 and 1 produced clearly different images.
        need(changed>10000,"Tile and Stretch must not collapse to per-cell repeats");
        System.out.println("[acmeworks][reprolab] spiral-full-sheet PASS actualAtlasVertices="+vertices+
            " layoutPixelsChanged="+changed+" 3x3 Tile/Stretch/Fit full authored metal over matching slits and selected pane");
    }
    private SpiralArtworkChecks() {}
}
