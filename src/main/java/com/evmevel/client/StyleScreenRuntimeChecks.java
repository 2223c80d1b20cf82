/*
 * Checks the animated screen textures of one style. For each of two heights, it gathers the
 * housing texture entries whose id starts with "screen_" plus the lowercased style and "27_", and
 * decodes each through the private decodeCompactAnimation method. Each strip's size, opacity, six
 * distinct frames and atlas sprites are then checked. All strips are rendered into an offscreen
 * framebuffer, each rendered frame is verified to differ from frame 0, and the composite is saved
 * as a PNG. The require helper turns any failed rule into an IllegalStateException prefixed with
 * "Style screens: ".
 */
package com.evmevel.client;

import com.google.gson.JsonObject;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.opengl.GL11;

final class StyleScreenRuntimeChecks {
    static void run(Minecraft mc, File output, String style) throws Exception {
        // For a style "Abc" the prefix is "abc27_", which is matched after "screen_" in entry ids.
        String prefix = style.toLowerCase(Locale.ROOT) + "27_";
        Method decode = TEAnimatedScreenSelector.class.getDeclaredMethod(
            "decodeCompactAnimation", IResourceManager.class, String.class);
        decode.setAccessible(true);
        // half false handles full displays with 128-pixel frames, and true handles half displays
        // with 64-pixel frames. A source path starting with console_inputs/ decides which height
        // an entry belongs to.
        for (boolean half : new boolean[] { false, true }) {
            List<BufferedImage> strips = new ArrayList<>();
            int frameHeight = half ? 64 : 128;
            for (int choice = 0; choice < ScreenHousingTextures.IDS.length; choice++) {
                JsonObject entry = ScreenHousingTextures.entry(choice);
                if (entry == null || !entry.get("id").getAsString().startsWith("screen_" + prefix)) continue;
                String source = entry.get("source").getAsString();
                if (source.startsWith("console_inputs/") != half) continue;

                // The folder drops a trailing _static, and the id then drops the console_inputs/
                // prefix, so "console_inputs/x_static" yields folder "console_inputs/x" and id
                // "x".
                String folder = source.replaceFirst("_static$", "");
                String id = folder.replaceFirst("^console_inputs/", "");
                // Each entry must be visible and listed under "Half Displays/" or "Displays/"
                // followed by the style.
                require(ScreenHousingTextures.visible(choice)
                    && ScreenHousingTextures.menuCategory(choice).equals((half
                        ? "Half Displays/" : "Displays/") + style), "visible " + style + " folder " + id);
                if (half) {
                    require(java.util.Arrays.asList(TileEntityAnimatedScreenSelector.INPUT_PANELS).contains(id)
                        && TileEntityAnimatedScreenSelector.getInputFrameCount(id) == 6,
                            "native half sequence " + id);
                } else {
                    require(ModBlocks.DISPLAY_SCREEN_IDS.contains(id), "native full sequence " + id);
                }

                // Invokes the static decoder with the resource manager and path; the private image
                // and frameCount fields of its result are read by reflection.
                Object texture = decode.invoke(null, mc.func_110442_L(), "textures/blocks/" + folder);
                java.lang.reflect.Field imageField = texture.getClass().getDeclaredField("image");
                java.lang.reflect.Field frameCountField = texture.getClass().getDeclaredField("frameCount");
                imageField.setAccessible(true);
                frameCountField.setAccessible(true);
                BufferedImage strip = (BufferedImage) imageField.get(texture);
                // Six frames are stacked vertically at 128 pixels wide, so the strip is 128 by 768
                // for full displays and 128 by 384 for half.
                require(frameCountField.getInt(texture) == 6 && strip.getWidth() == 128
                    && strip.getHeight() == frameHeight * 6, "native decoder dimensions " + id);
                Set<Integer> phases = new HashSet<>();
                for (int frame = 0; frame < 6; frame++) {
                    int[] pixels = strip.getRGB(0, frame * frameHeight, 128, frameHeight, null, 0, 128);
                    // Alpha is the top byte, and every pixel must have 255.
                    for (int pixel : pixels) require(pixel >>> 24 == 255, "opaque authored alpha " + id);
                    // Frames are compared by the hash of their pixel arrays, so the set reaches 6
                    // only if all six hashes differ.
                    phases.add(java.util.Arrays.hashCode(pixels));
                }
                require(phases.size() == 6, "all six phases animate " + id);
                // The static sprite, and for half displays an _off sprite as well, must resolve to
                // something other than the sprite returned by func_174944_f.
                TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(ScreenHousingTextures.fullTexture(choice));
                require(sprite != mc.func_147117_R().func_174944_f(), "static picker sprite " + id);
                if (half) {
                    TextureAtlasSprite off = mc.func_147117_R().func_110572_b(
                        "evmevel:blocks/" + folder + "_off");
                    require(off != mc.func_147117_R().func_174944_f(), "OFF sprite " + id);
                }
                strips.add(strip);
            }
            // Exactly 21 layouts are required per height; the summary line's 42 layouts and 252
            // frames are 2 heights by 21 by 6.
            require(strips.size() == 21, "21 new layouts per height, got " + strips.size());
            BufferedImage composite = render(mc, strips, frameHeight, style);
            // Each of frames 1 to 5 is compared with frame 0 of the same row in the rendered
            // composite. At full height, frame 3 of row 2 reads x from 384 and y from 256. The
            // first differing pixel ends the scan.
            for (int row = 0; row < strips.size(); row++) {
                for (int frame = 1; frame < 6; frame++) {
                    boolean differs = false;
                    for (int y = 0; y < frameHeight && !differs; y++) {
                        for (int x = 0; x < 128; x++) {
                            if (composite.getRGB(x, row * frameHeight + y)
                                    != composite.getRGB(frame * 128 + x, row * frameHeight + y)) {
                                differs = true;
                                break;
                            }
                        }
                    }
                    require(differs, "actual rendered phase differs height=" + frameHeight
                        + " row=" + row + " phase=" + frame);
                }
            }
            ImageIO.write(composite, "png", new File(output,
                "shot_" + style.toLowerCase(Locale.ROOT) + "_screens_"
                    + (half ? "half" : "full") + "_all_six_frames.png"));
        }
        System.out.println("[evmevel][reprolab] " + style.toLowerCase(Locale.ROOT)
            + "-screen-animations PASS layouts=42 frames=252 native decoder opaque-alpha static-OFF-atlas actual-rendered-phases retained-original-" + style);
    }

