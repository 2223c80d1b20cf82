/*
 * Runs client-side assertions against the live Minecraft client for four thruster families. For
 * each family it first checks that a configured standalone hex item resolves the registered
 * hexagonal inventory model. It then checks middle-pick results for every cell of 1x1 to 3x3
 * joined parts. For 2x2 and 3x3 assemblies across six facings and three lit modes, it compares the
 * per-texture surface area of one scaled panel model against the tiled connected parts, and
 * renders each assembly offscreen. One tile per family and size goes into a contact sheet written
 * as a PNG, and a channel-dialog submit count is checked last. Every failed check throws, and GL
 * matrices and player flags are restored in finally blocks.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConnectedPropulsionLight;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.PanelPlane;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.tiles.TileEntityRedstoneLight;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

/** Client-side checks that joined hexagonal thrusters resolve, pick and render their native models. */
public final class ThrusterJoinClientChecks {
    /**
     * The null entry selects a model's general (non-culled) quads and the six faces follow, so
     * looping over this array collects every quad of a model.
     */
    private static final EnumFacing[] SIDES = {null, EnumFacing.UP, EnumFacing.DOWN, EnumFacing.NORTH,
            EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST};

    /**
     * Columns of the sheet are materials and rows are assembly sizes; cases ends at 4 materials ×
     * 2 sizes × 6 facings × 3 modes = 144 when nothing throws.
     */
    public static void run(Minecraft mc, File screenshotDir) throws Exception {
        // Four 256-pixel columns by two 256-pixel rows, one tile per material for dim 2 (row 0)
        // and dim 3 (row 1).
        BufferedImage sheet = new BufferedImage(256 * 4, 256 * 2, BufferedImage.TYPE_INT_ARGB);
        int column = 0;
        int cases = 0;
        for (String material : new String[]{"rocket_thruster", "ion_drive", "plasma_vent", "impulse_engine"}) {
            BlockConnectedPropulsionLight engine = (BlockConnectedPropulsionLight)
                    Block.func_149684_b("evmevel:" + material + "_hexagonal");
            ItemStack standaloneStack = new ItemStack(Block.func_149684_b("evmevel:" + material));
            net.minecraft.nbt.NBTTagCompound standaloneTag = new net.minecraft.nbt.NBTTagCompound();
            // Setting PropulsionShape to 1 in BlockEntityTag configures the plain block's item as
            // the hex shape, which is then expected to resolve to the "_hexagonal" inventory
            // model.
            standaloneTag.func_74768_a("PropulsionShape", 1);
            standaloneStack.func_77983_a("BlockEntityTag", standaloneTag);
            IBakedModel standaloneInventory = mc.func_175599_af().func_184393_a(standaloneStack,
                    mc.field_71441_e, mc.field_71439_g);
            IBakedModel nativeInventory = mc.func_175602_ab().func_175023_a().func_178126_b()
                    .func_174953_a(new ModelResourceLocation("evmevel:" + material + "_hexagonal", "inventory"));
            // Compares by identity: the configured item must get exactly the registered hexagonal
            // inventory model, and that model must not be the model manager's missing model.
            require(standaloneInventory == nativeInventory
                            && standaloneInventory != mc.func_175602_ab().func_175023_a().func_178126_b()
                            .func_174951_a(),
                    "configured hex item retains original native solo inventory model");
            pickedItem(mc, screenshotDir, material, engine);
            int row = 0;
            for (int dim : new int[]{2, 3}) {
                for (EnumFacing facing : EnumFacing.values()) {
                    // lit 0 is unpowered, 1 is powered, 2 is powered with particles.
                    for (int lit = 0; lit < 3; lit++) {
                        IBlockState panel = engine.func_176223_P()
                                .func_177226_a(BlockPropulsionLight.FACING, facing)
                                .func_177226_a(BlockPropulsionLight.POWERED, lit > 0)
                                .func_177226_a(BlockPropulsionLight.PARTICLES, lit == 2);
                        PanelPlane plane = PanelPlane.of(facing);
                        List<int[]> reference = new ArrayList<>();
                        List<int[]> assembly = new ArrayList<>();
                        Map<String, Double> referenceArea = new HashMap<>();
                        Map<String, Double> assemblyArea = new HashMap<>();
                        VertexFormat format = null;
                        for (BakedQuad quad : quads(mc, panel)) {
                            int[] data = quad.func_178209_a().clone();
                            format = quad.getFormat();
                            // Vertex data holds four vertices of equal size; the first three ints
                            // of each vertex are the x, y, z position stored as float bits.
                            int stride = data.length / 4;
                            for (int vertex = 0; vertex < 4; vertex++) {
                                int base = vertex * stride;
                                Vec3d point = new Vec3d(Float.intBitsToFloat(data[base]),
                                        Float.intBitsToFloat(data[base + 1]), Float.intBitsToFloat(data[base + 2]));
                                // right and up are the point's offsets from the block centre along
                                // the panel's in-plane axes, each an EnumFacing with exactly one
                                // nonzero offset of ±1.
                                double right = (point.field_72450_a - .5) * plane.right.func_82601_c()
                                        + (point.field_72448_b - .5) * plane.right.func_96559_d()
                                        + (point.field_72449_c - .5) * plane.right.func_82599_e();
                                double up = (point.field_72450_a - .5) * plane.up.func_82601_c()
                                        + (point.field_72448_b - .5) * plane.up.func_96559_d()
                                        + (point.field_72449_c - .5) * plane.up.func_82599_e();
                                // Scales the point by dim away from the block corner opposite the
                                // plane axes. With right = +X and dim 3, x = 1 becomes 3 and x = 0
                                // stays 0. With right = −X, x = 1 stays 1 and x = 0 becomes −2.
                                // The normal axis is untouched because both plane axes have zero
                                // offset on it.
                                point = point.func_72441_c(
                                        (dim - 1) * (right + .5) * plane.right.func_82601_c()
                                                + (dim - 1) * (up + .5) * plane.up.func_82601_c(),
                                        (dim - 1) * (right + .5) * plane.right.func_96559_d()
                                                + (dim - 1) * (up + .5) * plane.up.func_96559_d(),
                                        (dim - 1) * (right + .5) * plane.right.func_82599_e()
                                                + (dim - 1) * (up + .5) * plane.up.func_82599_e());
                                data[base] = Float.floatToRawIntBits((float) point.field_72450_a);
                                data[base + 1] = Float.floatToRawIntBits((float) point.field_72448_b);
                                data[base + 2] = Float.floatToRawIntBits((float) point.field_72449_c);
                            }
                            reference.add(data);
                            // Areas are accumulated per sprite icon name, so a material split over
                            // several quads is summed.
                            addArea(referenceArea, quad.func_187508_a().func_94215_i(), data);
                        }
                        // y steps along plane.right and z along plane.up, matching the argument
                        // order of ConnectedPart.at(dim, y, z).
                        for (int y = 0; y < dim; y++) {
                            for (int z = 0; z < dim; z++) {
                                IBlockState part = panel.func_177226_a(engine.partProperty(),
                                        BlockConnectedPropulsionLight.ConnectedPart.at(dim, y, z));
                                for (BakedQuad quad : quads(mc, part)) {
                                    // func_174944_f is the texture map's missing sprite; each
                                    // connected part quad must use a real stitched texture.
                                    require(quad.func_187508_a() != mc.func_147117_R().func_174944_f(),
                                            "native connected material is stitched");
                                    int[] data = quad.func_178209_a().clone();
                                    int stride = data.length / 4;
                                    for (int vertex = 0; vertex < 4; vertex++) {
                                        int base = vertex * stride;
                                        // Shifts the part to its grid cell by y·right + z·up. With
                                        // dim 3, y = 2, z = 1, right = +X and up = +Y, every
                                        // vertex moves by (2, 1, 0), which tiles the same region
                                        // the scaled reference covers.
                                        data[base] = Float.floatToRawIntBits(Float.intBitsToFloat(data[base])
                                                + y * plane.right.func_82601_c() + z * plane.up.func_82601_c());
                                        data[base + 1] = Float.floatToRawIntBits(
                                                Float.intBitsToFloat(data[base + 1])
                                                        + y * plane.right.func_96559_d() + z * plane.up.func_96559_d());
                                        data[base + 2] = Float.floatToRawIntBits(
                                                Float.intBitsToFloat(data[base + 2])
                                                        + y * plane.right.func_82599_e() + z * plane.up.func_82599_e());
                                    }
                                    assembly.add(data);
                                    addArea(assemblyArea, quad.func_187508_a().func_94215_i(), data);
                                }
                            }
                        }
                        // Equal key sets mean no texture is lost from or added to the assembly
                        // relative to the scaled single panel.
                        require(referenceArea.keySet().equals(assemblyArea.keySet()),
                                "joined assembly retains every authored material");
                        for (String texture : referenceArea.keySet()) {
                            // Relative tolerance with a floor of 1.0: an area of 9.0 allows a
                            // difference below 9e-4, while an area of 0.2 allows only 1e-4.
                            require(Math.abs(referenceArea.get(texture) - assemblyArea.get(texture))
                                            < 1.0e-4 * Math.max(1.0, referenceArea.get(texture)),
                                    "clipped native surface area preserved " + material + " " + facing + " "
                                            + lit + " material=" + texture);
                        }
                        // The vertex format comes from the last reference quad and is used for the
                        // assembly quads too.
                        BufferedImage actual = render(mc, assembly, format, plane, dim);
                        int visible = 0;
                        for (int y = 0; y < 256; y++) {
                            for (int x = 0; x < 256; x++) {
                                // 0x203040 is the render clear colour (32, 48, 64 out of 255, i.e.
                                // 0.1255, 0.1882, 0.2510), so any other colour counts as drawn
                                // geometry.
                                if ((actual.getRGB(x, y) & 0x00FFFFFF) != 0x203040) {
                                    ++visible;
                                }
                            }
                        }
                        // Requires more than 1000 of the 65,536 pixels to differ from the
                        // background.
                        require(visible > 1000, "actual joined hexagonal " + dim + "x" + dim
                                + " visibly renders " + material + facing + lit);
                        // Only north-facing, powered, no-particle renders go to the sheet, so each
                        // of the eight tiles is written exactly once.
                        if (facing == EnumFacing.NORTH && lit == 1) {
                            for (int y = 0; y < 256; y++) {
                                for (int x = 0; x < 256; x++) {
                                    sheet.setRGB(column * 256 + x, row * 256 + y, actual.getRGB(x, y));
                                }
                            }
                        }
                        ++cases;
                    }
                }
                ++row;
            }
            ++column;
        }

        // The sheet is only written after every case has passed, since any failure throws before
        // this point.
        ImageIO.write(sheet, "png", new File(screenshotDir, "shot_thruster_joined_hexagons.png"));
        dialogShape(mc);
        System.out.println("[evmevel][reprolab] thruster-hex-render PASS native-models=" + cases
                + " fourfamilies sixfacings three modes clipped-material-area preservation"
                + " actual2x2+3x3FBO and Shape+Done dispatchonlyonce");
    }

