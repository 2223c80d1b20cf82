/*
 * Wraps a shared armor geometry model and serves its quads with their texture coordinates moved
 * onto one finish material's sprite. getQuads fills a per-side cache through retexture, which gets
 * the sprite from sprite(); the particle icon uses the same sprite. The sprite is looked up in the
 * block atlas on first use and kept from then on.
 */
package com.evmevel.neoforge.armor;

import com.evmevel.neoforge.ModernFinishCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * An armor item drawn in a finish material: the shared material geometry with every quad moved
 * onto the material's sprite, into its used texture area. Quads are built once per side and kept.
 */
public final class NativeArmorMaterialModel extends BakedModelWrapper<BakedModel> {
    private final ModernFinishCatalog.Entry material;
    /**
     * Keyed by side, with "none" standing for the null side because ConcurrentHashMap takes no
     * null keys.
     */
    private final Map<Object, List<BakedQuad>> sides = new ConcurrentHashMap<>();
    /**
     * Volatile so a sprite found on one thread is seen by others; two threads may both look it up,
     * and each stores its lookup's result.
     */
    private volatile TextureAtlasSprite sprite;

    public NativeArmorMaterialModel(BakedModel geometry, ModernFinishCatalog.Entry material) {
        super(geometry);
        this.material = material;
    }

    private TextureAtlasSprite sprite() {
        TextureAtlasSprite value = sprite;
        if (value == null) {
            value = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .apply(ResourceLocation.parse(material.texture()));
            sprite = value;
        }
        return value;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
        Object key = side == null ? "none" : side;
        // The first call for a side fixes that side's quads; later calls with another state,
        // random source, model data or render type get the same list.
        return sides.computeIfAbsent(key, ignored -> {
            List<BakedQuad> result = new ArrayList<>();
            for (BakedQuad quad : originalModel.getQuads(state, side, random, data, type)) {
                result.add(retexture(quad, sprite(), material.u(), material.v()));
            }
            // Stored as an unmodifiable copy, so callers cannot change the cached list.
            return List.copyOf(result);
        });
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return sprite();
    }

    /** The material model draws as it is; it picks no further model. */
    @Override
    public ItemOverrides getOverrides() {
        return ItemOverrides.EMPTY;
    }

    /** The old sprite's 0..1 position lands in the first u by v part of the target sprite. */
    private static BakedQuad retexture(BakedQuad source, TextureAtlasSprite target, float usedU, float usedV) {
        // Cloned so the shared geometry's quad keeps its own coordinates.
        int[] data = source.getVertices().clone();
        // Four vertices per quad; in the block vertex layout u and v are the ints at offsets 4 and
        // 5 of each vertex.
        int stride = data.length / 4;
        TextureAtlasSprite old = source.getSprite();
        for (int vertex = 0; vertex < 4; vertex++) {
            int at = vertex * stride;
            // Example: old u0 0.25, u1 0.5 and a stored u of 0.375 give 0.5; with usedU 0.5 the
            // target takes its fraction 0.25.
            float u = (Float.intBitsToFloat(data[at + 4]) - old.getU0()) / (old.getU1() - old.getU0());
            float v = (Float.intBitsToFloat(data[at + 5]) - old.getV0()) / (old.getV1() - old.getV0());
            data[at + 4] = Float.floatToRawIntBits(target.getU(u * usedU));
            data[at + 5] = Float.floatToRawIntBits(target.getV(v * usedV));
        }
        // Tint, face, shading and ambient occlusion are copied; only the sprite and the
        // coordinates change.
        return new BakedQuad(data, source.getTintIndex(), source.getDirection(), target, source.isShade(),
                source.hasAmbientOcclusion());
    }
}
