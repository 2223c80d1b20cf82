/*
 * Programmer item model that wraps the baked item source and rewrites each quad's vertices through
 * ProgrammerItemGeometry.normalize. The constructor normalizes once to measure bounds and derives
 * a GUI-only transform from them. It keeps the normalized quads when the source is static;
 * otherwise getQuads normalizes again on each call. Every display context other than GUI uses no
 * transform, and the model serves as its own single render pass.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.programmer.NativeProgrammerAssets;
import com.evmevel.neoforge.programmer.client.NativeProgrammerBake;
import com.evmevel.programmer.ProgrammerItemGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

public final class NativeProgrammerItemModel extends BakedModelWrapper<BakedModel> {
    private final NativeProgrammerBake bake;
    private final List<BakedQuad> quads;
    private final ItemTransforms transforms;
    /**
     * Built once, so getRenderPasses returns the same one-element list on every call.
     */
    private final List<BakedModel> passes = List.of(this);
    /**
     * Rough memory estimate fixed at construction.
     */
    private final long retained;

    public NativeProgrammerItemModel(NativeProgrammerBake bake) {
        super(bake.source(NativeProgrammerAssets.item()));
        this.bake = bake;
        // Normalized once with seed 0 and no state, data or layer; these quads feed the bounds
        // and, for a static source, become the cached result.
        List<BakedQuad> initial = normalized(
            null, RandomSource.create(0), ModelData.EMPTY, null
        );
        // Caches only when the wrapped model is static; a null quads field makes getQuads rebuild
        // on every call.
        quads = NativeDoorArtwork.isStatic(originalModel) ? initial : null;
        ProgrammerItemGeometry.Bounds bounds = new ProgrammerItemGeometry.Bounds();
        for (BakedQuad quad : initial) {
            // The vertex count is the array length / 4, the same convention normalized passes to
            // normalize.
            bounds.include(quad.getVertices(), quad.getVertices().length / 4);
        }
        // The nine floats fill ItemTransform's rotation, translation and scale vectors in that
        // order.
        float[] fit = bounds.gui();
        ItemTransform gui = new ItemTransform(
            new Vector3f(fit[0], fit[1], fit[2]),
            new Vector3f(fit[3], fit[4], fit[5]),
            new Vector3f(fit[6], fit[7], fit[8])
        );
        // Only the sixth slot, GUI, gets the fitted transform; the hand, head, ground and fixed
        // views use NO_TRANSFORM.
        transforms = new ItemTransforms(
            ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM,
            ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM,
            ItemTransform.NO_TRANSFORM, gui,
            ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM
        );
        // 256 base plus 96 and 4 bytes per vertex int for each cached quad; e.g. 10 quads of 32
        // ints give 256 + 10 * (96 + 128) = 2,496. A dynamic model counts only the base 256.
        long bytes = 256;
        if (quads != null) {
            for (BakedQuad quad : quads) bytes += 96L + quad.getVertices().length * 4L;
        }
        retained = bytes;
    }

    private List<BakedQuad> normalized(
        BlockState state, RandomSource random, ModelData data, RenderType layer) {
        ArrayList<BakedQuad> result = new ArrayList<>();
        for (BakedQuad source : bake.quads(NativeProgrammerAssets.item(), state, random, data, layer)) {
            // Cloning keeps normalize from rewriting the source quad's vertex array in place.
            int[] values = source.getVertices().clone();
            ProgrammerItemGeometry.normalize(values, values.length / 4);
            result.add(new BakedQuad(
                values, source.getTintIndex(), source.getDirection(), source.getSprite(),
                source.isShade(), source.hasAmbientOcclusion()
            ));
        }
        // Immutable copy, so callers cannot alter the cached list.
        return List.copyOf(result);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }

    @Override
    public List<BakedQuad> getQuads(
        BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) {
        // Every quad is reported as unculled with side null; any specific side gets an empty list,
        // so culling drops no face.
        return side != null ? List.of() : quads != null
            ? quads
            : normalized(state, random, data, layer);
    }

    @Override
    public boolean useAmbientOcclusion() {
        return false;
    }

    public boolean isGui3d() {
        return true;
    }

    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public ItemOverrides getOverrides() {
        return ItemOverrides.EMPTY;
    }

    @Override
    public ItemTransforms getTransforms() {
        return transforms;
    }

    /**
     * Applies the context's transform and returns this, so rendering continues with the wrapper
     * rather than the wrapped model.
     */
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack poses, boolean left) {
        transforms.getTransform(context).apply(left, poses);
        return this;
    }

    @Override
    public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return passes;
    }

    /**
     * Computed in the constructor; it does not change when getQuads rebuilds lists.
     */
    public long retainedBytes() {
        return retained;
    }
}
