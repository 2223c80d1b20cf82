/*
 * Renders a numbered sequence of animation frames off screen and saves them as PNG files in an
 * animation-<name> folder under output. It sets a fixed orthographic view. For each frame index it
 * clears the buffer, applies pitch, yaw and a centering shift, lets the caller's draw callback
 * render that frame, reads back the pixels and writes them out. The run fails unless some frame
 * differs from the first, and the finally block restores the matrices and framebuffer however the
 * loop ends.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ScreenShotHelper;

final class DocumentationRenderCapture {
    static void capture(File output, String name, int count, double halfWidth,
            float pitch, float yawOffset, double cx, double cy, double cz,
            IntConsumer draw) throws Exception {
        File directory = new File(output, "animation-" + name);
        // mkdirs returns false when the folder already exists, so only a path that is still not a
        // directory is an error.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Cannot create animation directory");
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Frames go to a separate 640 by 420 buffer with depth, independent of the window size.
        Framebuffer frame = new Framebuffer(640, 420, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The vertical extent is scaled by 420/640 to keep the aspect ratio: halfWidth 3 gives ±3
        // across and ±1.96875 up, with depth from -20 to 20.
        GlStateManager.func_179130_a(-halfWidth, halfWidth,
                -halfWidth * 420.0 / 640.0, halfWidth * 420.0 / 640.0, -20.0, 20.0);
        GlStateManager.func_179128_n(5888);
        // Each matrix pushed here is popped in reverse order in the finally block.
        GlStateManager.func_179094_E();
        try (TurntableRenderState state = new TurntableRenderState()) {
            int[] first = null;
            boolean changed = false;
            for (int frameIndex = 0; frameIndex < count; frameIndex++) {
                frame.func_147610_a(true);
                // The view is rebuilt from identity every frame: pitch about x, then yaw about y,
                // then a shift that puts (cx, cy, cz) at the centre.
                GlStateManager.func_179096_D();
                GlStateManager.func_179114_b(pitch, 1f, 0f, 0f);
                GlStateManager.func_179114_b(yawOffset, 0f, 1f, 0f);
                GlStateManager.func_179137_b(-cx, -cy, -cz);
                GlStateManager.func_179082_a(.06f, .09f, .12f, 1f);
                GlStateManager.func_179132_a(true);
                GlStateManager.func_179086_m(16640);
                GlStateManager.func_179126_j();
                GlStateManager.func_179084_k();
                GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
                // The atlas is bound before each draw so every frame starts from the same texture.
                mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                draw.accept(frameIndex);
                BufferedImage image = ScreenShotHelper
                        .func_186719_a(640, 420, frame);
                // The first frame's pixels are kept and each later frame is compared with them;
                // with count 0 or 1 nothing is compared, so the check below fails.
                int[] pixels = image.getRGB(0, 0, 640, 420, null, 0, 640);
                if (first == null) {
                    first = pixels;
                } else {
                    changed |= !Arrays.equals(first, pixels);
                }
                // Locale.ROOT keeps the zero-padded index in plain digits: frame-000.png,
                // frame-001.png and so on.
                ImageIO.write(image, "png", new File(directory, String.format(Locale.ROOT,
                        "frame-%03d.png", frameIndex)));
            }
            // All frames are written before this check, so a failing run still leaves its images.
            if (!changed) throw new IllegalStateException("Animation did not change: " + name);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            frame.func_147608_a();
            // Rebinding the main framebuffer sends later rendering back to the screen.
            mc.func_147110_a().func_147610_a(true);
        }
        System.out.println("[evmevel][reprolab] documentation-render PASS "
                + name + " frames=" + count);
    }
}
