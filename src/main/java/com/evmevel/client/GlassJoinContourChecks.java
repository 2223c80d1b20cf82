/*
 * Loads a stepped glass contour fixture from NBT, builds it into a temporary VehicleWorld and
 * checks that joined programmable glass draws one continuous frame. First it checks
 * GlassSurfaceGroups frame masks: there must be no right or upper rail where a glass neighbour
 * shares the edge, and corner patches must sit at two known cells. It then renders all tiles into
 * a 960×384 image, writes the PNG and samples pixels. Shared boundaries must show background, and
 * the two concave corners must not.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

/** Renders the imported contour through the actual single-cell renderer. */
final class GlassJoinContourChecks {
    static void run(Minecraft mc, File out) throws Exception {
        NBTTagCompound root;
        try (InputStream in = GlassJoinContourChecks.class.getResourceAsStream(
                "/assets/evmevel/fixtures/glass-stepped-frame-2.7.nbt")) {
            // Each entry in the Cells compound list (tag type 10) carries a tile compound with x,
            // y and z, a block name and a metadata value for the block state.
            root = CompressedStreamTools.func_74796_a(in);
        }
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        NBTTagList tags = root.func_150295_c("Cells", 10);
        for (int i = 0; i < tags.func_74745_c(); i++) {
            NBTTagCompound tag = tags.func_150305_b(i);
            NBTTagCompound tile = tag.func_74775_l("Tile");
            BlockPos p = new BlockPos(tile.func_74762_e("x"), tile.func_74762_e("y"),
                    tile.func_74762_e("z"));
            Block block = Block.func_149684_b(tag.func_74779_i("Block"));
            cells.add(new VehicleStructure.Cell(p, block.func_176203_a(tag.func_74762_e("Meta")), tile));
        }
        VehicleWorld world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
        int checked = 0;
        try {
            for (TileEntity e : world.tiles.values()) {
                // Every fixture tile is cast to programmable glass, so any other tile kind stops
                // the run with a ClassCastException.
                TileEntityProgrammableGlass tile = (TileEntityProgrammableGlass) e;
                BlockPos p = tile.func_174877_v();
                int mask = GlassSurfaceGroups.frameMask(tile);
                // Per the messages, bit 2 is the right rail and bit 8 the upper rail. Each must be
                // clear when the east or upper neighbour is glass, and checked counts each such
                // shared edge.
                if (world.func_175625_s(p.func_177974_f()) instanceof TileEntityProgrammableGlass) {
                    require((mask & 2) == 0, "rail on shared right boundary " + p);
                    checked++;
                }
                if (world.func_175625_s(p.func_177984_a()) instanceof TileEntityProgrammableGlass) {
                    require((mask & 8) == 0, "rail on shared upper boundary " + p);
                    checked++;
                }
            }
            int a = GlassSurfaceGroups.frameMask(
                    (TileEntityProgrammableGlass) world.func_175625_s(new BlockPos(4, 3, 0)));
            int b = GlassSurfaceGroups.frameMask(
                    (TileEntityProgrammableGlass) world.func_175625_s(new BlockPos(8, 3, 0)));
            // The cell at (4, 3) must carry bit 32 and the one at (8, 3) bit 16, the patch bits
            // for the stepped concave corners.
            require((a & 32) != 0 && (b & 16) != 0, "stepped concave corner patches missing");
            BufferedImage image = capture(mc, world);
            ImageIO.write(image, "png", new File(out, "glass-stepped-continuous-frame.png"));
            for (TileEntity e : world.tiles.values()) {
                BlockPos p = e.func_174877_v();
                // This uses any tile neighbour, not just glass. The shared right edge at
                // mid-height, or the shared top edge at mid-width, must match the background. For
                // example, a cell at (2, 1) samples world (3, 1.5), which is pixel (288, 240).
                if (world.func_175625_s(p.func_177974_f()) != null) {
                    require(background(image, p.func_177958_n() + 1, p.func_177956_o() + .5),
                            "visible doubled vertical border " + p);
                }
                if (world.func_175625_s(p.func_177984_a()) != null) {
                    require(background(image, p.func_177958_n() + .5, p.func_177956_o() + 1),
                            "visible doubled horizontal border " + p);
                }
            }
            // Offsets come from ScreenFrameBorders for the first tile's front layer: half of entry
            // 1 left of x = 5, half of entry 0 right of x = 8, and half of entry 3 above y = 3 for
            // both.
            double[] metric = ScreenFrameBorders.get(((TileEntityProgrammableGlass) world.tiles.values()
                    .iterator().next()).frameAppearance.front);
            require(!background(image, 5 - metric[1] / 2, 3 + metric[3] / 2)
                    && !background(image, 8 + metric[0] / 2, 3 + metric[3] / 2),
                    "concave corner pinholes");
            System.out.println("[evmevel][reprolab] glass-join-contour PASS tiles="
                    + cells.size() + " sharedEdges=" + checked
                    + " unequal rectangles stepped contour concave patches actual framebuffer");
        } finally {
            GlassSurfaceGroups.unload(world);
        }
    }

    /**
     * Maps world units to pixels at 96 per block, flipping y because image rows run down from
     * world y = 4. A pixel is background when its channels differ from (32, 48, 64) by less than
     * 12 in total; for example, (40, 48, 64) differs by 8 and counts.
     */
    private static boolean background(BufferedImage image, double x, double y) {
        int rgb = image.getRGB((int) (x * 96), (int) ((4 - y) * 96));
        return Math.abs(((rgb >> 16) & 0xff) - 32) + Math.abs(((rgb >> 8) & 0xff) - 48)
                + Math.abs((rgb & 0xff) - 64) < 12;
    }

    private static BufferedImage capture(Minecraft mc, VehicleWorld world) {
        // 960×384 pixels over the 10×4 block orthographic area below gives the 96 pixels per block
        // that background() assumes.
        Framebuffer fbo = new Framebuffer(960, 384, true);
        int old = MinecraftForgeClient.getRenderPass();
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0, 10, 0, 4, -32, 32);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            fbo.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            // These are 32/255, 48/255 and 64/255, the colour background() tests for.
            GlStateManager.func_179082_a(0.1254902f, 0.1882353f, 0.2509804f, 1);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            // Back-face culling is off and the lightmap is disabled here.
            GlStateManager.func_179129_p();
            GlStateManager.func_179106_n();
            GlStateManager.func_179140_f();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.field_71460_t.func_175072_h();
            ForgeHooksClient.setRenderPass(0);
            TEProgrammableGlass renderer = new TEProgrammableGlass();
            renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
            for (TileEntity e : world.tiles.values()) {
                BlockPos p = e.func_174877_v();
                renderer.func_192841_a((TileEntityProgrammableGlass) e,
                        p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), 0, -1, 1);
            }
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(960, 384, fbo);
        } finally {
            ForgeHooksClient.setRenderPass(old);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            fbo.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Throws on the first failed condition; the finally block in run still unloads the world's
     * surface groups.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Glass contour: " + message);
    }
}
