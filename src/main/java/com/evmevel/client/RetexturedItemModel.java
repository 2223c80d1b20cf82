/*
 * Wraps a baked item model so its quads take the stack's materials while keeping their position
 * within the sprite. target decides each quad's sprite: housing quads (those drawn with the base
 * particle sprite) take main, or side on slab side faces and porthole faces off the north-south
 * axis; for light items, non-housing quads take main. retextureQuad remaps uvs from the old sprite
 * to the new one. Results are cached per face slot on first request, and the remaining model
 * queries delegate to the base model.
 */
package com.evmevel.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.EnumFacing;

/**
 * A held model whose housing quads (those drawn with the base model's particle sprite) take the
 * stack's own materials: main everywhere, or side on the sides of a slab (HousingTexturePolicy's
 * rule: faces 2..5) and on the faces of a porthole off its north-south axis. For a light item the
 * other quads (the lamp face) take main instead. Quads keep their place within the sprite.
 */
public final class RetexturedItemModel implements IBakedModel {
    private final IBakedModel base;
    private final TextureAtlasSprite main, side;
    private final boolean light, slab, porthole;
    @SuppressWarnings("unchecked")
    private final List<BakedQuad>[] quads = new List[7];

    RetexturedItemModel(IBakedModel base, TextureAtlasSprite main, TextureAtlasSprite side, boolean slab, boolean porthole) {
        // Housing variant: not a light, with an optional side sprite.
        this.base = base; this.main = main; this.side = side; this.light = false; this.slab = slab; this.porthole = porthole;
    }

    RetexturedItemModel(IBakedModel base, TextureAtlasSprite main, boolean light) {
        // Light or plain variant: no side sprite, and it is neither a slab nor a porthole.
        this.base = base; this.main = main; this.side = null; this.light = light; this.slab = false; this.porthole = false;
    }

    IBakedModel itemBase() {
        return base;
    }

    /** Index of the first uv int within a vertex of this format, or -1 when it has no uvs. */
    static int uvOffset(VertexFormat format) {
        // The offset of uv element 0 is given in bytes, so dividing by 4 gives an int index; in
        // the block format, 12 position bytes and 4 colour bytes put the uvs at int 4.
        return format != null && format.func_177347_a(0) ? format.func_177344_b(0) / 4 : -1;
    }

    /** The quad drawn with target instead of its own sprite, at the same place within the sprite. */
    public static BakedQuad retextureQuad(BakedQuad quad, TextureAtlasSprite target) {
        TextureAtlasSprite old = quad.func_187508_a();
        int[] data = quad.func_178209_a().clone();
        int uv = uvOffset(quad.getFormat());
        // Vertex data holds four vertices, so the stride is the vertex data length divided by
        // four, 7 ints for the block format.
        int stride = data.length / 4;
        // When there is no old or target sprite, no uvs, or no room for a v after the u, the
        // original quad is returned unchanged.
        if (old == null || target == null || uv < 0 || uv + 1 >= stride) return quad;
        for (int vertex = 0; vertex < 4; vertex++) {
            int at = vertex * stride + uv;
            // u is first turned back into a 0 to 16 position within the old sprite, then mapped to
            // that position in the target, so a u at the old sprite's centre lands at the target's
            // centre.
            data[at] = Float.floatToRawIntBits(target.func_94214_a(old.func_188537_a(Float.intBitsToFloat(data[at]))));
            data[at + 1] = Float.floatToRawIntBits(target.func_94207_b(old.func_188536_b(Float.intBitsToFloat(data[at + 1]))));
        }
        // Tint index, face, diffuse lighting and format are carried over; only the uvs and the
        // sprite change.
        return new BakedQuad(data, quad.func_178211_c(), quad.func_178210_d(), target, quad.shouldApplyDiffuseLighting(),
                quad.getFormat());
    }

    private TextureAtlasSprite target(BakedQuad quad) {
        // Compared by identity with the base model's particle sprite.
        boolean housing = quad.func_187508_a() == base.func_177554_e();
        // Light items swap the non-housing quads to main and leave housing quads unchanged.
        if (light) return housing ? null : main;
        if (!housing) return null;
        EnumFacing face = quad.func_178210_d();
        // For a slab, face indices 2 to 5 are the four horizontal faces; a porthole uses side on
        // east, west, up and down.
        boolean sided = face != null && (slab ? face.func_176745_a() >= 2
                : porthole && face != EnumFacing.NORTH && face != EnumFacing.SOUTH);
        // Without a side sprite, sided faces fall back to main.
        return sided && side != null ? side : main;
    }

    @Override
    public synchronized List<BakedQuad> func_188616_a(IBlockState state, EnumFacing face, long rand) {
        int slot = face == null ? 6 : face.func_176745_a();
        if (quads[slot] == null) {
            List<BakedQuad> out = new ArrayList<BakedQuad>();
            for (BakedQuad quad : base.func_188616_a(state, face, rand)) {
                TextureAtlasSprite target = target(quad);
                out.add(target == null ? quad : retextureQuad(quad, target));
            }
            // The cached list is unmodifiable because it is shared with every later caller.
            quads[slot] = Collections.unmodifiableList(out);
        }
        return quads[slot];
    }

    @Override public boolean func_177555_b() { return base.func_177555_b(); }
    @Override public boolean func_177556_c() { return base.func_177556_c(); }
    @Override public boolean func_188618_c() { return base.func_188618_c(); }
    /**
     * The particle sprite becomes main unless the model is a light or has no main sprite.
     */
    @Override public TextureAtlasSprite func_177554_e() { return main != null && !light ? main : base.func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return base.func_177552_f(); }
    /**
     * No overrides, so every stack draws this same model.
     */
    @Override public ItemOverrideList func_188617_f() { return ItemOverrideList.field_188022_a; }
}
