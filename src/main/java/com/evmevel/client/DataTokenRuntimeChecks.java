/*
 * Checks by rendering the models of the evmevel access_card and data_chip items for metadata 0 to
 * 6, whose design names label errors and file names. For each stack the baked model's quads are
 * tested for count, all six facings, opaque edge sprites and a 0.0625 depth span. Orthographic
 * captures are taken at four yaws, and the front and side are compared with expected rectangles.
 * Held renders from WheelItemRuntimeChecks.held are tested for coverage and position. Any failure
 * throws IllegalStateException; otherwise the captures are laid into two sheets written as PNGs
 * and a PASS line is printed.
 */
package com.evmevel.client;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EnumSet;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.opengl.GL11;

final class DataTokenRuntimeChecks {
    static void run(Minecraft mc, File output) throws Exception {
        String[] designs = {"unbranded", "pinnacle", "ashiro", "paladyne",
            "vektor", "seyr", "vandor"};
        // Held sheet: seven 640-pixel columns, one per design, by four 360-pixel rows gives 4480
        // by 1440; the rows are card right, chip right, card left and chip left.
        BufferedImage montage = new BufferedImage(4480, 1440,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = montage.createGraphics();
        // Four views per token: front, 45 degrees, back and edge-on side.
        BufferedImage closeups = new BufferedImage(3584, 1024,
                BufferedImage.TYPE_INT_RGB);
        // Close-up sheet: fourteen 256-pixel columns (card designs 0 to 6, then chip designs 0 to
        // 6) by four 256-pixel view rows.
        Graphics2D views = closeups.createGraphics();
        // The finally disposes both Graphics2D objects even when a check throws; the two sheets
        // are written only after every token passes, while each per-hand PNG is written as soon as
        // that shot passes.
        try {
            for (int kind = 0; kind < 2; kind++) {
                for (int i = 0; i < 7; i++) {
                    // Metadata i selects the design; designs[i] only labels messages and file
                    // names.
                    String type = kind == 0 ? "access_card" : "data_chip";
                    ItemStack stack = new ItemStack(Item.field_150901_e.func_82594_a(
                            new ResourceLocation("evmevel:"
                                    + type)), 1, i);
                    IBakedModel model = mc.func_175599_af().func_184393_a(
                            stack, mc.field_71441_e, mc.field_71439_g);

                    Set<EnumFacing> faces = EnumSet.noneOf(EnumFacing.class);
                    // The quad list is fetched with null arguments and seed 0 at each use; fewer
                    // than 6 or more than 1024 quads fails.
                    if (model.func_188616_a(null, null, 0L).size() < 6
                            || model.func_188616_a(null, null, 0L).size() > 1024) {
                        throw new IllegalStateException(
                                "Token outline mesh missing or overly complex: " + type + designs[i]);
                    }
                    // The model's func_177556_c flag must be true.
                    if (!model.func_177556_c()) {
                        throw new IllegalStateException("Solid token model missing");
                    }
                    // Every quad that is not a front or back face must use the
                    // fully opaque edge texture, and the mesh must span exactly
                    // one unit of depth.
                    int solidFaces = 0;
                    // The range starts inverted so the first vertex sets both bounds; for example,
                    // z values 0.46875 and 0.53125 give a span of 0.0625.
                    double minZ = 1.0D;
                    double maxZ = 0.0D;
                    for (BakedQuad quad : model.func_188616_a(null, null, 0L)) {
                        if (quad.func_187508_a().func_94215_i().equals(
                                "evmevel:items/" + type + "_edge")) {
                            solidFaces++;
                            // Reads the first array returned by func_147965_a(0); the top byte of
                            // each packed pixel must be 0xff, so 0x80ffffff fails.
                            int[] pixels = quad.func_187508_a().func_147965_a(0)[0];
                            for (int pixel : pixels) {
                                if (pixel >>> 24 != 0xff) {
                                    throw new IllegalStateException("Non-opaque token body " + type + designs[i]);
                                }
                            }
                        }
                        int[] vertexData = quad.func_178209_a();
                        // Each quad holds four equal-sized vertices, so stride is a quarter of the
                        // array, and int 2 of each vertex is z as float bits; with 28 ints the
                        // stride is 7 and z sits at indices 2, 9, 16 and 23.
                        int stride = vertexData.length / 4;
                        for (int v = 0; v < 4; v++) {
                            float z = Float.intBitsToFloat(vertexData[v * stride + 2]);
                            minZ = Math.min(minZ, z);
                            maxZ = Math.max(maxZ, z);
                        }
                        // The facings of all quads are collected, and the set must reach all six
                        // below.
                        faces.add(quad.func_178210_d());
                        // North and south quads are the front and back and may use any sprite;
                        // every other facing must use the edge sprite or the check throws.
                        if (quad.func_178210_d() == EnumFacing.NORTH || quad.func_178210_d() == EnumFacing.SOUTH
                                || quad.func_187508_a().func_94215_i().equals(
                                        "evmevel:items/" + type + "_edge")) continue;
                        throw new IllegalStateException(
                                "Transparent token edge material " + type + designs[i]);
                    }
                    // Exactly six quads may use a sprite other than the edge one, so 30 quads need
                    // 24 edge quads, and every facing must be present.
                    if (faces.size() != 6 || solidFaces != model.func_188616_a(null, null, 0L).size() - 6) {
                        throw new IllegalStateException(
                                "Open token silhouette " + type + designs[i]);
                    }
                    // The z span must equal 0.0625 within 1e-6.
                    if (Math.abs((maxZ - minZ) - 0.0625D) > 1.0e-6D) {
                        throw new IllegalStateException(
                                "Token gained block-like thickness");
                    }

                    // The front and the edge-on side must render as exact
                    // rectangles of the token's size.
                    BufferedImage front = appearance(mc, stack, model, 0f);
                    BufferedImage side = appearance(mc, stack, model, 90f);
                    // Cards are expected to be 8.5 by 14 units and chips 12 by 12; the side view
                    // keeps the height and is one unit wide.
                    checkRectangle(front, kind == 0 ? 8.5D : 12.0D, kind == 0 ? 14.0D : 12.0D);
                    checkRectangle(side, 1.0D, kind == 0 ? 14.0D : 12.0D);
                    // Views 0 to 3 use yaws 0, 45, 180 and 90, reusing the two captures already
                    // checked; the cell column is kind*7+i, so chip design 2 lands at x 2304 in
                    // row view.
                    for (int view = 0; view < 4; view++) {
                        BufferedImage shot = view == 0 ? front
                                : view == 3 ? side
                                        : appearance(mc, stack, model,
                                                view == 1 ? 45f : 180f);
                        views.drawImage(shot, ((kind * 7) + i) * 256,
                                view * 256, null);
                    }

                    // In each hand the token must cover a sensible area and sit
                    // in the lower corner on that hand's side.
                    for (boolean leftHand : new boolean[]{false, true}) {
                        BufferedImage held = WheelItemRuntimeChecks.held(mc, stack, leftHand);
                        int ink = 0;
                        long x = 0;
                        long y = 0;
                        for (int px = 0; px < held.getWidth(); px++) {
                            for (int py = 0; py < held.getHeight(); py++) {
                                // Pixels equal to 0x203040 in RGB are background; any other pixel
                                // counts as ink and adds to the centroid sums.
                                if ((held.getRGB(px, py) & 0xffffff) == 0x203040) continue;
                                ink++;
                                x += px;
                                y += py;
                            }
                        }
                        // Ink must be at least 300 pixels and at most 18% of the image area.
                        if (ink < 300 || ink > held.getWidth() * held.getHeight() * 0.18D) {
                            throw new IllegalStateException("Unusable held token coverage " + type + designs[i]
                                    + " left=" + leftHand + " pixels=" + ink);
                        }
                        double cx = (double) x / ink;
                        double cy = (double) y / ink;
                        // The right hand needs centroid x at or beyond 65% of the width and the
                        // left hand at or before 35%; both need centroid y in the lower half,
                        // since image y grows downward.
                        if ((leftHand ? cx > held.getWidth() * 0.35D : cx < held.getWidth() * 0.65D)
                                || cy < held.getHeight() * 0.50D) {
                            throw new IllegalStateException("Held token outside hand corner " + type + designs[i]
                                    + " left=" + leftHand + " centre=" + cx + "," + cy);
                        }
                        // Column i; row kind for the right hand and kind+2 for the left.
                        canvas.drawImage(held, i * 640,
                                (kind + (leftHand ? 2 : 0)) * 360, null);
                        // For example, chip metadata 4 in the left hand writes
                        // shot_data_chip_vektor_left_held.png.
                        ImageIO.write(held, "png", new File(output,
                                "shot_" + type + "_" + designs[i]
                                        + (leftHand ? "_left" : "") + "_held.png"));
                    }
                }
            }
        } finally {
            canvas.dispose();
            views.dispose();
        }
        ImageIO.write(montage, "png", new File(output, "shot_data_tokens_held.png"));
        ImageIO.write(closeups, "png", new File(output, "shot_data_tokens_closeups.png"));
        System.out.println("[evmevel][reprolab] data-token-models PASS "
                + "fourteen closed corner-clipped props rectangular fronts edge-on solid coverage one-unit depth "
                + "opaque side material and both first-person hand corners");
    }

    // One model unit is eight pixels around the image centre; pixels within
    // three of the expected border are not checked.
    private static void checkRectangle(BufferedImage image, double unitsWide,
            double unitsHigh) {
        // Each unit spans eight pixels either side of centre 128: 8.5 units wide gives left 60 and
        // right 196, and 14 high gives top 16 and bottom 240.
        int left = (int) Math.round(128 - (unitsWide * 8));
        int right = (int) Math.round(128 + (unitsWide * 8));
        int top = (int) Math.round(128 - (unitsHigh * 8));
        int bottom = (int) Math.round(128 + (unitsHigh * 8));
        // The scan skips a two-pixel frame around the 256-pixel image.
        for (int y = 2; y < 254; y++) {
            for (int x = 2; x < 254; x++) {
                // Any pixel within three of an expected border line in x or y is skipped, which
                // excludes whole bands across the image, not only the rectangle's edges.
                if (Math.abs(x - left) < 3 || Math.abs(x - right) < 3
                        || Math.abs(y - top) < 3 || Math.abs(y - bottom) < 3) {
                    continue;
                }
                // Inside is strict, and a pixel fails whether it is ink outside or background
                // inside.
                boolean expected = x > left && x < right
                        && y > top && y < bottom;
                boolean ink = (image.getRGB(x, y) & 0xffffff) != 0x203040;
                if (expected != ink) {
                    throw new IllegalStateException("Closed token rectangle differs at "
                            + x + "," + y + " dimensions " + unitsWide
                            + "x" + unitsHigh);
                }
            }
        }
    }

    private static BufferedImage appearance(Minecraft mc, ItemStack stack,
            IBakedModel model, float yaw) {
        // The 256 by 256 target has a depth buffer and is released in the finally.
        Framebuffer target = new Framebuffer(256, 256, true);
        // All attribute state is pushed here and popped in the finally, after the two matrix pops.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        // Capture with an orthographic camera and no item transforms.
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The ortho box spans one unit across 256 pixels, so 0.0625 of depth maps to 16 pixels,
        // which is the one-unit-wide side rectangle in checkRectangle.
        GlStateManager.func_179130_a(-.5D, .5D, -.5D, .5D, -10D, 10D);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        try {
            // Drawing goes to target until the main framebuffer is bound again in the finally.
            target.func_147610_a(true);
            GlStateManager.func_179132_a(true);
            // The clear colour is 32, 48 and 64 out of 255, that is 0x203040, the value the pixel
            // checks treat as empty.
            GlStateManager.func_179082_a(0.125490203f, 0.188235298f,
                    0.250980407f, 1f);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT
                    | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179084_k();
            GlStateManager.func_179141_d();
            // 516 is OpenGL's GL_GREATER comparison, used here with 0.1.
            GlStateManager.func_179092_a(516, 0.1f);
            GlStateManager.func_179140_f();
            GlStateManager.func_179098_w();
            GlStateManager.func_179089_o();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            // Yaw rotates about the vertical axis: 0 shows the front, 90 edge-on and 180 the back.
            GlStateManager.func_179114_b(yaw, 0f, 1f, 0f);
            mc.func_175599_af().func_180454_a(stack, model);
            // glFinish completes all drawing before the pixels are read from target.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(256, 256, target);
        } finally {
            // The matrix pops run in reverse order of the pushes, modelview first because it is
            // still the current mode, then projection.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            GL11.glPopAttrib();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
            GlStateManager.func_179145_e();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            // target.func_147608_a is called and mc.func_147110_a()'s framebuffer is bound the
            // same way target was, so later rendering no longer draws into the capture target.
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

}
