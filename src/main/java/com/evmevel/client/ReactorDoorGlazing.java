/*
 * Builds and caches static meshes for reactor door glazing, either a glass pane or the reactor
 * artwork panel. get looks up a Key made of geometry identity, glass appearance, the pane and
 * mirror flags, and scale. On a miss it resolves sprites from the client texture atlas and has
 * ReactorArtworkMesh emit vertices through a sink into a StaticSurfaceMesh capture. It then
 * mirrors the result if asked and stores it. The Guava cache evicts by weight, and clear empties
 * it.
 */
package com.evmevel.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.render.ReactorArtworkMesh;
import com.evmevel.segmented.SegmentedPanelMesh;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

final class ReactorDoorGlazing {

    /**
     * Each mesh weighs 256 plus 32 per vertex against a total of 2,097,152. For example, a
     * 1,000-vertex mesh weighs 32,256, so about 65 of them fit.
     */
    private static final Cache<Key, StaticSurfaceMesh> CACHE = CacheBuilder
            .newBuilder()
            .maximumWeight(2097152L)
            .weigher(
                    (
                            Key key,
                            StaticSurfaceMesh mesh)
                            -> 256 + mesh.vertexCount() * 32)
            .build();

    static void clear() {
        CACHE.invalidateAll();
    }

    /**
     * Adapts an atlas sprite to the panel texture interface by mapping positions to the sprite's
     * interpolated u and v.
     */
    private static SegmentedPanelMesh.Texture texture(
            final TextureAtlasSprite sprite) {
        return new SegmentedPanelMesh.Texture() {
            @Override
            public float u(double position) {
                return sprite.func_94214_a(
                        position);
            }

            @Override
            public float v(double position) {
                return sprite.func_94207_b(
                        position);
            }
        };
    }

    /**
     * Unscaled shortcut that delegates with scale 1.0.
     */
    static StaticSurfaceMesh get(
            SelectedDoorGeometry geometry,
            DoorGlassAppearance glass,
            boolean pane,
            boolean mirror) {
        return get(
                geometry,
                glass,
                pane,
                mirror,
                1.0D);
    }

    static StaticSurfaceMesh get(
            SelectedDoorGeometry geometry,
            DoorGlassAppearance glass,
            boolean pane,
            boolean mirror,
            double scale) {
        Key key = new Key(
                geometry,
                glass,
                pane,
                mirror,
                scale);
        // A hit returns the same mesh instance to every caller with an equal key.
        StaticSurfaceMesh mesh = CACHE
                .getIfPresent(key);
        if (mesh != null) {
            return mesh;
        }
        String image;
        if (pane) {
            // A material of -2 is passed on as -1 when choosing the pane texture; other values
            // pass through unchanged.
            image = GlassMaterials.texture(
                    glass.material == -2 ? -1
                            : glass.material,
                    glass.shade,
                    1,
                    glass.tint);
        } else {
            // Picks the first housing texture index marked as reactor artwork. If none is marked,
            // the loop ends at IDS.length and get throws.
            int choice = 0;
            while (
                    choice
                            < ScreenHousingTextures.IDS.length
                            && !ScreenHousingTextures
                            .reactorArtwork(
                                    choice)) {
                choice++;
            }
            if (choice == ScreenHousingTextures.IDS.length) {
                throw new IllegalStateException(
                        "Missing Reactor artwork identity");
            }
            image = ScreenHousingTextures
                    .fullTexture(choice);
        }
        TextureAtlasSprite sprite = Minecraft
                .func_71410_x()
                .func_147117_R()
                .func_110572_b(image);
        TextureAtlasSprite edge = Minecraft
                .func_71410_x()
                .func_147117_R()
                .func_110572_b(
                        "evmevel:blocks/programmable_glass/metal_side");
        StaticSurfaceMesh.Capture out = StaticSurfaceMesh
                .capture();
        // Forwards each emitted vertex as position, texture coordinate and normal, then ends that
        // vertex on the capture.
        SegmentedPanelMesh.Sink sink = (
                x,
                y,
                z,
                u,
                v,
                nx,
                ny,
                nz)
                -> out.func_181662_b(
                x,
                y,
                z)
                .func_187315_a(
                        u,
                        v)
                .func_181663_c(
                        nx,
                        ny,
                        nz)
                .func_181675_d();
        if (pane) {
            SegmentedPanelMesh.Texture imageTexture = texture(
                    sprite);
            ReactorArtworkMesh.pane(
                    geometry.bounds,
                    new SegmentedPanelMesh.Surface(
                            imageTexture,
                            imageTexture,
                            UnifiedTextureSprites
                                    .aspect(
                                            sprite),
                            false),
                    glass.layout,
                    scale,
                    sink);
        } else {
            ReactorArtworkMesh.build(
                    geometry.bounds,
                    false,
                    texture(sprite),
                    texture(edge),
                    sink);
        }
        mesh = out.finish();
        // Mirroring is applied after capture, about bounds[0] + bounds[3], and the mirrored mesh
        // is cached under the key with mirror set.
        if (mirror) {
            mesh = mesh
                    .mirrorX(
                            geometry.bounds[0]
                                    + geometry.bounds[3]);
        }
        CACHE.put(
                key,
                mesh);
        return mesh;
    }

    private ReactorDoorGlazing() {
    }

    /**
     * Geometry is matched by identity in both hashCode and equals, so two separate geometry
     * objects get separate entries even if they look equal. Glass uses its own equals, and scale
     * is compared exactly.
     */
    private static final class Key {

        final SelectedDoorGeometry geometry;
        final DoorGlassAppearance glass;
        final boolean pane,
                mirror;
        final double scale;

        Key(
                SelectedDoorGeometry geometry,
                DoorGlassAppearance glass,
                boolean pane,
                boolean mirror,
                double scale) {
            this.geometry = geometry;
            this.glass = glass;
            this.pane = pane;
            this.mirror = mirror;
            this.scale = scale;
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    System
                            .identityHashCode(
                                    geometry),
                    glass,
                    pane,
                    mirror,
                    scale);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key k = (Key) o;
            return geometry == k.geometry && glass.equals(
                    k.glass) && pane == k.pane && mirror == k.mirror && scale == k.scale;
        }
    }
}
