/*
 * Checks on the client that wireless redstone assets and screens render as expected, reporting
 * failures through the runtime checks' require helper. Housing textures are checked for category,
 * resolution and transparency. The baked transmitter and receiver models are checked for all six
 * facings, so that port, type and arrow faces point the right way. The configuration dialog is
 * then opened for two fixture tiles and saved as PNG screenshots at two screen sizes, and the
 * previous screen is restored afterwards.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockWirelessRedstone;
import com.evmevel.container.ContainerWirelessRedstone;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityWirelessRedstone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

final class WirelessRedstoneVisualChecks {
    static void run(Minecraft mc, File output) throws Exception {
        for (int index = 1; index <= 3; index++) {
            // Ancient relief textures 1 to 3 must sit in the Tech category and load as 128 by 128
            // sprites.
            int choice = ScreenHousingTextures.screenIndex("tech/ancient_relief_" + index);
            WirelessRedstoneRuntimeChecks.require(
                    "Tech".equals(ScreenHousingTextures.category(choice)),
                    "ancient relief Tech category");
            TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(
                    ScreenHousingTextures.fullTexture(choice));
            WirelessRedstoneRuntimeChecks.require(
                    sprite.func_94211_a() == 128 && sprite.func_94216_b() == 128,
                    "ancient relief standard resolution");
        }
        for (int index = 1; index <= 4; index++) {
            int choice = ScreenHousingTextures.screenIndex("security_glass/security_" + index);
            WirelessRedstoneRuntimeChecks.require(
                    "Glass".equals(ScreenHousingTextures.category(choice)),
                    "security glass picker category");
            HousingTextureList picker = HousingTextureList.forGlassMaterials(
                    0, 0, 0, 150, 0, choice);
            WirelessRedstoneRuntimeChecks.require(
                    picker.selected() == choice, "security glass selectable");
            TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(
                    ScreenHousingTextures.fullTexture(choice));
            int clear = 0, visible = 0;
            // Reads frame 0's first pixel array as ARGB ints, where a top byte of 0 is a fully
            // transparent pixel; most pixels must be clear and more than 500 must be visible.
            for (int pixel : sprite.func_147965_a(0)[0]) {
                if (pixel >>> 24 == 0) clear++; else visible++;
            }
            WirelessRedstoneRuntimeChecks.require(clear > visible && visible > 500,
                    "security glass has transparent background and visible reinforcement");
        }
        for (boolean tx : new boolean[]{true, false}) {
            BlockWirelessRedstone block = (BlockWirelessRedstone) Block.func_149684_b(
                    "evmevel:redstone_" + (tx ? "transmitter_block" : "receiver_block"));
            for (EnumFacing port : EnumFacing.values()) {
                IBlockState state = block.func_176223_P().func_177226_a(
                        (IProperty) BlockWirelessRedstone.FACING, port);
                IBakedModel model = mc.func_175602_ab().func_175023_a().func_178125_b(state);
                // Collects unculled quads plus those for each face; a plain textured cube gives
                // exactly six.
                List<BakedQuad> quads = new ArrayList<BakedQuad>(model.func_188616_a(state, null, 0));
                for (EnumFacing face : EnumFacing.values()) {
                    quads.addAll(model.func_188616_a(state, face, 0));
                }
                WirelessRedstoneRuntimeChecks.require(quads.size() == 6, "six textured cube faces");
                for (BakedQuad quad : quads) {
                    String name = quad.func_187508_a().func_94215_i();
                    // Sprite names are judged by their last path segment, so the folder does not
                    // matter.
                    String leaf = name.substring(name.lastIndexOf('/') + 1);
                    if (leaf.equals("port")) {
                        WirelessRedstoneRuntimeChecks.require(quad.func_178210_d() == port,
                                "port artwork faces physical port");
                        continue;
                    }
                    if (leaf.equals("type")) {
                        WirelessRedstoneRuntimeChecks.require(quad.func_178210_d() == port.func_176734_d(),
                                "wireless type opposite port");
                        continue;
                    }
                    // Any sprite other than port or type is an arrow. up points along minus v
                    // because texture v grows downward, down along plus v, left along minus u, and
                    // any other name along plus u.
                    Vec3d u = basis(quad, 4), v = basis(quad, 5);
                    Vec3d arrow = leaf.equals("up") ? v.func_186678_a(-1)
                            : leaf.equals("down") ? v
                            : leaf.equals("left") ? u.func_186678_a(-1) : u;
                    Vec3d expected = new Vec3d(port.func_176730_m());
                    // A dot product above 0.999 between unit vectors allows an angle of about 2.6
                    // degrees between the arrow and the port direction.
                    WirelessRedstoneRuntimeChecks.require(
                            arrow.func_72432_b().func_72430_b(expected) > 0.999,
                            "arrow flow " + name + " port " + port + " face " + quad.func_178210_d());
                }
            }
        }
        GuiScreen previous = mc.field_71462_r;
        try {
            for (int kind = 0; kind < 2; kind++) {
                // The fixtures sit at x 290 and 292 and must already be present in the client
                // world.
                TileEntityWirelessRedstone tile =
                        (TileEntityWirelessRedstone) mc.field_71441_e.func_175625_s(
                                new BlockPos(290 + kind * 2, 34, 142));
                WirelessRedstoneRuntimeChecks.require(tile != null,
                        "wireless dialog fixture synchronized");
                GuiWirelessRedstone gui = new GuiWirelessRedstone(
                        new ContainerWirelessRedstone(tile));
                gui.field_147002_h.field_75152_c = -89;
                mc.func_147108_a(gui);
                // Each size relayouts the same screen, producing files such as
                // shot_wireless_redstone_dialog_0_320.png.
                for (int[] size : new int[][]{{320, 240}, {460, 340}}) {
                    gui.func_146280_a(mc, size[0], size[1]);
                    GuiOptionCycleRuntimeChecks.check(mc);
                    mc.func_147110_a().func_147610_a(true);
                    GlStateManager.func_179086_m(16640);
                    mc.field_71460_t.func_78478_c();
                    // Draws with the mouse at -1, -1 so no widget is shown hovered.
                    gui.func_73863_a(-1, -1, 0);
                    ImageIO.write(ScreenShotHelper.func_186719_a(
                            mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                            "png", new File(output, "shot_wireless_redstone_dialog_"
                            + kind + "_" + size[0] + ".png"));
                }
            }
        } finally {
            mc.func_147108_a(previous);
            // With no earlier screen, points the player's open container back at its inventory
            // container, since the dialog's container was left in use.
            if (previous == null) {
                mc.field_71439_g.field_71070_bA = mc.field_71439_g.field_71069_bz;
            }
        }
        System.out.println("[evmevel][reprolab] wireless-redstone-visual PASS twelve port/type orientations 48 arrow vectors actual-mouse reverse cycles and two dialog sizes");
    }
    // Unit direction in which the given vertex element (4 = u, 5 = v) grows across the quad.
    private static Vec3d basis(BakedQuad quad, int coordinate) {
        // Vertex data holds four vertices of equal stride; elements 0 to 2 are the x, y and z
        // floats.
        int[] data = quad.func_178209_a();
        int stride = data.length / 4;
        double mean = 0;
        for (int vertex = 0; vertex < 4; vertex++) {
            mean += Float.intBitsToFloat(data[vertex * stride + coordinate]) / 4;
        }
        Vec3d result = Vec3d.field_186680_a;
        // Positions are summed, each weighted by how far the vertex's coordinate sits from the
        // mean. Example: u 0, 0, 1, 1 at x 0, 0, 1, 1 gives weights -0.5, -0.5, 0.5, 0.5 and a sum
        // of (1, 0, 0), while axes where the coordinate does not change cancel out.
        for (int vertex = 0; vertex < 4; vertex++) {
            double weight = Float.intBitsToFloat(data[vertex * stride + coordinate]) - mean;
            result = result.func_72441_c(
                    Float.intBitsToFloat(data[vertex * stride]) * weight,
                    Float.intBitsToFloat(data[vertex * stride + 1]) * weight,
                    Float.intBitsToFloat(data[vertex * stride + 2]) * weight);
        }
        return result.func_72432_b();
    }
}
