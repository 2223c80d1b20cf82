/*
 * Wraps each table block-state model so the quads drawn follow connections read from the world
 * rather than the stored side flags. During baking, it gathers the baked model of every possible
 * table state into one map. Each entry is then replaced with a wrapper that shares that map.
 * `getModelData` stores the state recomputed by `actual()`, and `getQuads` draws the variant for
 * that state, falling back to the wrapped model.
 */
package com.evmevel.neoforge.table;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class TableModel extends BakedModelWrapper<BakedModel> {
    /**
     * Key under which `getModelData` stores the recomputed state for `getQuads`.
     */
    private static final ModelProperty<BlockState> CONNECTIONS =
            new ModelProperty<>();

    /**
     * One read-only map shared by every wrapper, from each possible state to its original baked
     * model.
     */
    private final Map<BlockState, BakedModel> variants;

    private TableModel(BakedModel base,
            Map<BlockState, BakedModel> variants) {
        super(base);
        this.variants = variants;
    }

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        if (!TableBindings.enabled()) {
            return;
        }
        // Identity keys suffice because each block state is a single canonical instance.
        Map<BlockState, BakedModel> builder = new IdentityHashMap<>();
        for (BlockState state : TableBindings.BLOCK
                .getStateDefinition().getPossibleStates()) {
            // A state with no baked model throws here with the state in the message, so baking
            // fails instead of drawing nothing.
            builder.put(state, Objects.requireNonNull(
                    event.getModels().get(BlockModelShaper
                            .stateToModelLocation(state)),
                    "Missing table variant " + state));
        }

        Map<BlockState, BakedModel> variants = Collections.unmodifiableMap(builder);
        for (Map.Entry<BlockState, BakedModel> entry : builder.entrySet()) {
            // Iterates the builder, not the models map being written, so replacing entries doesn't
            // disturb the loop. The stored variants are the originals, so wrappers never wrap
            // wrappers.
            event.getModels().put(BlockModelShaper.stateToModelLocation(entry.getKey()),
                new TableModel(entry.getValue(), variants));
        }
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos,
            BlockState state, ModelData data) {
        // Example: stored `LEFT`=false with a connecting table on the left gives a state with
        // `LEFT`=true, and that state is carried to `getQuads`.
        BlockState actual = TableBindings.BLOCK.actual(state, level, pos);
        return data.derive().with(CONNECTIONS, actual).build();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state,
            Direction side, RandomSource random, ModelData data,
            RenderType renderType) {
        BlockState actual = data.get(CONNECTIONS);
        // When the data holds no state, the wrapped model draws with the given state; a state not
        // in the map also falls back to it.
        BakedModel model = actual == null ? originalModel
                : variants.getOrDefault(actual, originalModel);
        return model.getQuads(actual == null ? state : actual,
                side, random, data, renderType);
    }
}
