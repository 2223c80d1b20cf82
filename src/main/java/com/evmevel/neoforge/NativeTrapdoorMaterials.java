/*
 * Supplies the trapdoor renderer with texture coordinates for its metal parts and for each finish
 * choice. The metal texture is built once in the constructor. surface builds a Surface per choice
 * from a custom block material or from the baked finish surfaces, which door artwork from the
 * blocks atlas may replace. It adds frame borders and aspect from the catalog entry and keeps the
 * result in a least-recently-used cache.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;

/** Resolves trapdoor surface textures from the baked finish materials and door atlas sprites. */
public final class NativeTrapdoorMaterials implements NativeTrapdoorRenderer.Materials {
    public record Surface(SegmentedPanelMesh.Texture upper, SegmentedPanelMesh.Texture lower,
            double aspect, boolean doorArtwork, boolean customDoor,
            NativeTrapdoorFrameBorders.Borders borders, double frameAspect) {
    }

    private final NativeFlatWallModel.Bake materials;
    private final java.util.function.Function<Material, TextureAtlasSprite> sprites;
    private final net.minecraft.server.packs.resources.ResourceManager resources;
    /**
     * Access order plus removeEldestEntry makes this an LRU map: above 4096 choices, the least
     * recently read one is dropped.
     */
    private final Map<Integer, Surface> cache = new java.util.LinkedHashMap<>(32, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, Surface> eldest) {
            return size() > 4096;
        }
    };
    /**
     * Ids of door textures; a finish whose preview texture is listed here is drawn from its atlas
     * sprite.
     */
    private final Set<String> fullSprites = new HashSet<>();
    private final SegmentedPanelMesh.Texture metal;

    NativeTrapdoorMaterials(NativeFlatWallModel.Bake materials,
            java.util.function.Function<Material, TextureAtlasSprite> sprites,
            net.minecraft.server.packs.resources.ResourceManager resources) {
        this.materials = materials;
        this.sprites = sprites;
        this.resources = resources;
        for (var texture : NativeDoorAssets.textures()) fullSprites.add(texture.id());
        var metalSurface = materials.originalMetal.surface();
        metal = texture(metalSurface.sprite(), metalSurface.usedU(), metalSurface.usedV());
    }

    @Override public SegmentedPanelMesh.Texture metal() {
        return metal;
    }

    @Override public Surface surface(int choice) {
        var cached = cache.get(choice);
        if (cached != null) return cached;
        var custom = com.evmevel.neoforge.client.NativeBlockMaterials.material(choice);
        Surface surface;
        // Custom materials supply both faces and their door flag for both door fields. Their
        // aspect comes from the lower sprite's pixel size, so 32 by 16 gives 2.0. They carry no
        // borders and a frame aspect of 1.
        if (custom != null) surface = new Surface(texture(custom.upper(), 1f, 1f),
                texture(custom.lower(), 1f, 1f),
                (float) custom.lower().contents().width() / custom.lower().contents().height(),
                custom.door(), custom.door(), null, 1.0);
        else {
            var selected = ModernFinishCatalog.option(choice);
            var frontDetails = NativeDoorAssets.preview(choice);
            // Falls back from the exact choice to its stored choice, then to choice 0.
            var exact = materials.surfaces.get(choice);
            if (exact == null)
                exact = materials.surfaces.get(ModernFinishCatalog.storedChoice(choice));
            if (exact == null) exact = materials.surfaces.get(0);
            if (fullSprites.contains(frontDetails.texture())) {
                var material = sprites.apply(new Material(TextureAtlas.LOCATION_BLOCKS,
                        ResourceLocation.parse(frontDetails.texture())));
                // A door texture that resolves to the missingno sprite is ignored, leaving the
                // baked surface in place.
                if (!material.contents().name().getPath().equals("missingno"))
                    exact = new ProgrammableModel.MaterialSnapshot(material,
                            NativeDoorArtwork.usedU(material), NativeDoorArtwork.usedV(material));
            }
            var front = texture(exact.sprite(), exact.usedU(), exact.usedV());
            var frameInfo = selected.frame();
            // One front texture serves both faces, and aspect is usedU over usedV, so 1.0 and 0.5
            // give 2.0. Borders are read from resources only for a bordered frame.
            surface = new Surface(front, front, exact.usedU() / exact.usedV(), selected.door() != null, false,
                    frameInfo != null && frameInfo.border()
                            ? NativeTrapdoorFrameBorders.read(resources, selected) : null,
                    frameInfo == null ? 1.0 : frameInfo.aspect());
        }
        cache.put(choice, surface);
        return surface;
    }

    /**
     * Maps a pixel offset on a 16-pixel panel into the used part of the sprite. Example: U0 0.25,
     * U1 0.5 and usedU 0.5 give right 0.375, so u(8) is 0.25 + 0.125 × 0.5 = 0.3125.
     */
    private static SegmentedPanelMesh.Texture texture(TextureAtlasSprite sprite, float usedU,
            float usedV) {
        float left = sprite.getU0(), right = left + (sprite.getU1() - left) * usedU;
        float top = sprite.getV0(), bottom = top + (sprite.getV1() - top) * usedV;
        return new SegmentedPanelMesh.Texture() {
            @Override public float u(double pixels) {
                return left + (right - left) * (float) pixels / 16f;
            }

            @Override public float v(double pixels) {
                return top + (bottom - top) * (float) pixels / 16f;
            }
        };
    }
}
