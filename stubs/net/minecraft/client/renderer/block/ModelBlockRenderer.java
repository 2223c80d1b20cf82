// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Hands every quad of a model (each face, then the unculled ones) to a vertex consumer. */
public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float red, float green,
            float blue, int packedLight, int packedOverlay) {
        renderModel(pose, consumer, state, model, red, green, blue, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float red, float green,
            float blue, int packedLight, int packedOverlay, ModelData data, RenderType renderType) {
        RandomSource random = RandomSource.create(42L);
        // Every quad gets the colour as given; Minecraft clamps it to 0 to 1 and applies it only
        // to tinted quads, drawing the rest white.
        for (Direction side : Direction.values()) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, side, random, data, renderType))
                consumer.putBulkData(pose, quad, red, green, blue, 1F, packedLight, packedOverlay);
        }
        random.setSeed(42L);
        for (BakedQuad quad : model.getQuads(state, null, random, data, renderType))
            consumer.putBulkData(pose, quad, red, green, blue, 1F, packedLight, packedOverlay);
    }
}
