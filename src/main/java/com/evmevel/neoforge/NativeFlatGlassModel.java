/*
 * Wraps an empty model so Programmable Glass quads come from the block's model data rather than
 * from baked geometry. For the solid layer and the unculled pass, it reads the glass publication
 * and asks the bake for authored-frame quads using the visual's pose and mask. Every other case
 * yields no quads, and ambient occlusion is turned off.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.glass.NativeFlatGlassVisual;
import com.evmevel.neoforge.glass.NativeGlassEntity;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

/** Model shell that supplies authored-frame quads for Programmable Glass from its model data. */
public final class NativeFlatGlassModel extends BakedModelWrapper<BakedModel> {
    private static final RenderType SOLID = RenderType.solid();
    /**
     * Reporting only the solid layer means chunk rendering asks this model only for solid quads.
     */
    private static final ChunkRenderTypeSet TYPES = ChunkRenderTypeSet.of(SOLID);
    private final NativeFlatGlassRenderer.Bake bake;
    public NativeFlatGlassModel(BakedModel empty, NativeFlatGlassRenderer.Bake bake) {
        super(empty);
        // A null bake is rejected here rather than on the first quad request.
        this.bake = Objects.requireNonNull(bake);
    }
    @Override public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) { return TYPES; }
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) {
        // Culled faces get nothing, since all geometry is emitted with a null side. A null layer
        // is still served.
        if (side != null || (layer != null && layer != SOLID)) return List.of();
        NativeGlassEntity.Publication publication = data.get(NativeGlassEntity.GLASS);
        // Returns nothing until the block entity has published glass data.
        if (publication == null) return List.of();
        NativeFlatGlassVisual visual = publication.visual();
        return visual.authoredFrame() ? bake.authored(visual.pose(), visual.authoredMask()) : List.of();
    }
    /**
     * Both ambient-occlusion overrides answer false, so the frame is lit without occlusion
     * shading.
     */
    @Override public boolean useAmbientOcclusion() { return false; }
    @Override public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType layer) { return TriState.FALSE; }
}
