/*
 * Builds corner wall meshes from the flat wall render: it trims joined end planes, remaps the
 * texture layout and bends the result to the corner glass geometry. Each result is cached by its
 * inputs in an access-ordered map capped at 512 entries.
 */
package com.evmevel.client;

import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Shared, LRU-bounded corner wall meshes. */
public final class CornerWallMeshes {
    private static final int LIMIT = 512;
    private static final GlassSurfaceGroups.Layout SINGLE =
            new GlassSurfaceGroups.Layout(0, 0, 1, 1);
    /**
     * Access order (the constructor's third argument, true) moves a key to the end on each get, so
     * removeEldestEntry drops the least recently used mesh once a put takes the size to 513.
     */
    private static final Map<List<Object>, StaticSurfaceMesh> CACHE =
            new LinkedHashMap<List<Object>, StaticSurfaceMesh>(64, .75F, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<List<Object>, StaticSurfaceMesh> eldest) {
                    return size() > LIMIT;
                }
            };

    private CornerWallMeshes() {}

    public static void clear() {
        CACHE.clear();
    }

    static StaticSurfaceMesh get(TileEntityAnimatedScreenSelector tile,
                                 TextureAtlasSprite wall,
                                 TextureAtlasSprite metal,
                                 CornerGlassGeometry geometry, int joined) {
        int layout = tile.getMainTextureLayout();
        // The key holds every input that changes the mesh, so equal sprites, geometry, joined mask
        // and layout share one mesh.
        List<Object> key = Arrays.asList(
                wall, metal, geometry, joined, layout);
        StaticSurfaceMesh found = CACHE.get(key);
        if (found != null) return found;
        StaticSurfaceMesh.Capture capture =
                StaticSurfaceMesh.independentCapture();
        TEAnimatedScreenSelector.renderFlatWall(capture, wall, metal, 6, null);
        StaticSurfaceMesh mesh = capture.finish();
        // Bit 1 of joined drops the plane at 0 and bit 2 drops the plane at 16, so a value of 3
        // strips both ends.
        if ((joined & 1) != 0) mesh = mesh.withoutPlane(0, 0);
        if ((joined & 2) != 0) mesh = mesh.withoutPlane(0, 16);
        if (layout != 0) mesh = GlassSurfaceMapping.map(
                mesh, wall, SINGLE, false, 0, 0, layout);
        mesh = mesh.cornerGlass(geometry);
        CACHE.put(key, mesh);
        return mesh;
    }
}
