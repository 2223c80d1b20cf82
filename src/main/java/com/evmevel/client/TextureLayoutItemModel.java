/*
 * Wraps a held-item model and rewrites each quad's texture coordinates so the sprite is laid out
 * over the quad's physical size according to a layout mode. For each quad it finds the UV slot in
 * the vertex format and reads the four vertices' sprite-local UVs. It then measures the quad's
 * model-space width and height along the texture axes, asks TextureLayoutMode whether to fit, and
 * asks HousingTexturePolicy for new coordinates. Quads it cannot interpret pass through unchanged.
 * Other model queries are forwarded to the base model, except overrides.
 */
package com.evmevel.client;

import com.evmevel.render.HousingTexturePolicy;
import com.evmevel.render.TextureLayoutMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.EnumFacing;

/** Whole-item texture layout around a base held model. */
final class TextureLayoutItemModel implements IBakedModel {
    private final IBakedModel base;
    /**
     * Layout mode value passed unchanged to TextureLayoutMode.fit for every quad.
     */
    private final int mode;
    TextureLayoutItemModel(IBakedModel base, int mode) { this.base = base; this.mode = mode; }
    IBakedModel itemBase() { return base; }

    @Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing face, long rand) {
        List<BakedQuad> out = new ArrayList<BakedQuad>();
        for (BakedQuad source : base.func_188616_a(state, face, rand)) {
            VertexFormat format = source.getFormat();
            // A negative offset means the format has no usable UV element, so the quad is kept as
            // is.
            int uvSlot = RetexturedItemModel.uvOffset(format);
            if (uvSlot < 0) {
                out.add(source);
                continue;
            }
            int[] data = source.func_178209_a();
            int stride = data.length / 4;
            // Only four-vertex quads are rewritten, where each vertex holds at least the three
            // position ints and both UV ints. Anything else is left untouched.
            if (data.length % 4 != 0 || stride < 3 || uvSlot + 1 >= stride) {
                out.add(source);
                continue;
            }
            // The copy keeps the base model's quad data unmodified.
            int[] baked = data.clone();
            TextureAtlasSprite sprite = source.func_187508_a();
            double minU = Double.POSITIVE_INFINITY;
            double maxU = Double.NEGATIVE_INFINITY;
            double minV = minU;
            double maxV = maxU;
            double[] u = new double[4];
            double[] v = new double[4];
            for (int i = 0; i < 4; i++) {
                int vertex = i * stride;
                float rawU = Float.intBitsToFloat(baked[vertex + uvSlot]);
                float rawV = Float.intBitsToFloat(baked[vertex + uvSlot + 1]);
                // Atlas UVs are converted to coordinates local to the sprite, so the min/max
                // bounds describe the quad's span within the sprite.
                u[i] = sprite.func_188537_a(rawU);
                v[i] = sprite.func_188536_b(rawV);
                minU = Math.min(minU, u[i]); maxU = Math.max(maxU, u[i]);
                minV = Math.min(minV, v[i]); maxV = Math.max(maxV, v[i]);
            }
            // For every vertex pair, an edge with equal v and differing u counts toward width, and
            // equal u with differing v counts toward height, using the longest such 3D distance.
            // On a unit square mapped 0-16, the side pairs give width 1 and height 1, while
            // diagonals differ in both and are ignored.
            double width = 0.0;
            double height = 0.0;
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    double d = 0.0;
                    for (int axis = 0; axis < 3; axis++) {
                        double delta = Float.intBitsToFloat(baked[i * stride + axis])
                                - Float.intBitsToFloat(baked[j * stride + axis]);
                        d += delta * delta;
                    }
                    d = Math.sqrt(d);
                    if (Math.abs(v[i] - v[j]) < 1.0e-6 && Math.abs(u[i] - u[j]) > 1.0e-6) {
                        width = Math.max(width, d);
                    }
                    if (Math.abs(u[i] - u[j]) < 1.0e-6 && Math.abs(v[i] - v[j]) > 1.0e-6) {
                        height = Math.max(height, d);
                    }
                }
            }
            // If no edge aligns with a texture axis, width or height stays 0. The UVs are then
            // kept, though the quad is still rebuilt from the copy.
            if (width > 0.0 && height > 0.0) {
                double aspect = UnifiedTextureSprites.aspect(sprite);
                boolean fit = TextureLayoutMode.fit(mode, width, height, aspect);
                for (int i = 0; i < 4; i++) {
                    int vertex = i * stride;
                    double finalU = HousingTexturePolicy.itemU(fit, u[i], minU, maxU, width, aspect);
                    double finalV = HousingTexturePolicy.itemV(fit, v[i], minV, maxV, height, aspect);
                    // The policy result is multiplied by 16 before the sprite maps it back into
                    // atlas coordinates.
                    baked[vertex + uvSlot] = Float.floatToRawIntBits(sprite.func_94214_a(finalU * 16.0));
                    baked[vertex + uvSlot + 1] = Float.floatToRawIntBits(sprite.func_94207_b(finalV * 16.0));
                }
            }
            // Tint, face, sprite, lighting flag and format are carried over from the source quad.
            out.add(new BakedQuad(baked, source.func_178211_c(), source.func_178210_d(), sprite,
                    source.shouldApplyDiffuseLighting(), format));
        }
        return out;
    }
    /**
     * These properties come straight from the wrapped model.
     */
    @Override public boolean func_177555_b() { return base.func_177555_b(); }
    @Override public boolean func_177556_c() { return base.func_177556_c(); }
    @Override public boolean func_188618_c() { return base.func_188618_c(); }
    @Override public TextureAtlasSprite func_177554_e() { return base.func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return base.func_177552_f(); }
    /**
     * A fixed override list is returned instead of the base model's, so the base model's overrides
     * are not reached through this wrapper.
     */
    @Override public ItemOverrideList func_188617_f() { return ItemOverrideList.field_188022_a; }
}
