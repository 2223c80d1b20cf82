/*
 * Runs a live-client self-test of the vehicle vertex formats and throws IllegalStateException
 * through `require` at the first failed check. It builds a 28-byte format and an extended one. It
 * checks that a copied format does not follow later changes to its source. It renders one quad
 * through a VBO three ways, compares the pixels and writes them as PNGs. It then checks that
 * merging and relighting extended records preserve every word except the light word, hands over to
 * the split-upload checks and prints a pass line.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class VehicleVertexFormatRuntimeChecks {
    /**
     * The base format is 28 bytes per vertex, as asserted below; the extended one is 56 bytes,
     * which makes a four-vertex quad record 56 ints in the merge and relight checks.
     */
    static VertexFormat format(boolean extended) {
        VertexFormat f = new VertexFormat()
                .func_181721_a(DefaultVertexFormats.field_181713_m)
                .func_181721_a(DefaultVertexFormats.field_181714_n)
                .func_181721_a(DefaultVertexFormats.field_181715_o)
                .func_181721_a(DefaultVertexFormats.field_181716_p);
        if (extended) {
            f.func_181721_a(DefaultVertexFormats.field_181717_q)
                    .func_181721_a(DefaultVertexFormats.field_181718_r)
                    .func_181721_a(new VertexFormatElement(0, VertexFormatElement.EnumType.FLOAT,
                            VertexFormatElement.EnumUsage.PADDING, 6));
        }
        return f;
    }

    static void run(Minecraft mc, File output) throws Exception {
        VertexFormat vanilla = format(false);
        VertexFormat extended = format(true);
        // The copy is taken before `vanilla` is cleared and refilled with the extended elements,
        // so the check needs the copy to stay 28 bytes and to no longer equal its mutated source.
        VertexFormat snapshot = new VertexFormat(vanilla);
        vanilla.func_177339_a();
        for (VertexFormatElement e : extended.func_177343_g()) vanilla.func_181721_a(e);
        require(snapshot.func_177338_f() == 28 && !snapshot.equals(vanilla),
                "cached format does not follow global mutation");

        // The reference and the extended draw through BlockMeshVbo must give identical pixels. The
        // fixed-stride draw must differ, proving that the test can detect a wrong stride.
        BufferedImage reference = capture(mc, snapshot, false);
        BufferedImage wide = capture(mc, extended, false);
        BufferedImage old = capture(mc, extended, true);
        require(same(reference, wide), "28/56-byte VBO output differs");
        require(!same(reference, old), "negative control failed to reproduce hard-coded stride corruption");
        ImageIO.write(reference, "png", new File(output, "vehicle-vbo-vanilla.png"));
        ImageIO.write(wide, "png", new File(output, "vehicle-vbo-extended.png"));
        ImageIO.write(old, "png", new File(output, "vehicle-vbo-old-stride.png"));

        // Merged extended chunks must keep their exact words, including the
        // shader payload.
        BufferBuilder batch = new BufferBuilder(512);
        batch.func_181668_a(GL11.GL_QUADS, extended);
        // Each int gets a distinct value p*1000+i, so a moved or altered word is caught; word 3 of
        // the second record is 1003.
        int[][] parts = {new int[56], new int[56]};
        for (int p = 0; p < parts.length; p++) {
            for (int i = 0; i < parts[p].length; i++) parts[p][i] = p * 1000 + i;
        }
        BlockMeshVbo.merge(batch, Arrays.asList(parts), extended);
        int[] merged = batch.func_181672_a().func_179013_a();
        require(merged.length == 112, "complete extended records merged");
        for (int i = 0; i < merged.length; i++) {
            require(merged[i] == parts[i / 56][i % 56],
                    "shader payload changed while batching");
        }
        batch.func_178977_d();

        WallLightRecords light = WallLightRecords.forFormat(extended);
        require(light != null, "extended lightmap format supported");
        int[] original = merged.clone();
        int[] levels = {0x310072, 0x600090};
        // Record bounds 0, 56 and 112 delimit the two merged quads, and each record receives one
        // of the two light levels.
        light.update(merged, new int[]{0, 56, 112}, new int[]{0, 0}, levels);
        for (int i = 0; i < merged.length; i++) {
            // Only words whose index modulo the stride equals the light word may change, to the
            // packed level of their record (index / 56); every other word must equal the
            // pre-relight copy.
            require(merged[i] == (i % light.stride == light.word
                            ? light.packed(levels[i / 56]) : original[i]),
                    "shader payload changed while relighting");
        }
        VehicleSplitUploadRuntimeChecks.run(mc, output, snapshot, extended);
        System.out.println("[evmevel][reprolab] vehicle-vertex-format-live PASS vanilla/56-byte GPU pixel parity, old-stride negative control, immutable format snapshots and preserved shader payload; shader-pack hardware acceptance separate");
    }

    private static BufferedImage capture(Minecraft mc, VertexFormat format, boolean old) {
        // Holds exactly four vertices at the format's stride, which is 112 bytes for the 28-byte
        // format.
        ByteBuffer data = BufferUtils.createByteBuffer(4 * format.func_177338_f());
        float[][] points = {{8, 8}, {56, 8}, {56, 56}, {8, 56}};
        for (int i = 0; i < 4; i++) {
            // Each vertex has position floats at bytes 0, 4 and 8 and colour bytes at 12 to 15,
            // the same layout in both formats.
            int at = i * format.func_177338_f();
            data.putFloat(at, points[i][0]);
            data.putFloat(at + 4, points[i][1]);
            data.putFloat(at + 8, 0f);
            data.put(at + 12, (byte) 255);
            data.put(at + 13, (byte) 96);
            data.put(at + 14, (byte) 32);
            data.put(at + 15, (byte) 255);
            // These bytes lie past byte 28, so only the wide format carries them. Read at a
            // 28-byte stride, the second vertex starts at byte 28 and takes 500 and -10000 from
            // bytes 32 and 36 as its y and z, far outside the 64-pixel view and the -10 to 10
            // depth range, so the old-stride image differs.
            if (format.func_177338_f() > 28) {
                data.put(at + 30, (byte) 127);
                data.putFloat(at + 32, 500f);
                data.putFloat(at + 36, -10000f);
            }
        }
        VertexBuffer buffer = new VertexBuffer(format);
        buffer.func_181722_a(data);
        // The 64 by 64 size matches the orthographic projection and the pixel window compared in
        // `same`.
        Framebuffer frame = new Framebuffer(64, 64, true);
        // Both matrices pushed here are popped in the finally block: the modelview first, then the
        // projection, with the mode switched back to modelview.
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0, 64, 64, 0, -10, 10);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179082_a(0, 0, 0, 1);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179084_k();
            GlStateManager.func_179118_c();
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179090_x();
            // Only position and colour pointers are set, both at a fixed 28-byte stride, whatever
            // the format's real size.
            if (old) {
                // Draw with a hard-coded 28-byte stride regardless of the format.
                buffer.func_177359_a();
                GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
                GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
                GL11.glVertexPointer(3, GL11.GL_FLOAT, 28, 0L);
                GL11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, 28, 12L);
                buffer.func_177358_a(GL11.GL_QUADS);
                GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
                GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
                buffer.func_177361_b();
            } else {
                BlockMeshVbo.draw(buffer, format, BlockRenderLayer.SOLID);
            }
            // The image is read back before the finally block deletes the buffer and framebuffer
            // and rebinds the main framebuffer.
            return ScreenShotHelper.func_186719_a(64, 64, frame);
        } finally {
            buffer.func_177362_c();
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        // Compares all 4096 ARGB pixels of the 64 by 64 window.
        return Arrays.equals(a.getRGB(0, 0, 64, 64, null, 0, 64),
                b.getRGB(0, 0, 64, 64, null, 0, 64));
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Vehicle VBO format: " + message);
    }
}