    /**
     * Lays the strips out as a grid, with one row per strip and one column per frame. It draws
     * them into a new framebuffer and returns the image read back from it. The projection and
     * modelview matrices are pushed here and popped in the finally block.
     */
    static BufferedImage render(Minecraft mc, List<BufferedImage> strips,
            int frameHeight, String style) {
        int frameWidth = strips.get(0).getWidth();
        int width = frameWidth * 6;
        int height = frameHeight * strips.size();
        // Width is six frames side by side and height is one frame per strip, so 21 full strips
        // give 768 by 2688.
        Framebuffer buffer = new Framebuffer(width, height, true);
        List<ResourceLocation> uploaded = new ArrayList<>();
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0.0, width, height, 0.0, -10.0, 10.0);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        // The render state resource is closed before the finally block runs.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            buffer.func_147610_a(true);
            GlStateManager.func_179096_D();
            // Clears to a dark opaque colour, so any cell left undrawn shows that colour instead
            // of a frame.
            GlStateManager.func_179082_a(0.125F, 0.188F, 0.25F, 1.0F);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            // Depth, culling, lighting, fog and blending are turned off and the colour is reset to
            // white, so each texel is copied as decoded.
            GlStateManager.func_179097_i();
            GlStateManager.func_179129_p();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179098_w();
            GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71460_t.func_175072_h();
            net.minecraft.client.renderer.Tessellator.func_178181_a()
                .func_178180_c().func_178969_c(0.0, 0.0, 0.0);
            for (int row = 0; row < strips.size(); row++) {
                for (int frame = 0; frame < 6; frame++) {
                    BufferedImage image = strips.get(row).getSubimage(
                        0, frame * frameHeight, frameWidth, frameHeight);
                    // Each frame is uploaded as its own DynamicTexture and recorded, so the
                    // finally block can delete it even when drawing fails.
                    ResourceLocation location = mc.func_110434_K().func_110578_a(
                        style.toLowerCase(Locale.ROOT) + "_screen_phase",
                        new DynamicTexture(image));
                    uploaded.add(location);
                    mc.func_110434_K().func_110577_a(location);
                    // Draws the whole texture into its cell, with UVs spanning the frame's full
                    // size.
                    Gui.func_146110_a(frame * frameWidth,
                        row * frameHeight, 0.0F, 0.0F, frameWidth, frameHeight,
                        frameWidth, frameHeight);
                }
            }
            // Waits for GL to finish drawing before the pixels are read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(width, height, buffer);
        } finally {
            // Pops modelview first and then projection, reversing the order of the pushes. It then
            // deletes the framebuffer and rebinds the main one.
            for (ResourceLocation location : uploaded) mc.func_110434_K().func_147645_c(location);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            buffer.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("Style screens: " + message);
    }
}
