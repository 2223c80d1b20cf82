/*
 * Stretches the front glass canopy model to any width, depth and shade, optionally mirrored to
 * hang from the back. Each vertex is scaled about the model's center, and glass faces take a
 * texture from the settings. Faces that collapse to no area or duplicate another face are dropped,
 * and the last 32 results are kept in a cache.
 */
package com.evmevel.canopy;

import com.evmevel.tiles.GlassTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.math.Vec3d;

public final class LargeCanopyGeometry {
    /**
     * Access order plus removeEldestEntry makes this a 32-entry LRU. Because get reorders entries,
     * faces must be synchronized.
     */
    private static final Map<String, List<CanopyMesh.Face>> CACHE =
            new LinkedHashMap<String, List<CanopyMesh.Face>>(32, 0.75F, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, List<CanopyMesh.Face>> entry) {
                    return size() > 32;
                }
            };
    public static List<CanopyMesh.Face> faces(int width, LargeCanopySettings settings) {
        return faces(width, settings, false);
    }
    public static synchronized List<CanopyMesh.Face> faces(int width, LargeCanopySettings settings,
                                              boolean backAnchored) {
        // settings.key() must distinguish every setting read below, or different settings would
        // share a mesh.
        String key = width + ":" + backAnchored + ":" + settings.key();
        List<CanopyMesh.Face> cached = CACHE.get(key);
        if (cached != null) return cached;
        List<CanopyMesh.Face> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (CanopyMesh.Face original : CanopyMesh.MODELS.get("front_canopy_glass")) {
            CanopyMesh.Face face = new CanopyMesh.Face();
            face.vertices = new Vec3d[original.vertices.length];
            face.uv = original.uv; face.baseMaterial = original.baseMaterial;
            face.material = face.baseMaterial.equals("glass")
                    ? GlassTextures.texture(settings.shade, 1, settings.tint)
                    : original.material;
            face.group = original.group; face.doubleSided = original.doubleSided;
            List<String> points = new ArrayList<>();
            for (int i = 0; i < face.vertices.length; i++) {
                Vec3d v = original.vertices[i];
                // t is 1 at z 0 and 0 from z 0.96875 back, so scale narrows only the front. For
                // example, with width 6, scale 50 and z 0, factor is 2 * 0.5 / 0.70833 ≈ 1.41, so
                // x 0.5 maps to 3 - 1.41 ≈ 1.59.
                double t = 1.0 - Math.min(1.0, v.field_72449_c / 0.96875);
                double factor = width / 3.0 * (1.0 - t + t * settings.scale / 100.0 / 0.70833333333333337);
                double x = Math.max(0.0, Math.min(width, width / 2.0 + (v.field_72450_a - 1.5) * factor));
                double y = Math.max(0.0, Math.min(width, width / 2.0 + (v.field_72448_b - 1.5) * factor));
                face.vertices[i] = new Vec3d(x, y,
                        (backAnchored ? 1.0 - v.field_72449_c : v.field_72449_c) * Math.max(1.0 / 64.0, settings.depth / 16.0));
                Vec3d p = face.vertices[i];
                points.add(Math.round(p.field_72450_a * 1_048_576.0) + "," +
                        Math.round(p.field_72448_b * 1_048_576.0) + "," + Math.round(p.field_72449_c * 1_048_576.0));
            }
            if (backAnchored) {
                Vec3d[] reversed = new Vec3d[face.vertices.length];
                double[][] uv = new double[face.vertices.length][];
                // Mirroring z flips handedness, so vertices and their uvs are reversed together to
                // keep winding consistent.
                for (int i = 0; i < reversed.length; i++) {
                    reversed[i] = face.vertices[reversed.length - 1 - i];
                    uv[i] = original.uv[reversed.length - 1 - i];
                }
                face.vertices = reversed; face.uv = uv;
            }
            double area = 0.0;
            // Sums the squared cross products of the fan triangles, which is zero only when every
            // triangle is degenerate, such as after clamping flattens a face.
            for (int i = 1; i < face.vertices.length - 1; i++) {
                area += face.vertices[i].func_178788_d(face.vertices[0])
                        .func_72431_c(face.vertices[i + 1].func_178788_d(face.vertices[0]))
                        .func_189985_c();
            }
            Collections.sort(points);
            // Sorting makes the key independent of vertex order, so coincident faces are kept
            // once. Degenerate faces never enter seen.
            if (area > 1.0E-16 && seen.add(String.join(";", points))) result.add(face);
        }
        cached = Collections.unmodifiableList(result);
        CACHE.put(key, cached);
        return cached;
    }
    private LargeCanopyGeometry() {}
}