    /**
     * Serialises one configured tile, then for every cell of 1x1, 2x2 and 3x3 joins places that
     * part in a one-cell display structure and middle-picks it. The picked stack must be the plain
     * engine item, carry the same persistent settings and no per-part or position data, and
     * resolve a detailed icon. For the 1x1 case it is also rendered as a slot icon.
     */
    private static void pickedItem(Minecraft mc, File screenshotDir, String material,
                                   BlockConnectedPropulsionLight engine) throws Exception {
        BlockPos origin = BlockPos.field_177992_a;
        TileEntityRedstoneLight source = new TileEntityRedstoneLight();
        source.func_174878_a(origin);
        source.setJoin(true);
        source.setParticleStreamSelected(true, false);
        source.setSideTexture(2);
        source.setRedstoneChannels(ChannelList.of(43_611, 43_612));
        // This tag is the expected source of every persistent setting and is shared by all picked
        // cells.
        NBTTagCompound thruster = source.func_189515_b(new NBTTagCompound());
        for (int dimension : new int[]{1, 2, 3}) {
            for (int half = 0; half < dimension; ++half) {
                for (int shaft = 0; shaft < dimension; ++shaft) {
                    IBlockState partState = engine.func_176223_P().func_177226_a(engine.partProperty(),
                            BlockConnectedPropulsionLight.ConnectedPart.at(dimension, shaft, half));
                    VehicleWorld pickedFrom = new VehicleWorld(mc.field_71441_e,
                            VehicleStructure.display(java.util.Collections.singletonList(
                                    new VehicleStructure.Cell(origin, partState, thruster))));
                    // The hit is on the north face at the centre of the face's horizontal and
                    // vertical extent.
                    ItemStack picked = engine.getPickBlock(partState, new RayTraceResult(
                            new Vec3d(.5, .5, 0.), EnumFacing.NORTH, origin), pickedFrom, origin,
                            mc.field_71439_g);
                    NBTTagCompound saved = picked.func_179543_a("BlockEntityTag");
                    require(picked.func_77973_b() == Item.func_150898_a(
                                    Block.func_149684_b("evmevel:" + material))
                                    && saved != null && saved.func_74762_e("PropulsionShape") == 1,
                            "middle-pick returns one configured native hex engine, independent of joined part");
                    // getTag returns null for absent keys, so Objects.equals also passes when a
                    // key is missing from both tags.
                    for (String persistent : new String[]{"RedstoneChannels", "ParticleLevel",
                            "PropulsionJoin", "PropulsionSideTexture"}) {
                        require(java.util.Objects.equals(saved.func_74781_a(persistent),
                                thruster.func_74781_a(persistent)), "middle-pick retains configured " + persistent);
                    }
                    // "x" is one of the position keys and "id" the type key that a tile entity
                    // writes, so their absence means the stack does not encode where it was picked
                    // from.
                    require(!saved.func_74764_b("part") && !saved.func_74764_b("x")
                                    && !saved.func_74764_b("id"),
                            "middle-pick carries no joined fragment or world identity");
                    IBakedModel icon = mc.func_175599_af().func_184393_a(picked, mc.field_71441_e, mc.field_71439_g);
                    List<BakedQuad> iconQuads = new ArrayList<>();
                    for (EnumFacing side : SIDES) {
                        iconQuads.addAll(icon.func_188616_a(null, side, 0L));
                    }
                    // More than six quads means geometry beyond a plain six-faced cube.
                    require(iconQuads.size() > 6, "picked inventory resolves actual detailed single engine geometry");
                    for (BakedQuad quad : iconQuads) {
                        // "missingno" is the missing sprite's name, so this also rejects a missing
                        // texture that is not the same sprite instance.
                        require(quad.func_187508_a() != mc.func_147117_R().func_174944_f()
                                        && !quad.func_187508_a().func_94215_i().contains("missingno"),
                                "actual picked icon contains no pink/black checker");
                    }
                    // With dimension 1 the cell loops run once, so exactly one icon capture and
                    // screenshot is made per material.
                    if (dimension != 1) {
                        continue;
                    }
                    GuiScreen slot = new GuiScreen() {
                        @Override
                        public void func_73863_a(int x, int y, float partial) {
                            // Fills the 64x64 capture with the same opaque background colour that
                            // the pixel test compares against.
                            func_73734_a(0, 0, 64, 64, 0xFF203040);
                            net.minecraft.client.renderer.RenderHelper.func_74520_c();
                            // An item drawn at (24, 24) covers the 16x16 slot from 24 to 39 on
                            // both axes, which the scan below reads.
                            field_146297_k.func_175599_af().func_180450_b(picked, 24, 24);
                            net.minecraft.client.renderer.RenderHelper.func_74518_a();
                        }
                    };
                    slot.func_146280_a(mc, 64, 64);
                    BufferedImage bounds = DialogRenderCapture.image(mc, slot, 64, 64);
                    int iconPixels = 0;
                    // Any drawn pixel on the slot's outer ring (dx or dy equal to 0 or 15) fails
                    // the padding check.
                    for (int dx = 0; dx < 16; ++dx) {
                        for (int dy = 0; dy < 16; ++dy) {
                            boolean drawn = (bounds.getRGB(24 + dx, 24 + dy) & 0x00FFFFFF) != 0x203040;
                            if (drawn) {
                                ++iconPixels;
                                require(dx > 0 && dy > 0 && dx < 15 && dy < 15,
                                        "actual picked native inventory icon keeps slot padding");
                            }
                        }
                    }
                    // More than eight drawn pixels are required so a nearly blank icon is
                    // rejected.
                    require(iconPixels > 8 && iconPixels < 218,
                            "actual middle-picked single-engine icon visibly renders with padding "
                                    + material + " pixels=" + iconPixels);
                    ImageIO.write(bounds, "png", new File(screenshotDir, "shot_hex_pick_" + material + ".png"));
                }
            }
        }
    }

