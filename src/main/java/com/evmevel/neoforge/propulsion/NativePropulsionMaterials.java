/*
 * Rewrites a block model's baked quads per quad: it clones the vertex ints, remaps each vertex's
 * texture coordinates from the source sprite's bounds into the target sprite's bounds, and
 * rebuilds the quad on the target sprite. A side_index of 9 leaves housing sprites alone, and a
 * near_lighting of 15 leaves emitter colours alone. The result is an unmodifiable list.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.propulsion.PropulsionMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Swaps housing sprites for the chosen finish and dims emitter quads; returns the quads unchanged when neither applies.
 */
public final class NativePropulsionMaterials {
    private NativePropulsionMaterials() {}

    /**
     * Uses the whole finish sprite, with a scale of 1 on both axes.
     */
    public static List<BakedQuad> apply(List<BakedQuad> quads, int side_index, int near_lighting, TextureAtlasSprite finish) { return apply(quads, side_index, near_lighting, finish, 1.0F, 1.0F); }

    public static List<BakedQuad> apply(List<BakedQuad> quads, int side_index, int near_lighting, TextureAtlasSprite finish, float finish_u, float finish_v) {
        // The no-op case returns the caller's own list rather than a copy.
        if (side_index == 9 && near_lighting == 15) return quads;
        ArrayList<BakedQuad> converted = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            TextureAtlasSprite source = quad.getSprite();
            String name = source.contents().name().toString();
            boolean changed = side_index != 9 && PropulsionMaterial.housing(name);
            // finish must be non-null only when a housing quad is actually swapped.
            TextureAtlasSprite target = changed ? Objects.requireNonNull(finish) : source;
            int[] data = quad.getVertices().clone();
            int stride = data.length / 4;
            // Four vertices are assumed, and each record needs at least 8 ints because the colour
            // and texture slots at offsets 3 to 5 are read.
            if (data.length % 4 != 0 || stride < 8) throw new IllegalArgumentException("Malformed propulsion vertex record");
            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = vertex * stride;
                // Offset 3 is the vertex colour, which is dimmed by near_lighting on emitter
                // sprites only.
                if (near_lighting < 15 && PropulsionMaterial.emitter(name)) data[offset + 3] = PropulsionMaterial.color(data[offset + 3], near_lighting);
                // A swapped quad maps into only the leading finish_u fraction of the finish
                // sprite. For example, with finish_u set to 0.5, a source U at the sprite's right
                // edge lands at the finish sprite's horizontal midpoint. An unswapped quad maps
                // onto its own bounds, so its U is unchanged.
                data[offset + 4] = Float.floatToRawIntBits(PropulsionMaterial.remap(Float.intBitsToFloat(data[offset + 4]), source.getU0(), source.getU1(), target.getU0(), changed ? target.getU0() + (target.getU1() - target.getU0()) * finish_u : target.getU1()));
                data[offset + 5] = Float.floatToRawIntBits(PropulsionMaterial.remap(Float.intBitsToFloat(data[offset + 5]), source.getV0(), source.getV1(), target.getV0(), changed ? target.getV0() + (target.getV1() - target.getV0()) * finish_v : target.getV1()));
            }
            converted.add(new BakedQuad(data, quad.getTintIndex(), quad.getDirection(), target, quad.isShade(), quad.hasAmbientOcclusion()));
        }
        return List.copyOf(converted);
    }
}
