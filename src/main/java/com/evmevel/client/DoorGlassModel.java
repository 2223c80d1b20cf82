/*
 * Builds and caches a copy of a base baked model whose quads are all re-textured with a glass
 * sprite and have their vertex alpha scaled by the material opacity. `get` either returns the base
 * model unchanged or looks up a `DoorGlassModel` in a size-weighted cache keyed by base model
 * identity, appearance and scale. On a miss, the constructor reads the base quads, finds their X/Y
 * extent and lets the layout mode decide between one sprite stretched over the whole model or
 * sprites repeated per cell by `DoorMaterialQuads.tile`. The resulting per-side lists are served
 * by the quad getter, and `plan()` derives a `DoorQuadPlan` from this model on first use.
 */
package com.evmevel.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

final class DoorGlassModel implements IBakedModel {
    /**
     * Entries are weighted by each model's own byte estimate, so the cache holds about 8 << 20 =
     * 8,388,608 estimated bytes of generated quads before Guava evicts entries.
     */
    private static final Cache<Key, DoorGlassModel> CACHE = CacheBuilder.newBuilder().maximumWeight(8 << 20)
        .weigher((Key key, DoorGlassModel model) -> model.bytes).build();

    private final IBakedModel base;
    private final List<List<BakedQuad>> quads = new ArrayList<List<BakedQuad>>(7);
    /**
     * Rough memory estimate: it starts at 1024 and the constructor adds data.length * 8 + 256 per
     * generated quad, for example 28 * 8 + 256 = 480 for a 28-int quad.
     */
    private int bytes = 1024;
    /**
     * Filled lazily by plan(); the planned flag records that prepare already ran, so a null plan
     * is kept rather than recomputed.
     */
    private DoorQuadPlan plan;
    private boolean planned;

    static IBakedModel get(IBakedModel base, TileEntitySpaceDoor tile, double scale) {
        return get(base, tile, scale, scale);
    }

    static IBakedModel get(IBakedModel base, TileEntitySpaceDoor tile, double scaleX, double scaleY) {
        // Tiles without a glass override get the base model itself, so no cache entry is created
        // for them.
        return !tile.hasGlassOverride() ? base : get(base, tile.glassAppearance(), scaleX, scaleY);
    }

    static IBakedModel get(IBakedModel base, DoorGlassAppearance finish, double scale) {
        return get(base, finish, scale, scale);
    }

    static IBakedModel get(IBakedModel base, DoorGlassAppearance finish, double scaleX, double scaleY) {
        // A material of -2 also returns the base model directly, before any key is built.
        if (finish.material == -2) return base;
        Key key = new Key(base, finish, scaleX, scaleY);
        DoorGlassModel cached = CACHE.getIfPresent(key);
        if (cached == null) {
            cached = new DoorGlassModel(key);
            // A model whose estimate exceeds the whole cache weight is returned but not stored, so
            // it is rebuilt on every call.
            if (cached.bytes <= 8 << 20) CACHE.put(key, cached);
        }
        return cached;
    }

