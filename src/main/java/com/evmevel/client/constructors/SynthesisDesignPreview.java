/*
 * Draws a design's model into the current GUI transform, turned by angle degrees about the Y axis,
 * and does nothing until the model cache is ready. It uses the design's first state model, or
 * complete.obj when it has none. The GlStateManager call before the try is matched by the one in
 * finally, and the buffer translation is reset there too, so both are restored even if emitting
 * the mesh throws.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.client.TurntableRenderState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;

/** Rotating 3D GUI preview of a design, drawn from the constructor model cache. */
public final class SynthesisDesignPreview {
    private SynthesisDesignPreview() {
    }

    public static void render(String design, float angle) {
        if (!UniversalConstructorModelCache.isReady()) {
            return;
        }
        FrameMachineDesign spec = FrameMachineDesign.get(design);
        String path = spec.state_models == null
                ? "complete.obj"
                : spec.state_models[0];
        GlStateManager.func_179094_E();
        try (TurntableRenderState turntable = new TurntableRenderState()) {
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(516, 0.1F);
            GlStateManager.func_179114_b(angle, 0F, 1F, 0F);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            Minecraft.func_71410_x().func_110434_K().func_110577_a(
                    TextureMap.field_110575_b);
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_178969_c(0D, 0D, 0D);
            // Mode 7 is GL_QUADS.
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            // Offsetting by half of each dimension centres the model on the rotation axis; a
            // design 3 wide and 5 tall starts at -1.5, -2.5.
            UniversalConstructorModelCache.get(design, path).emit(buffer,
                    -spec.width / 2D, -spec.height / 2D, -spec.depth / 2D,
                    EnumFacing.NORTH, spec.width, spec.depth, 0D, 0D, 0D,
                    0xF000F0);
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            Tessellator.func_178181_a().func_178180_c().func_178969_c(0D, 0D, 0D);
            GlStateManager.func_179121_F();
        }
    }
}
