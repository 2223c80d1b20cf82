package com.evmevel.client;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;

/** Resets lighting, depth test and colour before drawing dialog overlays. */
final class DialogOverlay {
    private DialogOverlay() { }

    /**
     * These states are left off for the caller; nothing here restores them.
     */
    static void prepare() {
        RenderHelper.func_74518_a();
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }
}
