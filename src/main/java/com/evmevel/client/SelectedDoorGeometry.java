/*
 * Wraps a baked door model and sorts its quads once, in the constructor. One pass over the null
 * side and the six facings measures every quad into a whole-model box. The same pass moves each
 * matching Z-facing quad into the selected box and keeps the rest per side. When nothing matched,
 * a second pass restores every quad unchanged. func_188616_a then serves the stored lists and
 * ignores state and rand; every other model property is delegated to the wrapped model.
 */
package com.evmevel.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

/**
 * A door model with its selectable face taken out: the front and back (Z-facing) quads drawn
 * with the model's own leaf sprite, which the chosen artwork replaces. bounds is their box (min
 * x, y, z then max x, y, z); with no such quad it is the box of the whole model (the unit block
 * when the model has no quads) and nothing is taken out. The remaining quads are served as the
 * model's own. Instances are compared by identity, as the mesh caches key on them.
 */
public final class SelectedDoorGeometry implements IBakedModel {
    /**
     * Six doubles, min x, y, z then max x, y, z, in the units the quads' vertex data uses; always
     * a valid box, never the empty marker.
     */
    public final double[] bounds;
    private final IBakedModel model;
    /**
     * Quads of the null side, i.e. those not culled with any face; read-only.
     */
    private final List<BakedQuad> general;
    /**
     * One read-only list per facing, filled for all six in the constructor, so func_188616_a never
     * returns null for a non-null side.
     */
    private final Map<EnumFacing, List<BakedQuad>> sided = new EnumMap<>(EnumFacing.class);

    public SelectedDoorGeometry(IBakedModel model) {
        this.model = model;
        // The particle sprite's name identifies the leaf artwork; with no particle sprite, leaf is
        // null and no quad can be selected.
        TextureAtlasSprite particle = model.func_177554_e();
        String leaf = particle == null ? null : particle.func_94215_i();
        // Both boxes start inverted (+infinity mins, -infinity maxes), so min x <= max x only once
        // some quad has grown them.
        double[] face = empty(), all = empty();
        List<BakedQuad> rest = new ArrayList<>();
        // side -1 stands for the null facing (the general quads); 0..5 are the six facings in
        // index order.
        for (int side = -1; side < 6; side++) {
            EnumFacing facing = side < 0 ? null : EnumFacing.func_82600_a(side);
            List<BakedQuad> kept = new ArrayList<>();
            // Queried with a null state and rand 0, the same arguments the fallback pass uses, so
            // both passes see the same quads.
            for (BakedQuad quad : model.func_188616_a(null, facing, 0)) {
                // Every quad counts toward the whole-model box, selected or not, so the fallback
                // box includes the leaf faces too.
                include(all, quad);
                // A quad is selected only if its face lies on the Z axis (north or south) and its
                // own sprite name equals the particle sprite's name.
                boolean selected = leaf != null && quad.func_178210_d() != null
                        && quad.func_178210_d().func_176740_k() == EnumFacing.Axis.Z
                        && quad.func_187508_a() != null && leaf.equals(quad.func_187508_a().func_94215_i());
                if (selected) include(face, quad);
                else kept.add(quad);
            }
            if (facing == null) rest = kept;
            else sided.put(facing, Collections.unmodifiableList(kept));
        }
        // True only if some selected quad grew the face box; a quad with too little vertex data
        // adds nothing, so it does not count.
        boolean found = face[0] <= face[3];
        if (!found) {
            // Nothing to take out: the artwork covers the whole model's box.
            for (int side = -1; side < 6; side++) {
                EnumFacing facing = side < 0 ? null : EnumFacing.func_82600_a(side);
                // Fresh copies of the wrapped model's lists replace the filtered ones, undoing the
                // removal done in the first pass.
                List<BakedQuad> quads = Collections.unmodifiableList(new ArrayList<>(model.func_188616_a(null, facing, 0)));
                if (facing == null) rest = quads;
                else sided.put(facing, quads);
            }
        }
        general = Collections.unmodifiableList(rest);
        double[] box = found ? face : all;
        // If even the whole-model box is still inverted (no quad with usable vertex data), the
        // unit block 0..1 on every axis is used.
        bounds = box[0] <= box[3] ? box : new double[] {0, 0, 0, 1, 1, 1};
    }

    private static double[] empty() {
        return new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    }

    /** Grows the box by the quad's four vertices, each starting with its x, y and z float bits. */
    private static void include(double[] box, BakedQuad quad) {
        int[] data = quad.func_178209_a();
        if (data == null || data.length < 12) return;
        int stride = data.length / 4;
        for (int v = 0; v < 4; v++) {
            for (int axis = 0; axis < 3; axis++) {
                // The ints hold raw float bits, so they are reinterpreted rather than converted
                // numerically.
                double value = Float.intBitsToFloat(data[v * stride + axis]);
                box[axis] = Math.min(box[axis], value);
                box[axis + 3] = Math.max(box[axis + 3], value);
            }
        }
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
        // The null side gets the general list; any facing gets its filtered list.
        return side == null ? general : sided.get(side);
    }

    /**
     * The remaining properties come straight from the wrapped model, so lighting, particles,
     * transforms and overrides are unchanged by the filtering.
     */
    @Override public boolean func_177555_b() { return model.func_177555_b(); }
    @Override public boolean func_177556_c() { return model.func_177556_c(); }
    @Override public boolean func_188618_c() { return model.func_188618_c(); }
    @Override public TextureAtlasSprite func_177554_e() { return model.func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return model.func_177552_f(); }
    @Override public ItemOverrideList func_188617_f() { return model.func_188617_f(); }
}
