package com.evmevel.client.constructors;

import com.evmevel.client.TurntableRenderState;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;

/// Draws one orthographic blueprint symbol centered in the given box.
public final class BlueprintPreview {
    public static void draw(String blueprint, float centerX, float centerY, float width,
                             float height, float angle) {
        draw(blueprint, ItemStack.field_190927_a, centerX, centerY, width, height, angle);
    }

    /// The blueprint name supplies the shape; the chip stack is handed to the
    /// preview renderer along with it.
    public static void draw(String blueprint, ItemStack chip, float centerX, float centerY,
                             float width, float height, float angle) {
        // The matrix pushed here is popped in the finally, keeping the stack balanced even if
        // rendering throws.
        GlStateManager.func_179094_E();
        try {
            // Restore the affected render state when done.
            try (TurntableRenderState ignored = new TurntableRenderState()) {
                // Place voxels in a thin depth band, then scale so the
                // blueprint's extent fits the box.
                GlStateManager.func_179137_b(centerX, centerY, 0.5D);
                GlStateManager.func_179139_a(1D, 1D, 0.005D);
                GlStateManager.func_179126_j();
                GlStateManager.func_179132_a(true);
                // Fits 85% of the smaller box side to the extent, with extents below 1 treated as
                // 1. For example, a 40×30 box with extent 6 gives a scale of 4.25.
                double scale = Math.min(width, height) * 0.85D
                        / Math.max(1D, BuilderRecipePreview.extent(blueprint, chip));
                // The negative Y scale flips the vertical axis.
                GlStateManager.func_179139_a(scale, -scale, scale);
                // Tilts 17° about X so the top of the blueprint shows.
                GlStateManager.func_179114_b(17F, 1F, 0F, 0F);
                BuilderRecipePreview.render(blueprint, chip, angle);
            }
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    private BlueprintPreview() {}
}
