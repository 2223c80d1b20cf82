/*
 * Renders the cockpit's left and right side screens offscreen at three and six rows, saves each
 * capture as a PNG and checks the images. For each layout, run fills every row control and calls
 * capture twice: once plainly and once with the shared Tessellator buffer translated. It then
 * compares the two captures, measures the white label text in the first row and counts
 * control-coloured pixels. require turns a failed check into an exception, but checks run only
 * when the evmevel.cockpitScreenBaseline system property is not true. capture builds an
 * orthographic view of one screen plane and invokes the cockpit's private rows renderer by
 * reflection. It then restores the GL matrices and the buffer translation.
 */
package com.evmevel.client;

import com.evmevel.cockpit.CockpitData;
import com.evmevel.tiles.TileEntityCockpit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.BufferUtils;

final class CockpitRedstoneRenderChecks {
    static void run(Minecraft mc, File output) throws Exception {
        TileEntityCockpit tile = new TileEntityCockpit();
        tile.func_145834_a(mc.field_71441_e);
        // rows is private, so it is looked up and opened reflectively; capture invokes it with a
        // null receiver, as a static method.
        Method rows = TECockpit.class.getDeclaredMethod("rows", TileEntityCockpit.class, CockpitData.Surface.class);
        rows.setAccessible(true);
        for (CockpitData.Surface plane : tile.data().surfaces) {
            if (!plane.id.equals("screen_left") && !plane.id.equals("screen_right")) continue;
            for (int count : new int[] {3, 6}) {
                tile.display(plane.id).rows = count;
                for (int i = 0; i < count; i++) {
                    TileEntityCockpit.Control control = tile.control(plane.id + "/" + i);
                    control.label = "MMMM";
                    // Kinds cycle 0, 1, 2 by row index, so with 3 rows each kind appears once and
                    // with 6 rows twice.
                    control.kind = i % 3 == 1 ? 1 : i % 3 == 2 ? 2 : 0;
                    control.level = 15;
                }
                BufferedImage clean = capture(mc, tile, plane, rows, false);
                BufferedImage dirty = capture(mc, tile, plane, rows, true);
                ImageIO.write(clean, "png", new File(output, "cockpit-redstone-" + plane.id + "-" + count + ".png"));
                ImageIO.write(dirty, "png", new File(output, "cockpit-redstone-" + plane.id + "-" + count + "-offset.png"));
                int minX = 999, minY = 999, maxX = -1, maxY = -1;
                // Only the first row band and the left half are scanned, and only pure white
                // counts as glyph ink; for example, 3 rows in a 288-pixel-high image covers y 0 to
                // 95 and x 0 to 271.
                for (int y = 0; y < clean.getHeight() / count; y++) for (int x = 0; x < clean.getWidth() / 2; x++) if ((clean.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
                }
                // If no white pixel was found, the sentinels give (-999)/(-999) = 1.0, which fails
                // the range check below.
                double ratio = (maxX - minX + 1.0) / (maxY - minY + 1.0);
                // Pixel-exact comparison: any shift caused by the buffer translation makes this
                // false.
                boolean same = Arrays.equals(clean.getRGB(0, 0, clean.getWidth(), clean.getHeight(), null, 0, clean.getWidth()),
                        dirty.getRGB(0, 0, dirty.getWidth(), dirty.getHeight(), null, 0, dirty.getWidth()));
                System.out.println("[evmevel][reprolab] cockpit-redstone-measure " + plane.id + " rows=" + count
                        + " glyphAspect=" + ratio + " bufferTranslationInvariant=" + same);
                // With the baseline property set, images and measurements are still produced, but
                // nothing can fail.
                if (!Boolean.getBoolean("evmevel.cockpitScreenBaseline")) {
                    require(ratio > 2.5 && ratio < 4.5, "square font pixels on " + plane.id);
                    require(same, "shared buffer translation moved buttons on " + plane.id);
                    int buttons = 0;
                    // The right half is searched for the exact colour 0x46D4B5; more than 500 such
                    // pixels counts as visible toggles and sliders.
                    for (int y = 0; y < clean.getHeight(); y++) for (int x = clean.getWidth() / 2; x < clean.getWidth(); x++) {
                        if ((clean.getRGB(x, y) & 0xFFFFFF) == 0x46D4B5) buttons++;
                    }
                    require(buttons > 500, "visible toggle and slider controls on " + plane.id);
                }
            }
        }
        if (!Boolean.getBoolean("evmevel.cockpitScreenBaseline"))
            System.out.println("[evmevel][reprolab] cockpit-redstone-render PASS side screens square text visible controls shared-buffer isolation");
    }

    private static BufferedImage capture(Minecraft mc, TileEntityCockpit tile, CockpitData.Surface plane, Method rows, boolean dirty) throws Exception {
        // The plane's u length maps to 512 pixels, with a 16-pixel margin on each side, and the
        // height keeps the v/u ratio; for example, |u|=2 and |v|=1 gives 256+32=288.
        int width = 544, height = (int) Math.round(512.0 * plane.v.func_72433_c() / plane.u.func_72433_c()) + 32;
        Framebuffer frame = new Framebuffer(width, height, true);
        Vec3d u = plane.u.func_72432_b(), v = plane.v.func_72432_b(), n = plane.normal, o = plane.point(0, 1);
        double scale = 512.0 / plane.u.func_72433_c();
        FloatBuffer camera = BufferUtils.createFloatBuffer(16);
        // Column-major matrix: screen x = 16 + scale·(p−o)·u, screen y = 16 − scale·(p−o)·v and
        // depth = (p−o)·n, so point(0,1) lands at pixel (16,16) and depth must stay inside the ±10
        // ortho range.
        camera.put(new float[] {
                (float) (u.field_72450_a * scale), (float) (-v.field_72450_a * scale), (float) n.field_72450_a, 0,
                (float) (u.field_72448_b * scale), (float) (-v.field_72448_b * scale), (float) n.field_72448_b, 0,
                (float) (u.field_72449_c * scale), (float) (-v.field_72449_c * scale), (float) n.field_72449_c, 0,
                (float) (16 - o.func_72430_b(u) * scale), (float) (16 + o.func_72430_b(v) * scale), (float) -o.func_72430_b(n), 1
        });
        camera.flip();
        // Projection and modelview are both pushed here and popped in finally in reverse order,
        // which leaves modelview as the current mode.
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0, width, height, 0, -10, 10);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179110_a(camera);
            // Clears colour and depth to opaque black after enabling depth writes, so that the
            // depth clear takes effect.
            GlStateManager.func_179082_a(0, 0, 0, 1); GlStateManager.func_179132_a(true); GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j(); GlStateManager.func_179140_f(); GlStateManager.func_179129_p(); GlStateManager.func_179131_c(1, 1, 1, 1);
            // Dirty captures draw with a nonzero translation on the shared buffer to test whether
            // the row renderer is affected by it.
            Tessellator.func_178181_a().func_178180_c().func_178969_c(dirty ? 123 : 0, dirty ? 456 : 0, dirty ? 789 : 0);
            rows.invoke(null, tile, plane);
            return ScreenShotHelper.func_186719_a(width, height, frame);
        } finally {
            // Reset to zero even on failure; otherwise later drawing through the shared buffer
            // would stay offset.
            Tessellator.func_178181_a().func_178180_c().func_178969_c(0, 0, 0);
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
            frame.func_147608_a(); mc.func_147110_a().func_147610_a(true);
        }
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Cockpit Redstone render: " + message);
    }
}