    /**
     * Makes two passes over the base quads for the null side and the six faces: the first finds
     * the model's X/Y extent, the second writes the re-textured quads into one list per side.
     */
    private DoorGlassModel(Key key) {
        this.base = key.model;
        DoorGlassAppearance finish = key.finish;
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
            .func_110572_b(GlassMaterials.texture(
                finish.material, finish.shade, 1, finish.tint));
        // Holds min X, min Y, max X, max Y, taken from the first two floats of each vertex, which
        // this code treats as the position.
        double[] bounds = new double[] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        for (int face = -1; face < 6; face++) {
            EnumFacing side = face < 0 ? null : EnumFacing.func_82600_a(face);
            for (BakedQuad quad : base.func_188616_a(null, side, 0L)) {
                int[] data = quad.func_178209_a();
                int stride = data.length / 4;
                for (int i = 0; i < 4; i++) {
                    double x = Float.intBitsToFloat(data[i * stride]);
                    double y = Float.intBitsToFloat(data[i * stride + 1]);
                    bounds[0] = Math.min(bounds[0], x); bounds[1] = Math.min(bounds[1], y);
                    bounds[2] = Math.max(bounds[2], x); bounds[3] = Math.max(bounds[3], y);
                }
            }
        }
        // Widths are multiplied by the key's X and Y scales before the layout mode compares them
        // with the sprite aspect; true means one sprite covers the whole model.
        boolean wholeLeaf = TextureLayoutMode.fit(finish.layout,
            (bounds[2] - bounds[0]) * key.scale, (bounds[3] - bounds[1]) * key.scaleY,
            UnifiedTextureSprites.aspect(sprite));
        // Opacity in 0..1 becomes 0..255, for example 0.5 gives round(127.5) = 128.
        int alpha = Math.round(GlassMaterials.opacity(finish.material, finish.tint) * 255F);
        for (int face = -1; face < 6; face++) {
            EnumFacing side = face < 0 ? null : EnumFacing.func_82600_a(face);
            List<BakedQuad> current = new ArrayList<BakedQuad>();
            for (BakedQuad quad : base.func_188616_a(null, side, 0L)) {
                List<BakedQuad> replacements;
                if (!wholeLeaf) replacements = DoorMaterialQuads.tile(quad, sprite, key.scale, key.scaleY); else {
                    // Stretch the sprite once across the bounds of the whole model.
                    int[] data = quad.func_178209_a().clone();
                    // The format offset is in bytes, so dividing by 4 gives the int index of U
                    // within a vertex, with V in the next int.
                    int stride = data.length / 4, uv = quad.getFormat().func_177344_b(0) / 4;
                    for (int i = 0; i < 4; i++) {
                        double x = Float.intBitsToFloat(data[i * stride]), y = Float.intBitsToFloat(data[i * stride + 1]);
                        // U runs left to right across the bounds and V from the top edge down,
                        // both 0..16 in sprite units; with X bounds 0..1, x = 0.25 gives u = 4.
                        // The 1e-9 floor stops a zero-width model from dividing by zero.
                        data[i * stride + uv] = Float.floatToRawIntBits(sprite.func_94214_a(
                            (x - bounds[0]) / Math.max(1e-9, bounds[2] - bounds[0]) * 16));
                        data[i * stride + uv + 1] = Float.floatToRawIntBits(sprite.func_94207_b(
                            (bounds[3] - y) / Math.max(1e-9, bounds[3] - bounds[1]) * 16));
                    }
                    replacements = Collections.singletonList(new BakedQuad(data,
                        quad.func_178211_c(), quad.func_178210_d(), sprite,
                        quad.shouldApplyDiffuseLighting(), quad.getFormat()));
                }
                for (BakedQuad replacement : replacements) {
                    int[] data = replacement.func_178209_a().clone();
                    int stride = data.length / 4;
                    int color = replacement.getFormat().func_177340_e() / 4;
                    // Scale each vertex alpha by the material opacity.
                    for (int i = 0; i < 4; i++) data[i * stride + color] =
                        (data[i * stride + color] & 0x00FFFFFF) | (((data[i * stride + color] >>> 24) * alpha + 127) / 255 << 24);
                    current.add(new BakedQuad(data, replacement.func_178211_c(), replacement.func_178210_d(),
                        sprite, replacement.shouldApplyDiffuseLighting(), replacement.getFormat()));
                    bytes += data.length * 8 + 256;
                }
            }
            // Index 0 holds the null side and 1..6 the faces in index order; the quad getter below
            // relies on this ordering.
            quads.add(Collections.unmodifiableList(current));
        }
    }

    DoorQuadPlan plan() {
        // Runs prepare at most once per model instance, and passes this model so the plan can read
        // its finished quad lists.
        if (!planned) { plan = DoorQuadPlan.prepare(this); planned = true; }
        return plan;
    }

    int memoryBytes() { return bytes; }
    static void clear() { CACHE.invalidateAll(); }

    /**
     * The key compares the base model by identity, not equals, and the appearance by equals; both
     * scales must match exactly as doubles.
     */
    private static final class Key {
        final IBakedModel model;
        final DoorGlassAppearance finish;
        final double scale, scaleY;

        Key(IBakedModel model, DoorGlassAppearance finish, double scale, double scaleY) {
            this.model = model; this.finish = finish; this.scale = scale; this.scaleY = scaleY;
        }

        @Override public int hashCode() {
            return Objects.hash(System.identityHashCode(model), finish, scale, scaleY);
        }

        @Override public boolean equals(Object object) {
            if (!(object instanceof Key)) return false;
            Key key = (Key) object;
            return model == key.model && finish.equals(key.finish)
                && scale == key.scale && key.scaleY == scaleY;
        }
    }

    /**
     * Returns a prebuilt list. The state and seed are ignored because the quads were fetched once
     * with a null state and seed 0.
     */
    @Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
        return quads.get(side == null ? 0 : side.func_176745_a() + 1);
    }

    /**
     * These accessors forward to the base model; only the flag on the next-but-one line and the
     * override list are fixed values instead.
     */
    @Override public boolean func_177555_b() { return base.func_177555_b(); }
    @Override public boolean func_177556_c() { return base.func_177556_c(); }
    @Override public boolean func_188618_c() { return false; }
    @Override public TextureAtlasSprite func_177554_e() { return base.func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return base.func_177552_f(); }
    @Override public ItemOverrideList func_188617_f() { return ItemOverrideList.field_188022_a; }
}
