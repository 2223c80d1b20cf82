/*
 * Builds and caches the textured front mesh for a selected door face, keyed by the geometry
 * object's identity, texture choice, layout, both scales and mirroring. Every get overload funnels
 * into the six-argument form. That form sends reactor artwork to ReactorDoorGlazing without
 * caching. For other choices it picks the choice's atlas sprite, then either builds a stretched
 * box mesh through emit or draws a laid-out texture mesh, and mirrors the result if asked. The map
 * keeps access order, so once it passes its limit the least recently used entry is dropped. clear
 * empties it together with the two glazing caches.
 */
package com.evmevel.client;

import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

final class SelectedDoorFaceCache {
    /**
     * Largest entry count kept; a put that pushes the map past this removes one entry, bringing
     * the size back to 256.
     */
    private static final int LIMIT = 256;
    /**
     * Access order is on, so each get moves its key to the end and iteration starts at the least
     * recently used key.
     */
    private static final Map<Key, StaticSurfaceMesh> MESHES =
            new LinkedHashMap<Key, StaticSurfaceMesh>(64, .75F, true);

    private SelectedDoorFaceCache() {
    }

    /**
     * Apart from the size limit, this is the only way entries leave the map; it also resets the
     * company and reactor glazing caches.
     */
    static void clear() {
        MESHES.clear();
        CompanyDoorGlazing.clear();
        ReactorDoorGlazing.clear();
    }

    static StaticSurfaceMesh get(SelectedDoorGeometry geometry, int choice,
                                 boolean tiled) {
        // true maps to layout 1 and false to layout 0, with unit scale and no mirroring.
        return get(geometry, choice, tiled ? 1 : 0);
    }

    static StaticSurfaceMesh get(SelectedDoorGeometry geometry, int choice,
                                 int layout) {
        return get(geometry, choice, layout, 1D);
    }

    static StaticSurfaceMesh get(SelectedDoorGeometry geometry, int choice,
                                 int layout, double scale) {
        return get(geometry, choice, layout, scale, false);
    }

    static StaticSurfaceMesh get(SelectedDoorGeometry geometry, int choice,
                                 int layout, double scale, boolean mirror) {
        return get(geometry, choice, layout, scale, scale, mirror);
    }

    static StaticSurfaceMesh get(SelectedDoorGeometry geometry, int choice,
                                 int layout, double scale, double scaleY,
                                 boolean mirror) {
        // Reactor artwork bypasses this map and ignores layout and both scales; only the mirror
        // flag is passed on, with the default glass appearance.
        if (ScreenHousingTextures.reactorArtwork(choice))
            return ReactorDoorGlazing.get(geometry,
                    DoorGlassAppearance.DEFAULT, false, mirror);
        Key key = new Key(geometry, choice, layout, scale, scaleY, mirror);
        StaticSurfaceMesh cached = MESHES.get(key);
        if (cached != null)
            return cached;

        TextureAtlasSprite sprite =
                Minecraft.func_71410_x().func_147117_R()
                        .func_110572_b(ScreenHousingTextures
                                .fullTexture(choice));
        // emit reads b[0..2] as the low corner and b[3..5] as the high corner, so the face width
        // is b[3] - b[0] and its height is b[4] - b[1].
        double[] b = geometry.bounds;
        double aspect = UnifiedTextureSprites.aspect(sprite);
        // The fit test sees the scaled face size and the sprite's aspect; for example, bounds 0..1
        // wide and 0..2 high at scale 1 give a 1 by 2 face.
        boolean fitted =
                TextureLayoutMode.fit(layout, (b[3] - b[0]) * scale,
                        (b[4] - b[1]) * scaleY, aspect);
        StaticSurfaceMesh mesh;
        // A fitted layout stretches the whole sprite over the box corners through build at light
        // 0; otherwise the sprite is drawn using its aspect and both scales.
        if (fitted) {
            mesh = build(b, sprite, choice, false);
        } else {
            StaticSurfaceMesh.Capture buffer = StaticSurfaceMesh.capture();
            DoorFaceTextureMesh.draw(buffer, sprite, b, 0, aspect, scale,
                    scaleY);
            mesh = buffer.finish();
        }
        // Mirroring happens before caching, so the stored mesh is already mirrored; mirrorX gets
        // the sum of the two x bounds, e.g. 0.25 and 0.75 give 1.0.
        if (mirror) mesh = mesh.mirrorX(b[0] + b[3]);
        MESHES.put(key, mesh);
        // The first key in iteration is the least recently used, so adding a 257th distinct key
        // removes the one untouched longest.
        if (MESHES.size() > LIMIT) MESHES.remove(MESHES.keySet()
                .iterator().next());
        return mesh;
    }

    static StaticSurfaceMesh build(double[] b, TextureAtlasSprite sprite,
                                   int choice, boolean tiled) {
        StaticSurfaceMesh.Capture buffer = StaticSurfaceMesh.capture();
        emit(buffer, b, sprite, choice, tiled, 0);
        return buffer.finish();
    }

    static void emit(BufferBuilder buffer, double[] b,
                     TextureAtlasSprite sprite, int choice, boolean tiled,
                     int light) {
        // Tiled drawing applies only to choices that are not door textures; door textures always
        // take the corner path below, even when tiled is set.
        if (tiled && !ScreenHousingTextures.isDoor(choice)) {
            DoorFaceTextureMesh.draw(buffer, sprite, b, light);
            return;
        }
        double[][] world = new double[8][3];
        double[][] uv = new double[8][3];
        // Bit 0 of i picks low or high x, bit 1 low or high y and bit 2 low or high z, so i = 3
        // gives (b[3], b[4], b[2]). Texture coordinates follow the same bits with v reversed, so i
        // = 3 gets (1, 0, 0).
        for (int i = 0; i < 8; i++) {
            world[i] = new double[]{
                    b[(i & 1) == 0 ? 0 : 3],
                    b[(i & 2) == 0 ? 1 : 4], b[(i & 4) == 0 ? 2 : 5]};
            uv[i] = new double[]{(i & 1) == 0 ? 0D : 1D,
                    (i & 2) == 0 ? 1D : 0D, (i & 4) == 0 ? 0D : 1D};
        }
        TEProgrammableTrapdoor.drawMaterialMesh(buffer, sprite, world, uv,
                light, choice, 2, 4);
    }

    /**
     * Geometry is compared by reference, so two geometry objects with equal contents get separate
     * entries.
     */
    private static final class Key {
        final SelectedDoorGeometry geometry;
        final int choice;
        final int layout;
        final double scale;
        final double scaleY;
        final boolean mirror;

        Key(SelectedDoorGeometry geometry, int choice, int layout,
            double scale, double scaleY, boolean mirror) {
            this.geometry = geometry;
            this.choice = choice;
            this.layout = layout;
            this.scale = scale;
            this.scaleY = scaleY;
            this.mirror = mirror;
        }

        @Override
        public int hashCode() {
            // scaleY is left out of the hash but checked in equals, so keys differing only in
            // scaleY share a hash and are told apart by equals.
            return 31 * (31 * System.identityHashCode(geometry) + choice)
                    + layout + Double.hashCode(scale)
                    + (mirror ? 1231 : 1237);
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Key)) return false;
            Key key = (Key) value;
            return geometry == key.geometry && choice == key.choice
                    && layout == key.layout && scale == key.scale
                    && scaleY == key.scaleY && mirror == key.mirror;
        }
    }
}
