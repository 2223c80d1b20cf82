/*
 * Checks the three wheel item models for size and padding. For each size it projects baked quad
 * vertices through one of the model's transforms and bounds the result, limits the held
 * transforms' scale, and renders a first-person image whose non-background pixels are counted. It
 * then shows an Icons screen, draws it into the main framebuffer and measures each 16-pixel slot
 * in a screenshot for an empty border and a drawn size that grows with wheel size. The held
 * helpers are package-visible and can be used on their own, and each one restores GL state and the
 * main framebuffer.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.Project;

final class WheelItemRuntimeChecks {
    /**
     * Ascending order is required: both size loops demand that each index draws larger than the
     * one before.
     */
    private static final String[] SIZES = {"small", "medium", "large"};
    /**
     * The background colour that pixels are compared against. It equals held's clear colour
     * (0x20/255 = 0.1254902, 0x30/255 = 0.1882353, 0x40/255 = 0.2509804) and the fill of Icons'
     * slots.
     */
    private static final int BACK = 0x203040;

    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("wheel items: " + text);
    }

    private static ItemStack stack(int index) {
        return new ItemStack(Block.func_149684_b("evmevel:wheel_" + SIZES[index]));
    }

    static void run(Minecraft mc, File output) throws Exception {
        // previousSpan starts at 0, so the small wheel only has to exceed a span of 0.08.
        double previousSpan = 0;
        for (int index = 0; index < 3; index++) {
            IBakedModel model = mc.func_175599_af().func_184393_a(stack(index), mc.field_71441_e, mc.field_71439_g);
            ItemTransformVec3f gui = model.func_177552_f().field_178354_e;
            double minX = Double.POSITIVE_INFINITY;
            double minY = minX;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = maxX;
            // A null side is included so that general quads not tied to a face are measured along
            // with those for all six sides.
            for (EnumFacing side : new EnumFacing[]{null, EnumFacing.UP, EnumFacing.DOWN,
                    EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST}) {
                for (BakedQuad quad : model.func_188616_a(null, side, 0L)) {
                    int[] data = quad.func_178209_a();
                    // Assumes four vertices per quad. The first three ints of each vertex are its
                    // position stored as float bits.
                    int stride = data.length / 4;
                    for (int vertex = 0; vertex < 4; vertex++) {
                        Vec3d point = new Vec3d(Float.intBitsToFloat(data[vertex * stride]),
                                Float.intBitsToFloat(data[vertex * stride + 1]),
                                Float.intBitsToFloat(data[vertex * stride + 2]));
                        // Each point is projected through the gui transform and shifted by that
                        // transform's x and y from field_178365_c; z is not used.
                        point = ControlItemPadding.project(point, gui).func_72441_c(
                                gui.field_178365_c.x, gui.field_178365_c.y, 0.0D);
                        minX = Math.min(minX, point.field_72450_a);
                        maxX = Math.max(maxX, point.field_72450_a);
                        minY = Math.min(minY, point.field_72448_b);
                        maxY = Math.max(maxY, point.field_72448_b);
                    }
                }
            }
            // All four extremes must stay strictly within 0.44 of zero on both axes, so no edge of
            // the icon reaches past that bound.
            require(Math.abs(minX) < 0.44 && Math.abs(maxX) < 0.44
                            && Math.abs(minY) < 0.44 && Math.abs(maxY) < 0.44,
                    "every projected edge padded " + SIZES[index]);
            double span = Math.max(maxX - minX, maxY - minY);
            // The larger of width and height must grow by more than 0.08 per size. Spans 0.5, 0.6
            // and 0.7 pass; 0.5 followed by 0.55 fails on medium.
            require(span > previousSpan + 0.08, "Small < Medium < Large projected icon size " + SIZES[index]);
            previousSpan = span;

            for (ItemTransformVec3f held : new ItemTransformVec3f[]{
                    model.func_177552_f().field_188039_n, model.func_177552_f().field_188038_m,
                    model.func_177552_f().field_188037_l, model.func_177552_f().field_188036_k}) {
                // Each of these four transforms must scale every axis by at most 0.33, and the
                // large wheel's first one by at most 0.19 in x.
                require(held.field_178363_d.x <= 0.33 && held.field_178363_d.y <= 0.33
                        && held.field_178363_d.z <= 0.33, "explicit reduced held transform " + SIZES[index]);
            }
            if (index == 2) {
                require(model.func_177552_f().field_188039_n.field_178363_d.x <= 0.19,
                        "Large held geometry compensates for two-block diameter");
            }

            // The frame is 640 × 360 = 230400 pixels, so the wheel must change more than 100 of
            // them and fewer than 18 percent, about 41472.
            BufferedImage held = held(mc, stack(index));
            int changed = 0;
            for (int y = 0; y < held.getHeight(); y++) {
                for (int x = 0; x < held.getWidth(); x++) {
                    if ((held.getRGB(x, y) & 0xFFFFFF) != BACK) changed++;
                }
            }
            require(changed > 100 && changed < held.getWidth() * held.getHeight() * 0.18,
                    "first-person wheel visible without filling screen " + SIZES[index] + " pixels=" + changed);
            ImageIO.write(held, "png", new File(output, "shot_wheel_held_" + SIZES[index] + ".png"));
        }

        // The current screen is saved here and restored in finally, even when a check throws.
        GuiScreen previous = mc.field_71462_r;
        Icons icons = new Icons();
        try {
            mc.func_147108_a(icons);
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            mc.field_71460_t.func_78478_c();
            icons.func_73863_a(0, 0, 0.0F);
            // Captured at full display size from the main framebuffer, so slot coordinates in GUI
            // units are multiplied by the scale factor.
            BufferedImage shot = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
            ScaledResolution resolution = new ScaledResolution(mc);
            int scale = resolution.func_78325_e();
            // One 16-unit slot in screen pixels; at scale 2 it is 32 pixels square.
            int size = 16 * scale;
            int lastActual = 0;
            for (int index = 0; index < 3; index++) {
                int x = icons.x(index) * scale;
                int y = icons.y() * scale;
                int left = size;
                int top = size;
                int right = -1;
                int bottom = -1;
                // All four edge lines of the slot must be pure background, which proves the icon
                // leaves at least one pixel of padding on every side.
                for (int offset = 0; offset < size; offset++) {
                    require((shot.getRGB(x + offset, y) & 0xFFFFFF) == BACK
                                    && (shot.getRGB(x + offset, y + size - 1) & 0xFFFFFF) == BACK,
                            "top and bottom padding " + SIZES[index]);
                    require((shot.getRGB(x, y + offset) & 0xFFFFFF) == BACK
                                    && (shot.getRGB(x + size - 1, y + offset) & 0xFFFFFF) == BACK,
                            "left and right padding " + SIZES[index]);
                }
                // If no pixel differs, left stays at size and right at -1, so the span becomes
                // -size. That fails the growth check, because lastActual + scale is positive.
                for (int py = 0; py < size; py++) {
                    for (int px = 0; px < size; px++) {
                        if ((shot.getRGB(x + px, y + py) & 0xFFFFFF) != BACK) {
                            left = Math.min(left, px);
                            right = Math.max(right, px);
                            top = Math.min(top, py);
                            bottom = Math.max(bottom, py);
                        }
                    }
                }
                int span = Math.max(right - left + 1, bottom - top + 1);
                // Each size must be at least one GUI unit wider than the previous one. At scale 2,
                // spans 20 then 22 pass, but 20 then 21 fails.
                require(span >= lastActual + scale,
                        "actual rendered wheel icon sizes increase " + SIZES[index]
                                + " previous=" + lastActual + " span=" + span);
                lastActual = span;
            }
            ImageIO.write(shot, "png", new File(output, "shot_wheel_item_sizes.png"));
        } finally {
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.func_147108_a(previous);
        }
        System.out.println("[evmevel][reprolab] wheel-item-sizes PASS small-medium-large projected-size actual-pixel-size every-edge-padding reduced-first-third-person held-screenshots");
    }

    /**
     * Defaults to the right hand.
     */
    static BufferedImage held(Minecraft mc, ItemStack stackValue) {
        return held(mc, stackValue, false);
    }

    /**
     * Renders the stack into a 640x360 offscreen frame with a 70-degree, 16:9 perspective and
     * returns the pixels. The return value is read before finally deletes the frame. Lighting,
     * matrices and attributes are restored, and the main framebuffer is bound again.
     */
    static BufferedImage held(Minecraft mc, ItemStack stackValue, boolean leftHand) {
        Framebuffer frame = new Framebuffer(640, 360, true);
        GL11.glPushAttrib(1048575);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        Project.gluPerspective(70.0F, 16.0F / 9.0F, 0.05F, 100.0F);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        try {
            frame.func_147610_a(true);
            GlStateManager.func_179132_a(true);
            // The clear colour is BACK written as floats, so the pixel count in run treats
            // anything else as drawn wheel.
            GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179084_k();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            RenderHelper.func_74519_b();
            // The x offset flips sign for the left hand, keeping the item on that hand's side of
            // the view.
            GlStateManager.func_179109_b(leftHand ? -0.56F : 0.56F, -0.52F, -0.72F);
            mc.func_175599_af().func_184392_a(stackValue, mc.field_71439_g, leftHand
                    ? ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND
                    : ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND, leftHand);
            // Waits for drawing to finish before the pixels are read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(640, 360, frame);
        } finally {
            RenderHelper.func_74518_a();
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            GL11.glPopAttrib();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
            GlStateManager.func_179145_e();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    private WheelItemRuntimeChecks() {
    }

    /**
     * Draws three 16x16 slots on one row, 80 units apart, with the middle slot centred. For a
     * width of 480, x gives 152, 232 and 312.
     */
    private static final class Icons extends GuiScreen {
        int x(int index) {
            return field_146294_l / 2 + (index - 1) * 80 - 8;
        }

        int y() {
            return field_146295_m / 2 - 8;
        }

        @Override
        public boolean func_73868_f() {
            return false;
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            GlStateManager.func_179140_f();
            // A full-screen backdrop, then an 18-unit outline and a 16-unit fill in BACK for each
            // slot. Only the fill lies inside the area that run measures.
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF101820);
            func_73732_a(field_146289_q, "Wheels: standard 16px inventory slots", field_146294_l / 2, 30, 0xFFFFFF);
            for (int index = 0; index < 3; index++) {
                func_73734_a(x(index) - 1, y() - 1, x(index) + 17, y() + 17, 0xFF708090);
                func_73734_a(x(index), y(), x(index) + 16, y() + 16, 0xFF203040);
            }
            // Item lighting is on only while the stacks are drawn and is switched off again before
            // the text labels.
            RenderHelper.func_74520_c();
            for (int index = 0; index < 3; index++) {
                GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
                field_146296_j.func_180450_b(stack(index), x(index), y());
            }
            RenderHelper.func_74518_a();
            for (int index = 0; index < 3; index++) {
                // Labels start 24 units below each slot's top, outside the 16-unit square that run
                // scans.
                func_73732_a(field_146289_q, SIZES[index], x(index) + 8, y() + 24, 0xFFFFFF);
            }
        }
    }
}
