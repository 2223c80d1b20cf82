/*
 * Runs client-side acceptance checks on the copy controller's block model, item render and
 * settings dialog, throwing IllegalStateException through require at the first failed expectation.
 * run handles each facing in EnumFacing.field_176754_o in turn: it inspects the baked quads,
 * rasterizes the block offscreen, tiles the image into a contact sheet, and then has direction
 * check the artwork mapping and placement. After that it checks the inventory item and then the
 * dialog. Every offscreen render follows the same protocol: projection pushes both matrices, clear
 * binds and resets the framebuffer, and finish in a finally block pops the matrices and rebinds
 * the main framebuffer. PNG evidence is written into the given output directory.
 */
package com.evmevel.copier.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.copier.CopyControllerBlock;
import com.evmevel.copier.CopyControllerContainer;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/** Actual-pixel renderer and copy-dialog acceptance checks. Assertions compare
 * emitted BakedQuads or rasterized pixels. */
public final class CopyClientChecks {
    /**
     * The null entry makes every quad loop also collect the model's unculled general quads,
     * alongside the quads culled against each of the six faces.
     */
    private static final EnumFacing[] SIDES = {null, EnumFacing.UP, EnumFacing.DOWN, EnumFacing.NORTH,
            EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST};

    /**
     * Single failure path for all checks; the prefix marks which suite produced the exception.
     */
    private static void require(boolean ok, String detail) {
        if (!ok) throw new IllegalStateException("Copy client: " + detail);
    }

