/*
 * Builds UV-mapped triangle meshes through SurfaceUvMesh and keeps them in a static
 * least-recently-used cache bounded by entry count and estimated bytes. get looks up or builds the
 * mesh for a sprite, cell span, mode and shape. draw maps each 2D vertex onto a face plane and
 * writes position, white colour, atlas UV, lightmap and, if the format has one, a normal.
 */
package com.evmevel.client;

import com.evmevel.surface.core.SurfaceUvMesh;
import com.evmevel.turntable.TurntableGeometry;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** UV mesh cache drawn with the caller's TESR pose and light. */
final class SurfaceTextureMesh {
    /**
     * Each triangle is sent as the quad 0, 2, 1, 1. The repeated corner collapses the fourth
     * vertex, so GL_QUADS draws only the triangle, in 0-2-1 winding.
     */
    private static final int[] ORDER = {0, 2, 1, 1};
    private final List<SurfaceUvMesh.Vertex[]> triangles;
    /**
     * Sum of the estimated bytes of the cached meshes. Adding and evicting must use the same
     * formula, 128 + 184 per triangle.
     */
    private static int retained;
    /**
     * Access order means iteration starts at the mesh fetched least recently.
     */
    private static final Map<String, SurfaceTextureMesh> CACHE = new LinkedHashMap<>(64, 0.75f, true);

    private SurfaceTextureMesh(List<SurfaceUvMesh.Vertex[]> triangles) { this.triangles = triangles; }

    static void clear() { CACHE.clear(); retained = 0; }

    static SurfaceTextureMesh get(TextureAtlasSprite sprite, int size, int mode, boolean disc) { return get(sprite, size, size, mode, disc); }

    static SurfaceTextureMesh get(TextureAtlasSprite sprite, int width, int height, int mode, boolean disc) {
        String key = System.identityHashCode(sprite) + ":" + width + ":" + height + ":" + mode + ":" + disc;
        SurfaceTextureMesh found = CACHE.get(key);
        if (found != null) return found;
        List<SurfaceUvMesh.Vertex[]> triangles = SurfaceUvMesh.build(width, height, mode, UnifiedTextureSprites.aspect(sprite), disc);
        found = new SurfaceTextureMesh(Collections.unmodifiableList(triangles));
        // For example, 500 triangles are estimated at 128 + 92000 = 92128 bytes.
        int bytes = 128 + triangles.size() * 184;
        // Evict least recently used meshes until the entry count and estimated byte budget allow the new one.
        while (!CACHE.isEmpty() && (CACHE.size() >= 256 || retained + bytes > 8 * 1024 * 1024)) {
            Iterator<SurfaceTextureMesh> it = CACHE.values().iterator(); SurfaceTextureMesh old = it.next(); it.remove();
            retained -= 128 + old.triangles.size() * 184;
        }
        // A mesh estimated above 8 MiB has already emptied the cache in the loop above. It is
        // still returned but is never stored.
        if (bytes <= 8 * 1024 * 1024) { CACHE.put(key, found); retained += bytes; }
        return found;
    }

    void draw(BufferBuilder buffer, TurntableGeometry.Face face, TextureAtlasSprite sprite, double depth, int light) { draw(buffer, face, sprite, depth, light, 0, 0, 0); }

    void draw(BufferBuilder buffer, TurntableGeometry.Face face, TextureAtlasSprite sprite, double depth, int light, double x, double y, double z) {
        for (SurfaceUvMesh.Vertex[] triangle : triangles) for (int index : ORDER) {
            SurfaceUvMesh.Vertex v = triangle[index];
            // The face's u and v axes span the plane, depth along the face normal lifts it off the
            // block, and x, y, z translate it. UVs are multiplied by 16 because the sprite's
            // interpolated U/V calls take a 0–16 range. The light's high and low 16 bits become
            // the two lightmap coordinates.
            buffer.func_181662_b(x + face.ux * v.x + face.vx * v.y + face.x * depth, y + face.uy * v.x + face.vy * v.y + face.y * depth, z + face.uz * v.x + face.vz * v.y + face.z * depth)
                    .func_181666_a(1.0F, 1.0F, 1.0F, 1.0F).func_187315_a(sprite.func_94214_a(v.u * 16), sprite.func_94207_b(v.v * 16)).func_187314_a(light >>> 16, light & 0xFFFF);
            // The normal is only written when the active vertex format contains that element.
            if (buffer.func_178973_g().func_177350_b()) buffer.func_181663_c(face.x, face.y, face.z);
            buffer.func_181675_d();
        }
    }
}
