/*
 * Serves canopy glass quads to chunk rendering by asking its Bake for the closed-pose draw of the
 * snapshot stored in the block's model data. Only regular_canopy_glass snapshots produce quads,
 * split between the solid and translucent layers, and ambient occlusion is off.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.canopy.NativeCanopyEntity;
import com.evmevel.neoforge.canopy.NativeCanopyRenderSnapshot;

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

/**
 * Wraps an empty model, so anything not overridden here falls through to it.
 */
public final class NativeCanopyTerrainModel extends BakedModelWrapper<BakedModel> {
    private static final RenderType SOLID = RenderType.solid();
    private static final RenderType TRANSLUCENT = RenderType.translucent();
    private static final ChunkRenderTypeSet TYPES = ChunkRenderTypeSet.of(SOLID, TRANSLUCENT);
    private final NativeCanopyRenderer.Bake bake;
    public NativeCanopyTerrainModel(BakedModel empty, NativeCanopyRenderer.Bake bake) { super(empty); this.bake = Objects.requireNonNull(bake); }
    @Override public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) { return TYPES; }
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) {
        // Quads are not culled per side, so only the null side gets them; a null layer asks for
        // both layers together.
        if (side != null || (layer != null && layer != SOLID && layer != TRANSLUCENT)) return List.of();
        NativeCanopyRenderSnapshot visual = data.get(NativeCanopyEntity.TERRAIN);
        if (visual == null || !visual.kind().equals("regular_canopy_glass")) return List.of();
        // Progress 0 keeps terrain in the closed pose, and repeated calls for the same snapshot
        // hit the Bake's cache.
        NativeCanopyRenderer.Draw draw = bake.draw(visual, 0);
        return layer == null ? draw.terrain() : draw.terrain(layer == TRANSLUCENT);
    }
    @Override public boolean useAmbientOcclusion() { return false; }
    @Override public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType layer) { return TriState.FALSE; }
}