    /**
     * The facing loop, inventory and dialog run in that order, and any failed require stops the
     * run before later PNGs are written. The PASS line is printed only when nothing threw.
     */
    public static void run(Minecraft mc, File output) throws Exception {
        Block block = Block.func_149684_b("evmevel:copy_controller");
        require(block instanceof CopyControllerBlock, "registered controller");
        // The sheet is a 2x2 grid of 256-pixel tiles, so slots 0..3 land at (0,0), (256,0),
        // (0,256) and (256,256); it has room for four renders.
        BufferedImage sheet = new BufferedImage(8 * 64, 8 * 64, BufferedImage.TYPE_INT_ARGB);
        Set<Integer> renderedVariants = new HashSet<Integer>();
        int slot = 0;
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            IBlockState state = block.func_176223_P().func_177226_a((IProperty) BlockVandorDirectional.FACING, facing);
            IBakedModel model = mc.func_175602_ab().func_184389_a(state);
            int quads = 0;
            Set<String> resolvedSprites = new HashSet<String>();
            // Each quad must pass the name, sprite and geometry checks whether it is culled or
            // general.
            for (EnumFacing cull : SIDES) for (BakedQuad quad : model.func_188616_a(state, cull, 0L)) {
                ++quads;
                String sprite = quad.func_187508_a().func_94215_i();
                resolvedSprites.add(sprite);
                // Names the expected sprite from the quad face relative to the block's facing. For
                // facing NORTH, an UP quad must use ".../top", a NORTH quad ".../front", a quad on
                // facing.func_176734_d() ".../back", one on facing.func_176735_f() ".../right",
                // and any other side ".../left".
                String expectedSide = quad.func_178210_d() == EnumFacing.UP ? "top"
                        : quad.func_178210_d() == EnumFacing.DOWN ? "bottom"
                        : quad.func_178210_d() == facing ? "front"
                        : quad.func_178210_d() == facing.func_176734_d() ? "back"
                        : quad.func_178210_d() == facing.func_176735_f() ? "right" : "left";
                require(sprite.equals("evmevel:blocks/copy_controller/" + expectedSide),
                        "authored face/facing " + facing + " " + quad.func_178210_d() + " got " + sprite);
                // Rejects a quad carrying the atlas's func_174944_f sprite, so a failed texture
                // lookup fails here.
                require(quad.func_187508_a() != mc.func_147117_R().func_174944_f(), "resolved native face " + sprite);
                // Both sprite dimensions must be exactly 64.
                require(quad.func_187508_a().func_94211_a() == 64
                        && quad.func_187508_a().func_94216_b() == 64, "native 64px artwork " + sprite);
                // A quad packs four vertices, so the stride is length/4, and the first three ints
                // of each vertex are the position floats. The 1e-6 slack allows float rounding at
                // 0 and 1.
                int[] packed = quad.func_178209_a();
                for (int vertex = 0; vertex < 4; ++vertex) for (int axis = 0; axis < 3; ++axis) {
                    float value = Float.intBitsToFloat(packed[vertex * packed.length / 4 + axis]);
                    require(value >= -0.000001 && value <= 1.000001, "native unit cube geometry");
                }
            }
            // Ten quads but only six distinct sprites, so some faces are drawn with more than one
            // quad.
            require(quads == 10 && resolvedSprites.size() == 6,
                    "six distinct authored faces for " + facing);
            // block draws the same quads offscreen; the loop below both measures the image and
            // copies it into the sheet.
            BufferedImage rendered = block(mc, state, model);
            int ink = 0;
            int signature = 1;
            // Ink counts pixels that differ from the clear colour 0x203040, which clear sets.
            // signature is a wrapping 31-multiplier hash over all 65536 pixels, so identical
            // renders give equal values.
            for (int y = 0; y < 256; ++y) for (int x = 0; x < 256; ++x) {
                int color = rendered.getRGB(x, y);
                if ((color & 0xFFFFFF) != 0x203040) ++ink;
                signature = 31 * signature + color;
                sheet.setRGB((slot % 2) * 256 + x, (slot / 2) * 256 + y, color);
            }
            // More than 5000 of 65536 pixels (about 7.6%) must show casing rather than background.
            require(ink > 5_000, "native rendered casing visible " + facing);
            renderedVariants.add(signature);
            ++slot;
            direction(mc, block, state, model, facing);
        }
        // At least three of the four image signatures must differ, so rotating the facing has to
        // change the actual pixels.
        require(renderedVariants.size() >= 3, "facing rotation changes actual rendered authored faces");
        ImageIO.write(sheet, "png", new File(output, "shot_copy_controller_facings.png"));
        inventory(mc, output, new ItemStack(block));
        dialog(mc, output);
        System.out.println("[evmevel][reprolab] copy-client PASS four facings six native64 sprites "
                + "actual FBO casing padded inventory compact320/460 GUI trigger previous/next keyboard "
                + "Copy validation material-error visibility/clear");
    }

    /**
     * Rotates a unit-cube point about the vertical axis through (0.5, y, 0.5). EAST gives one
     * quarter turn, SOUTH two, WEST three, and any other facing none. Each turn maps (x, z) to (1
     * - z, x): (0, y, 0) becomes (1, y, 0) after one turn and (1, y, 1) after two.
     */
    private static Vec3d rotate(Vec3d point, EnumFacing facing) {
        double x = point.field_72450_a, z = point.field_72449_c;
        int turns = facing == EnumFacing.EAST ? 1 : facing == EnumFacing.SOUTH ? 2
                : facing == EnumFacing.WEST ? 3 : 0;
        for (int turn = 0; turn < turns; ++turn) { double oldX = x; x = 1.0D - z; z = oldX; }
        return new Vec3d(x, point.field_72448_b, z);
    }

    /**
     * Inverse texture lookup: returns the model-space point whose normalized sprite UV is (u, v).
     * The search uses the first quad whose sprite name ends with "/side" and whose UV
     * parallelogram contains that UV. It throws when no quad of that side covers the coordinate.
     */
    private static Vec3d point(List<BakedQuad> quads, String side, double u, double v) {
        for (BakedQuad quad : quads) {
            if (!quad.func_187508_a().func_94215_i().endsWith("/" + side)) continue;
            int[] data = quad.func_178209_a();
            // Four vertices per quad, so the vertex stride in ints is length/4.
            int stride = data.length / 4;
            // The format's func_177344_b(0) byte offset, divided by 4 to index the int array,
            // locates the texture-coordinate pair read below.
            int offset = quad.getFormat().func_177344_b(0) / 4;
            double[][] vertex = new double[4][5];
            for (int i = 0; i < 4; ++i) {
                int index = i * stride;
                for (int axis = 0; axis < 3; ++axis)
                    vertex[i][axis] = Float.intBitsToFloat(data[index + axis]);
                // Atlas UVs are rescaled into 0..1 within the sprite using its atlas bounds, so
                // callers can pass art-relative coordinates such as 0.5.
                vertex[i][3] = (Float.intBitsToFloat(data[index + offset])
                        - quad.func_187508_a().func_94209_e())
                        / (quad.func_187508_a().func_94212_f() - quad.func_187508_a().func_94209_e());
                vertex[i][4] = (Float.intBitsToFloat(data[index + offset + 1])
                        - quad.func_187508_a().func_94206_g())
                        / (quad.func_187508_a().func_94210_h() - quad.func_187508_a().func_94206_g());
            }
            // The quad is treated as the parallelogram spanned by vertex 0→1 and vertex 0→3 in UV
            // space, and Cramer's rule solves for (a, b). If vertex 0 has UV (0,0), vertex 1 (1,0)
            // and vertex 3 (0,1), the determinant is 1 and a = u, b = v.
            double ux = vertex[1][3] - vertex[0][3], uy = vertex[1][4] - vertex[0][4];
            double vx = vertex[3][3] - vertex[0][3], vy = vertex[3][4] - vertex[0][4];
            double determinant = ux * vy - uy * vx;
            // A degenerate UV mapping cannot be inverted, so the search moves on to the next quad.
            if (Math.abs(determinant) < 1.0e-10) continue;
            double a = ((u - vertex[0][3]) * vy - (v - vertex[0][4]) * vx) / determinant;
            double b = (ux * (v - vertex[0][4]) - uy * (u - vertex[0][3])) / determinant;
            // A UV outside this quad's span may belong to another quad of the same side, so the
            // search continues.
            if (a < 0.0D || a > 1.0D || b < 0.0D || b > 1.0D) continue;
            // The same (a, b) combination applied to the vertex positions gives the 3D point.
            return new Vec3d(vertex[0][0] + a * (vertex[1][0] - vertex[0][0])
                    + b * (vertex[3][0] - vertex[0][0]),
                    vertex[0][1] + a * (vertex[1][1] - vertex[0][1]) + b * (vertex[3][1] - vertex[0][1]),
                    vertex[0][2] + a * (vertex[1][2] - vertex[0][2]) + b * (vertex[3][2] - vertex[0][2]));
        }
        throw new IllegalStateException("Copy artwork UV region missing " + side + " " + u + "," + v);
    }

    /**
     * Checks the artwork mapping for this facing, then simulates a placement. The player's yaw is
     * set to the horizontal angle of the opposite facing, and the state returned by func_180642_a
     * must carry the tested facing, so the front faces the player.
     */
    private static void direction(Minecraft mc, Block block, IBlockState expected,
                                  IBakedModel model, EnumFacing facing) {
        List<BakedQuad> quads = new ArrayList<BakedQuad>();
        for (EnumFacing side : SIDES) quads.addAll(model.func_188616_a(expected, side, 0L));
        checkArtwork(quads, facing);
        float oldYaw = mc.field_71439_g.field_70177_z;
        try {
            mc.field_71439_g.field_70177_z = facing.func_176734_d().func_185119_l();
            IBlockState placed = block.func_180642_a(mc.field_71441_e, new BlockPos(0, 100, 0),
                    EnumFacing.UP, 0.5F, 0.5F, 0.5F, 0, mc.field_71439_g);
            require(placed.func_177229_b((IProperty) BlockVandorDirectional.FACING) == facing,
                    "normal placement front faces player " + facing);
        } finally {
            // Restoring yaw in finally keeps the player's real orientation for later checks, even
            // when the placement assertion throws.
            mc.field_71439_g.field_70177_z = oldYaw;
        }
    }

    /**
     * Verifies, in model space, that the input/output port art and arrows on each face point along
     * the block's sides. sourceInput is the unit vector of facing.func_176746_e(), and
     * sourceOutput is its negation. All positions come from point, so every check here tests the
     * emitted UV-to-geometry mapping rather than sprite names alone.
     */
    static void checkArtwork(List<BakedQuad> quads, EnumFacing facing) {
        Vec3d sourceInput = new Vec3d(facing.func_176746_e().func_176730_m());
        Vec3d sourceOutput = sourceInput.func_186678_a(-1.0D);
        Vec3d center = new Vec3d(0.5D, 0.5D, 0.5D);
        for (String side : new String[] { "front", "back", "top", "bottom" }) {
            TextureAtlasSprite port = quads.stream().filter(quad -> quad.func_187508_a().func_94215_i()
                    .endsWith("/" + side)).findFirst().get().func_187508_a();
            // Level-0 mip data of the sprite in ARGB ints: the input sample needs green and blue
            // each to exceed red by more than 50, and the output sample needs red above 160 and
            // blue below 100.
            int[] mip = port.func_147965_a(0)[0];
            int input = mip[2069];
            int output = mip[2096];
            require(((input >> 8) & 0xFF) > ((input >> 16) & 0xFF) + 50
                    && (input & 0xFF) > ((input >> 16) & 0xFF) + 50
                    && ((output >> 16) & 0xFF) > 160 && (output & 0xFF) < 100,
                    "independent native cyan/amber port pixels " + side);
            Vec3d input3D = point(quads, side, 0.328125D, 0.5D);
            Vec3d output3D = point(quads, side, 0.75D, 0.5D);
            // The input region's offset from the block centre must point toward sourceInput, and
            // the output region's offset toward sourceOutput, by more than 0.1 of a block.
            require(input3D.func_178788_d(center).func_72430_b(sourceInput) > 0.1D
                    && output3D.func_178788_d(center).func_72430_b(sourceOutput) > 0.1D,
                    "cyan input and amber output regions agree with player sides on " + side + " " + facing);
            Vec3d tail = point(quads, side, 7.0D / 16.0D, 0.515625D);
            Vec3d tip = point(quads, side, 9.0D / 16.0D, 0.515625D);
            // The tail and tip lie 2/16 apart in u, so an undistorted face puts them about 0.125
            // apart; the step from tail to tip must advance more than 0.08 along the output
            // direction.
            require(tip.func_178788_d(tail).func_72430_b(sourceOutput) > 0.08D,
                    "authored paper flow arrow points from input to output on " + side + " " + facing);
        }
        // Verify emitted UVs map to the expected positions on every face.
        for (String side : new String[] { "front", "back", "top", "bottom", "left", "right" })
            for (double u : new double[] { 0.2D, 0.5D, 0.8D }) for (double v : new double[] { 0.2D, 0.5D, 0.8D }) {
                // Expected positions for the unrotated, zero-turn layout, which rotate then turns
                // to the facing. On the left face, the subrect u 0.09375..0.40625, v 6/16..10.5/16
                // is mirrored: at u=0.2, v=0.5 the expected z is 0.7 instead of 0.8.
                Vec3d source = side.equals("front") ? new Vec3d(1 - u, 1 - v, 0)
                        : side.equals("back") ? new Vec3d(1 - u, 1 - v, 1)
                        : side.equals("top") ? new Vec3d(1 - u, 1, v)
                        : side.equals("bottom") ? new Vec3d(1 - u, 0, 1 - v)
                        : side.equals("right") ? new Vec3d(0, 1 - v, u)
                        : new Vec3d(1, 1 - v, u >= 0.09375D && u <= 0.40625D
                        && v >= 6.0D / 16.0D && v <= 10.5D / 16.0D ? 0.5D + u : 1.0D - u);
                // Each of the 54 sample points (six sides times a 3x3 grid) must land within
                // 0.00002, by func_72436_e, of its expected rotated position.
                require(point(quads, side, u, v).func_72436_e(rotate(source, facing)) < 0.00002D,
                        "native UVs preserve undistorted face art and mirrored input arrow subrect "
                                + side + " " + facing + " " + u + "," + v);
            }
        // Thanks to the mirrored subrect, the tip (z 0.65625) is nearer the port (z 0.265625) than
        // the tail (z 0.84375), although it is farther from it in u. Rotation keeps these
        // distances for every facing.
        Vec3d arrowTip = point(quads, "left", 0.15625D, 0.484375D);
        Vec3d arrowTail = point(quads, "left", 0.34375D, 0.484375D);
        Vec3d inputPort = point(quads, "left", 0.734375D, 0.484375D);
        require(arrowTip.func_72436_e(inputPort) < arrowTail.func_72436_e(inputPort),
                "cyan input arrow points toward its port " + facing);
    }

    /**
     * Rasterizes the block model into a 256x256 offscreen image at a fixed isometric angle and
     * returns it.
     */
    private static BufferedImage block(Minecraft mc, IBlockState state, IBakedModel model) {
        Framebuffer target = new Framebuffer(256, 256, true);
        // Orthographic bounds of ±0.90 horizontally and ±0.85 vertically frame the centred unit
        // cube after the tilt.
        projection(-0.90D, 0.90D, -0.85D, 0.85D);
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            clear(target);
            // Tilts 30 degrees about X and turns 225 degrees about Y, then shifts the cube's
            // centre to the origin, so the view and framing are the same for every facing.
            GlStateManager.func_179114_b(30.0F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179114_b(225.0F, 0.0F, 1.0F, 0.0F);
            GlStateManager.func_179137_b(-0.5D, -0.5D, -0.5D);
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            List<BakedQuad> quads = new ArrayList<BakedQuad>();
            for (EnumFacing side : SIDES) quads.addAll(model.func_188616_a(state, side, 0L));
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_178969_c(0.0D, 0.0D, 0.0D);
            // Draw mode 7 is GL_QUADS, and the whole batch uses the first quad's vertex format. An
            // empty quad list would throw here, which run rules out by requiring ten quads first.
            buffer.func_181668_a(7, quads.get(0).getFormat());
            for (BakedQuad quad : quads) buffer.func_178981_a(quad.func_178209_a());
            Tessellator.func_178181_a().func_78381_a();
            // glFinish makes drawing complete before the framebuffer is read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(256, 256, target);
        } finally {
            // finish pops the matrices pushed by projection even when rendering throws.
            finish(mc, target);
        }
    }

    /**
     * Checks item padding twice. First it takes the quad vertices analytically through the model's
     * GUI transform, then it renders the item and checks where the pixels actually land.
     */
    private static void inventory(Minecraft mc, File output, ItemStack stack) throws Exception {
        IBakedModel model = mc.func_175599_af().func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
        ItemTransformVec3f gui = model.func_177552_f().field_178354_e;
        for (EnumFacing cull : SIDES) for (BakedQuad quad : model.func_188616_a(null, cull, 0L)) {
            int[] data = quad.func_178209_a();
            for (int vertex = 0; vertex < 4; ++vertex) {
                int offset = vertex * data.length / 4;
                // Vertices are centred on the cube before the field_178363_d vector scales them.
                // The field_178364_b angles, converted from degrees, then rotate about Z, Y and
                // finally X; the X step updates only y, since z is no longer read.
                double x = (Float.intBitsToFloat(data[offset])     - 0.5D) * gui.field_178363_d.x;
                double y = (Float.intBitsToFloat(data[offset + 1]) - 0.5D) * gui.field_178363_d.y;
                double z = (Float.intBitsToFloat(data[offset + 2]) - 0.5D) * gui.field_178363_d.z;
                double rz = Math.toRadians(gui.field_178364_b.z), ry = Math.toRadians(gui.field_178364_b.y),
                       rx = Math.toRadians(gui.field_178364_b.x);
                double a = x * Math.cos(rz) - y * Math.sin(rz);
                y = x * Math.sin(rz) + y * Math.cos(rz); x = a;
                a = x * Math.cos(ry) + z * Math.sin(ry);
                z = z * Math.cos(ry) - x * Math.sin(ry); x = a;
                y = y * Math.cos(rx) - z * Math.sin(rx);
                // After adding field_178365_c, each vertex must stay within 0.42 of the centre,
                // which leaves at least 0.08 of margin inside the ±0.5 slot on both axes.
                require(Math.abs(x + gui.field_178365_c.x) < 0.42D
                        && Math.abs(y + gui.field_178365_c.y) < 0.42D, "inventory padding after GUI transform");
            }
        }
        Framebuffer target = new Framebuffer(128, 128, true);
        // Maps 32 GUI units onto 128 pixels, 4 pixels per unit with y growing downward, so the
        // draw origin (8, 8) lands at pixel (32, 32).
        projection(0.0D, 32.0D, 32.0D, 0.0D);
        float oldZ = mc.func_175599_af().field_77023_b;
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            clear(target);
            GlStateManager.func_179091_B();
            RenderHelper.func_74520_c();
            // Zero z-level keeps the item inside the ±1000 depth range of the projection; the old
            // value is restored in finally.
            mc.func_175599_af().field_77023_b = 0.0F;
            mc.func_175599_af().func_180450_b(stack, 8, 8);
            GL11.glFinish();
            BufferedImage image = ScreenShotHelper.func_186719_a(128, 128, target);
            int ink = 0;
            for (int y = 0; y < 128; ++y) for (int x = 0; x < 128; ++x)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0x203040) {
                    ++ink;
                    // Every non-background pixel must lie within pixels 35..92 on both axes, so
                    // any ink outside that box fails the check.
                    require(x >= 35 && x <= 92 && y >= 35 && y <= 92,
                            "actual inventory item padding on every side");
                }
            require(ink > 200, "inventory item visibly renders");
            ImageIO.write(image, "png", new File(output, "shot_copy_controller_inventory.png"));
        } finally {
            mc.func_175599_af().field_77023_b = oldZ;
            finish(mc, target);
        }
    }

    /** Runs only the copy dialog checks. */
    public static void channelInputFocus(Minecraft mc, File output) throws Exception {
        // Shares the dialog checks with run but skips the model and rendering checks.
        dialog(mc, output);
        System.out.println("[evmevel][reprolab] copy-channel-input-dialog PASS "
                + "actualWidget/32bitIncrement/64wideChannels");
    }

    /**
     * Drives a real GuiCopyController through reflection on its private fields, once at 320x240
     * and once at 460x340. Each pass checks layout, the trigger cycling, the height slider range,
     * increment and channel validation, keyboard editing, busy disabling and how error versus
     * status text renders. The player's open container and keyboard repeat are restored in finally
     * whatever fails.
     */
    private static void dialog(Minecraft mc, File output) throws Exception {
        Field buttons = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
        Field mode = GuiCopyController.class.getDeclaredField("mode");
        Field height = GuiCopyController.class.getDeclaredField("heightSlider");
        Field heightValue = GuiCopyController.class.getDeclaredField("scanHeight");
        Field increment = GuiCopyController.class.getDeclaredField("increment");
        Field channels = GuiCopyController.class.getDeclaredField("channels");
        Field error = GuiCopyController.class.getDeclaredField("error");
        for (Field field : new Field[] {buttons, mode, height, heightValue, increment, channels, error})
            field.setAccessible(true);
        Container oldContainer = mc.field_71439_g.field_71070_bA;
        try {
            for (int[] resolution : new int[][] { { 320, 240 }, { 460, 340 } }) {
                // Each resolution gets a fresh tile in a VehicleWorld with an empty display
                // structure, so errors or busy flags from the previous pass do not leak in.
                CopyControllerTile tile = new CopyControllerTile();
                tile.func_145834_a(new VehicleWorld(mc.field_71441_e,
                        VehicleStructure.display(Collections.emptyList())));
                GuiCopyController gui = new GuiCopyController(new CopyControllerContainer(tile));
                gui.func_146280_a(mc, resolution[0], resolution[1]);
                int left = gui.getGuiLeft(), top = gui.getGuiTop();
                // The whole dialog must fit on screen at both resolutions.
                require(left >= 0 && top >= 0 && left + gui.getXSize() <= resolution[0]
                        && top + gui.getYSize() <= resolution[1], "compact dialog viewport");
                @SuppressWarnings("unchecked")
                List<GuiButton> actions = (List<GuiButton>) buttons.get(gui);
                for (GuiButton button : actions) {
                    require(button.field_146128_h >= left && button.field_146129_i >= top
                            && button.field_146128_h + button.field_146120_f <= left + gui.getXSize()
                            && button.field_146129_i + button.field_146121_g <= top + gui.getYSize(),
                            "button bounds " + button.field_146127_k);
                    // Each unordered pair is tested once by comparing only against lower ids;
                    // buttons sharing an id are never compared.
                    for (GuiButton other : actions) if (other.field_146127_k < button.field_146127_k)
                        require(button.field_146128_h >= other.field_146128_h + other.field_146120_f
                                || other.field_146128_h >= button.field_146128_h + button.field_146120_f
                                || button.field_146129_i >= other.field_146129_i + other.field_146121_g
                                || other.field_146129_i >= button.field_146129_i + button.field_146121_g,
                                "nonoverlapping actions");
                }
                GuiButton trigger = actions.get(0);
                // Mouse button 1 (right) must step the trigger mode backward to 2 and button 0
                // forward to 0; the button text must follow the mode.
                gui.func_73864_a(trigger.field_146128_h + 2, trigger.field_146129_i + 2, 1);
                require(((Integer) mode.get(gui)).intValue() == 2
                        && trigger.field_146126_j.contains("Redstone OFF"), "right click previous trigger");
                gui.func_73864_a(trigger.field_146128_h + 2, trigger.field_146129_i + 2, 0);
                require(((Integer) mode.get(gui)).intValue() == 0
                        && trigger.field_146126_j.contains("Manual"), "left click next trigger");
                GuiSlider slider = (GuiSlider) height.get(gui);
                GuiTextField incrementField = (GuiTextField) increment.get(gui);
                GuiTextField channelField = (GuiTextField) channels.get(gui);
                // Drag the real slider to each end of its range.
                gui.func_73864_a(slider.field_146128_h + 4, slider.field_146129_i + 10, 0);
                slider.func_146118_a(slider.field_146128_h + 4, slider.field_146129_i + 10);
                require(((Integer) heightValue.get(gui)).intValue() == 1,
                        "real height slider selects minimum1");
                gui.func_73864_a(slider.field_146128_h + slider.field_146120_f - 4,
                        slider.field_146129_i + 10, 0);
                slider.func_146118_a(slider.field_146128_h + slider.field_146120_f - 4,
                        slider.field_146129_i + 10);
                require(((Integer) heightValue.get(gui)).intValue() == 16,
                        "real height slider selects maximum16");
                // This width matches the 12-pixel inset on each side used for the error strip
                // checked below.
                require(slider.field_146120_f == gui.getXSize() - 24,
                        "height uses the complete dialog settings width");
                // Integer.MAX_VALUE must be rejected through the Copy action (actions index 1),
                // and 67002 accepted with its text left unchanged.
                incrementField.func_146180_a(Integer.toString(Integer.MAX_VALUE));
                gui.func_146284_a(actions.get(1));
                require(!((String) error.get(gui)).isEmpty(), "Copy action rejects out-of-range signed increment");
                incrementField.func_146180_a("67002");
                gui.func_146284_a(actions.get(1));
                require(((String) error.get(gui)).isEmpty()
                                && incrementField.func_146179_b().equals("67002"),
                        "actual Copy dialog accepts high positive increment");
                int[] boundaryIds = new int[64];
                // The IDs run from MAX_VALUE - 63 to exactly MAX_VALUE, 64 values with no
                // overflow. They must survive a Copy together with an increment of -2147483646.
                for (int i = 0; i < boundaryIds.length; ++i) boundaryIds[i] = Integer.MAX_VALUE - 63 + i;
                String boundarySpecification = ChannelList.of(boundaryIds).toString();
                channelField.func_146180_a(boundarySpecification);
                incrementField.func_146180_a("-2147483646");
                gui.func_146284_a(actions.get(1));
                require(channelField.func_146179_b().equals(boundarySpecification)
                                && ((String) error.get(gui)).isEmpty(),
                        "Copy dialog retains all64full-widthIDs and signed span");
                // A valid retry through the second action leaves no local error.
                incrementField.func_146180_a("-65534");
                channelField.func_146180_a("1,65535");
                // The retry goes through actions index 2 and must leave the error empty.
                gui.func_146284_a(actions.get(2));
                require(((String) error.get(gui)).isEmpty(), "valid retry clears local error");
                // Backspace at the end of the focused field goes through the dialog's key handler.
                incrementField.func_146195_b(true);
                // With the cursor at the end, backspace routed through the dialog's key handler
                // must trim "-65534" to "-6553".
                incrementField.func_146202_e();
                gui.func_73869_a('\b', Keyboard.KEY_BACK);
                require(incrementField.func_146179_b().equals("-6553"),
                        "keyboard edits signed channel change");
                incrementField.func_146195_b(false);
                Field clientBusy = CopyControllerTile.class.getDeclaredField("clientBusy");
                clientBusy.setAccessible(true);
                // clientBusy is forced by reflection, and func_73876_c must then disable the
                // slider so that a click leaves scanHeight unchanged.
                clientBusy.setBoolean(tile, true);
                gui.func_73876_c();
                require(!slider.field_146124_l, "busy copy disables real height slider");
                int heightWhileBusy = (Integer) heightValue.get(gui);
                gui.func_73864_a(slider.field_146128_h + 4, slider.field_146129_i + 10, 0);
                require(((Integer) heightValue.get(gui)).intValue()
                        == heightWhileBusy, "disabled busy slider cannot change scan height");
                clientBusy.setBoolean(tile, false);
                gui.func_73876_c();
                require(slider.field_146124_l, "height slider re-enables after copy");
                String missingMessage = "Missing 12 x Glass in supply chest";
                // A tile error must draw at least 16 pixels of 0xFF8888 in the 18-pixel strip 175
                // pixels below the dialog top. Once it is cleared, no such pixel may remain and
                // the status colour 0xCDD7E4 must appear instead.
                tile.error = missingMessage;
                BufferedImage missing = dialogImage(mc, gui, resolution[0], resolution[1]);
                require(colored(missing, left + 12, top + 175, gui.getXSize() - 24, 18, 0xFF8888) > 15,
                        "first missing-material error visibly red within dialog");
                tile.error = "";
                tile.status = "Ready: materials available";
                BufferedImage ready = dialogImage(mc, gui, resolution[0], resolution[1]);
                require(colored(ready, left + 12, top + 175, gui.getXSize() - 24, 18, 0xFF8888) == 0,
                        "cleared material error disappears");
                require(colored(ready, left + 12, top + 175, gui.getXSize() - 24, 18, 0xCDD7E4) > 15,
                        "ready status readable in compact dialog");
                // The file names carry the screen width, so the two resolutions do not overwrite
                // each other.
                ImageIO.write(missing, "png",
                        new File(output, "shot_copy_controller_dialog_missing_"
                                + resolution[0] + ".png"));
                ImageIO.write(ready, "png", new File(output,
                        "shot_copy_controller_dialog_ready_" + resolution[0] + ".png"));
            }
        } finally {
            mc.field_71439_g.field_71070_bA = oldContainer;
            Keyboard.enableRepeatEvents(false);
        }
    }

    /**
     * Counts exact RGB matches with alpha ignored; blended or antialiased edge pixels in a nearby
     * colour are not counted.
     */
    private static int colored(BufferedImage image, int x, int y, int width, int height, int rgb) {
        int count = 0;
        for (int yy = y; yy < y + height; ++yy) for (int xx = x; xx < x + width; ++xx)
            if ((image.getRGB(xx, yy) & 0xFFFFFF) == rgb) ++count;
        return count;
    }

    private static BufferedImage dialogImage(Minecraft mc, GuiCopyController gui,
                                             int width, int height) {
        // Renders the dialog offscreen in screen pixel coordinates, y downward, so the layout
        // positions read earlier map one to one onto image pixels.
        Framebuffer target = new Framebuffer(width, height, true);
        projection(0.0D, width, height, 0.0D);
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            clear(target);
            GlStateManager.func_179097_i();
            // Mouse position (-1, -1) is left of every widget, since the dialog's left edge is
            // checked to be at least 0.
            gui.func_73863_a(-1, -1, 0.0F);
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(width, height, target);
        } finally {
            finish(mc, target);
        }
    }

    /**
     * Pushes and resets the projection matrix, sets an orthographic box with depth ±1000, then
     * pushes modelview and leaves it current. finish must undo both pushes in reverse order.
     */
    private static void projection(double left, double right, double bottom, double top) {
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(left, right, bottom, top, -1000.0D, 1000.0D);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
    }

    /**
     * Binds the target with its viewport and resets modelview. The clear colour (32, 48, 64) is
     * 0x203040, the background that every ink count ignores. 16640 clears colour and depth
     * together, and the alpha test discards fragments with alpha of 0.1 or less.
     */
    private static void clear(Framebuffer target) {
        target.func_147610_a(true);
        GlStateManager.func_179096_D();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179082_a(32.0F / 255.0F, 48.0F / 255.0F, 64.0F / 255.0F, 1.0F);
        GlStateManager.func_179086_m(16640);
        GlStateManager.func_179126_j();
        GlStateManager.func_179098_w();
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179084_k();
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(516, 0.1F);
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        Minecraft.func_71410_x().field_71460_t.func_175072_h();
    }

    /**
     * Mirrors projection: pops modelview, then projection, and returns to modelview. It then
     * deletes the offscreen target and rebinds the main framebuffer, so each Framebuffer created
     * by the render helpers is freed exactly once.
     */
    private static void finish(Minecraft mc, Framebuffer target) {
        GlStateManager.func_179121_F();
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179121_F();
        GlStateManager.func_179128_n(5888);
        target.func_147608_a();
        mc.func_147110_a().func_147610_a(true);
    }
    /**
     * No instances; all entry points are static.
     */
    private CopyClientChecks() {}
}