    /**
     * Shared by the reference and assembly passes in run; resolves the block model for the exact
     * state, rejects the missing model, and gathers all quads with random seed 0 so results are
     * repeatable.
     */
    private static List<BakedQuad> quads(Minecraft mc, IBlockState state) {
        IBakedModel model = mc.func_175602_ab().func_184389_a(state);
        require(model != mc.func_175602_ab().func_175023_a().func_178126_b().func_174951_a(),
                "connected hex native variant resolves " + state);
        List<BakedQuad> result = new ArrayList<>();
        for (EnumFacing side : SIDES) {
            result.addAll(model.func_188616_a(state, side, 0));
        }
        for (BakedQuad quad : result) {
            require(quad.func_187508_a() != mc.func_147117_R().func_174944_f(),
                    "native model never substitutes missing-texture checker " + state);
        }
        return result;
    }

    /**
     * Splits the quad into triangles (0,1,2) and (0,2,3) and adds half the cross-product magnitude
     * of each. For a unit square (0,0,0), (1,0,0), (1,1,0), (0,1,0), each triangle gives 0.5, for
     * a total of 1. This assumes the four vertices are in order around a planar quad.
     */
    private static void addArea(Map<String, Double> areas, String texture, int[] data) {
        int stride = data.length / 4;
        double total = 0;
        for (int tri = 0; tri < 2; ++tri) {
            int b = tri == 0 ? 1 : 2;
            int c = tri == 0 ? 2 : 3;
            double[] ab = new double[3];
            double[] ac = new double[3];
            for (int axis = 0; axis < 3; ++axis) {
                ab[axis] = Float.intBitsToFloat(data[b * stride + axis]) - Float.intBitsToFloat(data[axis]);
                ac[axis] = Float.intBitsToFloat(data[c * stride + axis]) - Float.intBitsToFloat(data[axis]);
            }
            double x = ab[1] * ac[2] - ab[2] * ac[1];
            double y = ab[2] * ac[0] - ab[0] * ac[2];
            double z = ab[0] * ac[1] - ab[1] * ac[0];
            total += Math.sqrt(x * x + y * y + z * z) / 2;
        }
        areas.put(texture, areas.getOrDefault(texture, 0.) + total);
    }

