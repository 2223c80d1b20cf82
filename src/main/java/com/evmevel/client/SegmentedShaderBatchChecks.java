/*
 * Renders one north-facing segmented door through the fast tile renderer into a fresh buffer under
 * eight combinations: shadow flag on and off, an empty buffer or one already holding four
 * vertices, and render pass 1 then 0. The shadow flag is a static field set by reflection and the
 * render pass is global, so a finally block restores both. Pass 1 must leave the buffer exactly as
 * it was. Pass 0 must add vertices and keep the earlier ints intact. On success it prints the case
 * count and a run number.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorRenderer;
import com.evmevel.segmented.SegmentedDoorTile;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

final class SegmentedShaderBatchChecks {
    /**
     * Printed and then incremented, so repeated runs can be told apart in the log.
     */
    private static int generation;

    static void run(Minecraft mc) throws Exception {
        // Aborts unless the block vertex format's value is above 28.
        if (DefaultVertexFormats.field_176600_a.func_177338_f() <= 28) {
            throw new AssertionError("OptiFine extended format is required");
        }
        Field shadow = Class.forName("net.optifine.shaders.Shaders")
            .getField("isShadowPass");
        // Saved so the global flag is put back even when a case throws.
        boolean original = shadow.getBoolean(null);
        int oldPass = MinecraftForgeClient.getRenderPass();
        int cases = 0;
        SegmentedDoorRenderer renderer = new SegmentedDoorRenderer();
        SegmentedDoorTile tile = SegmentedDoorRenderChecks.tile(mc, EnumFacing.NORTH);
        tile.from = 1.0;
        tile.targetOpen = true;
        try {
            for (boolean shadowPass : new boolean[] {true, false}) {
                for (int prefix : new int[] {0, 4}) {
                    for (int pass : new int[] {1, 0}) {
                        shadow.setBoolean(null, shadowPass);
                        ForgeHooksClient.setRenderPass(pass);
                        BufferBuilder buffer = new BufferBuilder(4096);
                        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                        // The prefilled case writes one unit quad with corners (0,0), (1,0),
                        // (1,1), (0,1) and matching texture coordinates.
                        if (prefix != 0) {
                            for (int corner = 0; corner < 4; corner++) {
                                buffer.func_181662_b(corner == 1 || corner == 2 ? 1.0 : 0.0,
                                    corner >= 2 ? 1.0 : 0.0, 0.0)
                                    .func_181669_b(255,255,255,255)
                                    .func_187315_a(corner == 1 || corner == 2 ? 1 : 0,
                                        corner >= 2 ? 1 : 0)
                                    .func_187314_a(240,240).func_181675_d();
                            }
                        }
                        // The snapshot is compared with the whole result for pass 1 and with the
                        // same-length prefix for pass 0.
                        int[] before = buffer.func_181672_a().func_179013_a();
                        renderer.renderTileEntityFast(tile, 0,0,0, 0f, -1, 1f, buffer);
                        int count = buffer.func_178989_h();
                        int[] after = buffer.func_181672_a().func_179013_a();
                        // Pass 1 may add no vertex: the count must stay at the prefix, 0 or 4.
                        if (pass == 1 && (count != prefix
                            || !Arrays.equals(before, after))) {
                            throw new AssertionError(
                                "Empty Segmented pass changed the shader batch");
                        }
                        // Pass 0 must add at least one vertex beyond the prefix.
                        if (pass == 0 && (count <= prefix
                            || !Arrays.equals(before, Arrays.copyOf(after, before.length)))) {
                            throw new AssertionError(
                                "Solid Segmented batch lost shader vertices or its prefix");
                        }
                        buffer.func_178977_d();
                        // Once all combinations pass, this reaches 8, the count that is printed.
                        cases++;
                    }
                }
            }
        } finally {
            shadow.setBoolean(null, original);
            ForgeHooksClient.setRenderPass(oldPass);
        }
        System.out.println("[evmevel][reprolab] shader-segmented-batches PASS cases="
            + cases + " generation=" + generation++
            + " actualOptiFine/mainShadow/emptyAndPrefilled/solidAndEmpty/prefixPreserved");
    }

    private SegmentedShaderBatchChecks() {}
}
