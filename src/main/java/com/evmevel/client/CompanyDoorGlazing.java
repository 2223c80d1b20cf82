/*
 * Draws a faint translucent glass quad over a door leaf and caches one quad mesh per door
 * geometry. mesh builds the quad on first use from the geometry's bounds and the glass tile
 * sprite. draw sets blend, alpha-test and depth state, emits the cached mesh with the packed light
 * split in two, then resets that state. Setting enabled to false makes draw do nothing, which lets
 * checks render without the layer.
 */
package com.evmevel.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Faint translucent glass layer over Light company doors, drawn from one cached
 * full-leaf quad per door geometry.
 */
final class CompanyDoorGlazing {
    static boolean enabled = true;
    /**
     * Insertion-ordered, so the first key is always the oldest entry and is the one evicted;
     * lookups rely on SelectedDoorGeometry's equality and hashing.
     */
    private static final Map<SelectedDoorGeometry, StaticSurfaceMesh> FULL = new LinkedHashMap<SelectedDoorGeometry,
            StaticSurfaceMesh>();

    static void clear() { FULL.clear(); }

    static StaticSurfaceMesh mesh(SelectedDoorGeometry geometry) {
        StaticSurfaceMesh mesh = FULL.get(geometry);
        if (mesh != null) return mesh;
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b("evmevel:blocks/space_doors/medium/glass_tile");
        double[] bounds = geometry.bounds;
        // The quad sits at the middle depth of the bounds, taken from indices 2 and 5; indices 0,
        // 1, 3 and 4 give the X and Y extents.
        double z = (bounds[2] + bounds[5]) / 2.0D;
        StaticSurfaceMesh.Capture out = StaticSurfaceMesh.capture();
        double[][] points = {{bounds[0], bounds[1]}, {bounds[3], bounds[1]},
                {bounds[3], bounds[4]}, {bounds[0], bounds[4]}};
        // Corners run counterclockwise from the minimum corner, seen from +Z: corner 0 gets u 0 v
        // 16, corner 1 u 16 v 16, corner 2 u 16 v 0, corner 3 u 0 v 0, so the quad covers the
        // whole sprite and every vertex has the +Z normal.
        for (int corner = 0; corner < 4; ++corner) {
            out.func_181662_b(points[corner][0], points[corner][1], z).func_187315_a(
                    sprite.func_94214_a(corner == 1 || corner == 2 ? 16.0D : 0.0D),
                    sprite.func_94207_b(corner < 2 ? 16.0D : 0.0D)).func_181663_c(0, 0, 1).func_181675_d();
        }
        mesh = out.finish();
        FULL.put(geometry, mesh);
        // Evict the oldest cached mesh once the cache exceeds its bound.
        if (FULL.size() > 256) FULL.remove(FULL.keySet().iterator().next());
        return mesh;
    }

    static void draw(SelectedDoorGeometry geometry, int light) {
        if (!enabled) return;
        GlStateManager.func_179129_p();
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        GlStateManager.func_179092_a(516, 0.003F);
        // Depth writes are off while the layer draws, so it leaves the depth buffer unchanged;
        // they are turned back on before returning.
        GlStateManager.func_179132_a(false);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(7, BlockSurfaceFormat.get());
        // light packs two 16-bit values; the high half and low half are passed separately.
        mesh(geometry).draw(buffer, light >>> 16, light & 65535);
        Tessellator.func_178181_a().func_78381_a();
        GlStateManager.func_179132_a(true);
        // The alpha threshold is 0.003 only for this draw, so very faint pixels are kept;
        // afterwards it is set to 0.1.
        GlStateManager.func_179092_a(516, 0.1F);
        GlStateManager.func_179084_k();
    }

    private CompanyDoorGlazing() { }
}