    /**
     * Draws raw quad data into a 256x256 offscreen framebuffer under an orthographic view sized to
     * the assembly and returns the pixels. The caller's matrices and framebuffer binding are
     * restored even if drawing throws.
     */
    private static BufferedImage render(Minecraft mc, List<int[]> quads, VertexFormat format,
                                        PanelPlane plane, int dimension) {
        Framebuffer framebuffer = new Framebuffer(256, 256, true);
        // 5889 is GL_PROJECTION and 5888 is GL_MODELVIEW; both matrices are pushed here and popped
        // in the finally block.
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The half-extent grows with size: ±1.7 for dim 2 and ±2.55 for dim 3.
        GlStateManager.func_179130_a(-dimension * .85, dimension * .85, -dimension * .85,
                dimension * .85, -10, 10);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        // The resource is closed when the block exits, before the finally block pops the matrices.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            framebuffer.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            // The clear colour equals 0x203040, which the caller treats as empty background.
            GlStateManager.func_179082_a(0.125490196f, 0.188235294f, 0.250980392f, 1);
            // 16640 is GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT (16384 + 256).
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179084_k();
            GlStateManager.func_179141_d();
            // 516 is GL_GREATER, so fragments with alpha at or below 0.1 are discarded.
            GlStateManager.func_179092_a(516, .1f);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.field_71460_t.func_175072_h();
            // Tilts 25° about X and then turns 35° about Y, so both the face and the depth of the
            // panel are visible.
            GlStateManager.func_179114_b(25, 1, 0, 0);
            GlStateManager.func_179114_b(35, 0, 1, 0);
            // Moves the assembly centre to the origin. With dim 3, right = +X and up = +Y, the
            // translation is (−1.5, −1.5, −0.5), centring the 0..3 × 0..3 × 0..1 region. With
            // right = −X the x term is +0.5, centring the −2..1 span.
            double center = -.5 - (plane.right.func_82601_c() + plane.up.func_82601_c()) * (dimension - 1) * .5;
            double centerY = -.5 - (plane.right.func_96559_d() + plane.up.func_96559_d()) * (dimension - 1) * .5;
            double centerZ = -.5 - (plane.right.func_82599_e() + plane.up.func_82599_e()) * (dimension - 1) * .5;
            GlStateManager.func_179137_b(center, centerY, centerZ);
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            // Resets any offset left on the shared tessellator buffer, since the quad data already
            // holds world-space positions.
            buffer.func_178969_c(0, 0, 0);
            // Mode 7 is GL_QUADS, matching the four-vertex data in each entry.
            buffer.func_181668_a(7, format);
            for (int[] quad : quads) {
                buffer.func_178981_a(quad);
            }
            Tessellator.func_178181_a().func_78381_a();
            // Waits for drawing to finish before the framebuffer is read back.
            org.lwjgl.opengl.GL11.glFinish();
            return ScreenShotHelper.func_186719_a(256, 256, framebuffer);
        } finally {
            // Pops the modelview matrix first because it is the current mode, then the projection
            // matrix, and leaves modelview current. It then deletes the offscreen framebuffer and
            // rebinds the main one.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            framebuffer.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Temporarily grants creative mode and builds a one-cell structure holding a default rocket
     * thruster tile. It opens the channel dialog on that tile and counts submits: Shape must
     * submit once, and a following Done must not submit again. The player's open container and
     * creative flag are restored, and key repeat is turned off, whether or not a check fails.
     */
    private static void dialogShape(Minecraft mc) throws Exception {
        Container previousMenu = mc.field_71439_g.field_71070_bA;
        boolean creative = mc.field_71439_g.field_71075_bZ.field_75098_d;
        try {
            mc.field_71439_g.field_71075_bZ.field_75098_d = true;
            Block drive = Block.func_149684_b("evmevel:rocket_thruster");
            TileEntityRedstoneLight sourceTile = new TileEntityRedstoneLight();
            NBTTagCompound states = sourceTile.func_189515_b(new NBTTagCompound());
            VehicleWorld localStructure = new VehicleWorld(mc.field_71441_e,
                    VehicleStructure.display(java.util.Collections.singletonList(new VehicleStructure.Cell(
                            BlockPos.field_177992_a, drive.func_176223_P(), states))));
            RedstoneChannelMember member = (RedstoneChannelMember) localStructure.func_175625_s(BlockPos.field_177992_a);
            // Overrides submit so that the test counts calls instead of running the dialog's own
            // submit step.
            class Dialog extends GuiRedstoneChannel {
                int sends;

                Dialog() {
                    super(member);
                }

                @Override
                protected void submit() {
                    sends++;
                }

                /**
                 * Finds the button with the given id and routes it through the dialog's normal
                 * action handler; throws if no button has that id.
                 */
                void click(int id) {
                    for (GuiButton button : field_146292_n) {
                        if (button.field_146127_k == id) {
                            func_146284_a(button);
                            return;
                        }
                    }
                    throw new IllegalStateException("Missing thruster option " + id);
                }
            }
            Dialog dialog = new Dialog();
            // Setting the world and size runs the screen's button setup, so click can only find
            // buttons after this call.
            dialog.func_146280_a(mc, 320, 240);
            // Button id 4 is the Shape option and id 1 is Done, as the two require messages
            // describe.
            dialog.click(4);
            require(dialog.sends == 1, "Shape click submits isolated conversion immediately");
            dialog.click(1);
            require(dialog.sends == 1, "Done after only Shape does not overwrite distinct member settings");
        } finally {
            mc.field_71439_g.field_71070_bA = previousMenu;
            mc.field_71439_g.field_71075_bZ.field_75098_d = creative;
            org.lwjgl.input.Keyboard.enableRepeatEvents(false);
        }
    }

    /**
     * Each check message is prefixed so failures from this class can be told apart in the thrown
     * exception.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Thruster client: " + message);
        }
    }

    private ThrusterJoinClientChecks() {
    }
}
