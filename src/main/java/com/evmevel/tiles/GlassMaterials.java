/*
 * Gathers the glass material rules used by glass appearances: a material is -1 or an available
 * screen housing texture, opacity questions go to GlassRenderPolicy, and texture picks a generated
 * glass texture for negative materials and the housing texture otherwise. A global counter lets
 * callers detect reported material changes by comparing revisions.
 */
package com.evmevel.tiles;

import com.evmevel.render.GlassRenderPolicy;

import java.util.concurrent.atomic.AtomicLong;

/** Shared texture compatibility for glass artwork and existing screen surfaces. */
public final class GlassMaterials {
    /** Counts reported material changes. */
    private static final AtomicLong REVISION = new AtomicLong();
    public static void changed() { REVISION.incrementAndGet(); }
    public static long revision() { return REVISION.get(); }
    public static boolean valid(int material) {
        return material == -1 || ScreenHousingTextures.validChoice(material);
    }
    public static int clamp(int material) {
        return valid(material) ? material : -1;
    }
    public static float opacity(int material, int tint) {
        return GlassRenderPolicy.opacity(material, tint);
    }
    public static boolean opaque(int material, int tint) {
        return GlassRenderPolicy.opaque(tint);
    }

    public static String texture(int material, int shade, int size, int tint) {
        return material < 0 ? GlassTextures.texture(shade, size, tint) :
                ScreenHousingTextures.texture(material);
    }

    private GlassMaterials() {}
}
