/*
 * Wraps a block model so that a block whose model data carries a fluid snapshot with faces also
 * renders those faces as translucent quads. getRenderTypes adds the translucent layer in that
 * case, and getQuads appends quads baked from the snapshot's faces to the parent's quads. Baked
 * quads are cached by the identity of the faces list and texture function, so a reused snapshot
 * bakes only once; clear empties the cache.
 */
package com.evmevel.neoforge.fluid.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class NativeFluidModel extends BakedModelWrapper<BakedModel> {

    private static final ChunkRenderTypeSet FLUID = ChunkRenderTypeSet.of(RenderType.translucent());
    /**
     * Each entry's weight is estimated as 1024 plus 320 per face and 192 per quad, so ten faces
     * baked into ten quads weigh 6144; entries are evicted once the total passes 8*1024*1024.
     */
    private static final Cache<Key, List<BakedQuad>> QUADS = CacheBuilder.newBuilder()
            .maximumWeight(8 * 1024 * 1024)
            .weigher((Key key, List<BakedQuad> quads) ->
                    (int) Math.min(Integer.MAX_VALUE, 1024L + key.faces.size() * 320L + quads.size() * 192L))
            .build();

    private final Function<Material, TextureAtlasSprite> textures;

    private NativeFluidModel(BakedModel parent, Function<Material, TextureAtlasSprite> textures) {
        super(parent);
        this.textures = Objects.requireNonNull(textures);
    }

    public static BakedModel wrap(BakedModel housing, Function<Material, TextureAtlasSprite> textures) {
        return new NativeFluidModel(housing, textures);
    }

    public static void clear() {
        QUADS.invalidateAll();
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        ChunkRenderTypeSet base = super.getRenderTypes(state, random, data);
        NativeFluidRenderSnapshot snapshot = data.get(NativeFluidRenderSnapshot.DATA);
        return snapshot == null || snapshot.faces.isEmpty() ? base : ChunkRenderTypeSet.union(base, FLUID);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) {
        // The parent is queried only when it renders in this layer itself, or when state or layer
        // is null; otherwise it contributes no quads.
        List<BakedQuad> base = state == null || layer == null || super.getRenderTypes(state, random, data).contains(layer)
                ? super.getQuads(state, side, random, data, layer)
                : List.of();
        NativeFluidRenderSnapshot snapshot = data.get(NativeFluidRenderSnapshot.DATA);
        // Fluid quads are unsided and belong only to the translucent layer or to a query with a
        // null layer.
        if (side != null || snapshot == null || snapshot.faces.isEmpty()
                || (layer != null && layer != RenderType.translucent())) {
            return base;
        }
        List<BakedQuad> fluid;
        try {
            fluid = QUADS.get(new Key(snapshot.faces, textures), () -> bake(snapshot.faces, textures));
        } catch (ExecutionException failure) {
            throw new IllegalStateException("Fluid quad bake failed", failure.getCause());
        }
        // With no base quads, the cached list is returned directly; List.copyOf in bake made it
        // unmodifiable.
        if (base.isEmpty()) return fluid;
        List<BakedQuad> all = new ArrayList<>(base.size() + fluid.size());
        all.addAll(base);
        all.addAll(fluid);
        return all;
    }

    private static List<BakedQuad> bake(List<NativeFluidRenderSnapshot.Face> faces,
                                        Function<Material, TextureAtlasSprite> textures) {
        List<BakedQuad> result = new ArrayList<>(faces.size());
        for (NativeFluidRenderSnapshot.Face face : faces) {
            TextureAtlasSprite sprite = textures.apply(new Material(TextureAtlas.LOCATION_BLOCKS, face.texture()));
            int[] packed = new int[32];
            // Each normal component is scaled to a signed byte and packed x, y, z from the low
            // byte, so a face pointing up (0,1,0) packs to 0x7F00.
            int normal = Math.round(face.nx() * 127.0f) & 0xff
                    | (Math.round(face.ny() * 127.0f) & 0xff) << 8
                    | (Math.round(face.nz() * 127.0f) & 0xff) << 16;
            int color = face.argb();
            // Swaps the red and blue bytes to turn ARGB into ABGR, so 0xFF112233 becomes
            // 0xFF332211.
            int abgr = (color & 0xff00ff00) | ((color >> 16) & 0xff) | ((color & 0xff) << 16);
            for (int i = 0; i < 4; i++) {
                Vec3 v = face.vertices().get(i);
                // Same projection that NativeFluidContacts uses for clipped quads: u comes from z
                // on x-axis faces and from x otherwise, and v comes from z on y-axis faces and
                // from 1 minus y otherwise.
                double u = face.axis() == 0 ? v.z : v.x;
                double t = face.axis() == 1 ? v.z : 1D - v.y;
                // Eight ints per vertex: position, colour, UV, packed light and normal.
                int n = i * 8;
                packed[n] = Float.floatToRawIntBits((float) v.x);
                packed[n + 1] = Float.floatToRawIntBits((float) v.y);
                packed[n + 2] = Float.floatToRawIntBits((float) v.z);
                packed[n + 3] = abgr;
                packed[n + 4] = Float.floatToRawIntBits(sprite.getU((float) u));
                packed[n + 5] = Float.floatToRawIntBits(sprite.getV((float) t));
                packed[n + 6] = face.packedLight();
                packed[n + 7] = normal;
            }
            result.add(new BakedQuad(packed, -1, Direction.from3DDataValue(face.facing()), sprite, false, false));
        }
        return List.copyOf(result);
    }

    private static final class Key {
        final List<NativeFluidRenderSnapshot.Face> faces;
        final Function<Material, TextureAtlasSprite> textures;

        Key(List<NativeFluidRenderSnapshot.Face> faces, Function<Material, TextureAtlasSprite> textures) {
            this.faces = faces;
            this.textures = textures;
        }

        @Override
        public int hashCode() {
            // Hashing and equality use identity, so two equal but distinct faces lists become
            // separate cache entries.
            return 31 * System.identityHashCode(faces) + System.identityHashCode(textures);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && faces == key.faces && textures == key.textures;
        }
    }
}
