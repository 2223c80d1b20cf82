/*
 * Chooses a render opacity for glass: negative materials are fully opaque, tints 0, 1 and 2 give
 * 0.35, 0.65 and 0.85, and any other tint gives 1.
 */
package com.evmevel.render;

import com.evmevel.tiles.GlassTextures;

public final class GlassRenderPolicy {

    private GlassRenderPolicy() {}

    public static float opacity(int glassMaterial, int requestedTint) {
        if (glassMaterial < 0) return 1.0f;
        int tint = requestedTint == 0 ? 0 : requestedTint == 1 ? 1
                : requestedTint == 2 ? 2 : 3;
        return tint == 0 ? 0.35f : tint == 1 ? 0.65f
             : tint == 2 ? 0.85f : 1.0f;
    }

    /**
     * Returns 1 - (1 - a)², so 0.5 becomes 0.75.
     */
    public static float singleLayerOpacity(float targetAlpha) {
        float residual = 1.0f - targetAlpha;
        return 1.0f - residual * residual;
    }

    public static boolean opaque(int glassTint) {
        return GlassTextures.clampTint(glassTint) == 3;
    }
}
