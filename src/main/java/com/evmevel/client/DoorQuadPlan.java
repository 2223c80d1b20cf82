/*
 * Builds, for a door model whose quads are fixed, one unmodifiable quad list and one int array
 * holding every quad's vertex data back to back. prepare first asks stableQuads, which accepts
 * only known door model types, delegates for the scaled item wrapper and otherwise defers to
 * ItemVariantModels. A model that fails that check gets no plan.
 */
package com.evmevel.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.util.EnumFacing;

/**
 * The quads of a door model whose quads never change with state or seed, gathered once in face
 * order (general, then down..east) with their vertex data joined for cached drawing.
 */
final class DoorQuadPlan {
    final List<BakedQuad> quads;
    final int[] vertices;

    private DoorQuadPlan(List<BakedQuad> quads, int[] vertices) {
        this.quads = quads;
        this.vertices = vertices;
    }

    /** The plan of a stable model; null for a model whose quads may change. */
    static DoorQuadPlan prepare(IBakedModel model) {
        if (!stableQuads(model)) return null;
        List<BakedQuad> quads = new ArrayList<BakedQuad>();
        // Face -1 passes a null side for the general quads; 0..5 pass the facings in index order.
        // The seed is always 0L.
        for (int face = -1; face < 6; face++)
            quads.addAll(model.func_188616_a(null, face < 0 ? null : EnumFacing.func_82600_a(face), 0L));
        // The total is summed first, so a single array is allocated and each quad's data lands at
        // the running offset: a quad of n ints followed by one of m ints fills 0..n-1 and then
        // n..n+m-1.
        int size = 0;
        for (BakedQuad quad : quads) size += quad.func_178209_a().length;
        int[] vertices = new int[size];
        int at = 0;
        for (BakedQuad quad : quads) {
            int[] data = quad.func_178209_a();
            System.arraycopy(data, 0, vertices, at, data.length);
            at += data.length;
        }
        return new DoorQuadPlan(Collections.unmodifiableList(quads), vertices);
    }

    /**
     * Whether the model's quads are fixed: plain baked models, the door models that build their
     * quad lists once, and wrappers of such models.
     */
    static boolean stableQuads(IBakedModel model) {
        // The explicit type checks come before the general fallback, so those types never reach
        // ItemVariantModels.
        if (model == null) return false;
        if (model instanceof FrameDoorModel || model instanceof DoorGlassModel) return true;
        if (model instanceof ScaledDoorItemModel) return ((ScaledDoorItemModel) model).stableQuads();
        return ItemVariantModels.staticModel(model);
    }
}
