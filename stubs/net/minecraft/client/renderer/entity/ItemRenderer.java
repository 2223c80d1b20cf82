// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Finds an item's model (its inventory model, resolved by the model's overrides) and hands its quads to the buffers. */
public class ItemRenderer {
    private final ModelManager modelManager;

    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        BakedModel model = modelManager.getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        if (model == null) return null;
        ClientLevel client = level instanceof ClientLevel c ? c : null;
        BakedModel resolved = model.getOverrides().resolve(model, stack, client, entity, seed);
        // A null override result keeps the base model here, while Minecraft uses the missing
        // model.
        return resolved == null ? model : resolved;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, context, false, pose, buffers, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, Level level, int packedLight, int packedOverlay, int seed) {
        if (stack.isEmpty()) return;
        BakedModel model = getModel(stack, level, entity, seed);
        if (model != null) render(stack, context, leftHand, pose, buffers, packedLight, packedOverlay, model);
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers,
            int packedLight, int packedOverlay, BakedModel model) {
        if (stack.isEmpty()) return;
        pose.pushPose();
        model.getTransforms().getTransform(context).apply(leftHand, pose);
        pose.translate(-0.5F, -0.5F, -0.5F);
        // A custom-renderer model draws nothing here, while Minecraft passes it to the item's
        // custom renderer.
        if (!model.isCustomRenderer()) {
            for (BakedModel pass : model.getRenderPasses(stack, true)) {
                // Every pass uses the cutout buffer without glint here, while Minecraft takes the
                // model's own render types.
                VertexConsumer consumer = buffers.getBuffer(RenderType.cutout());
                RandomSource random = RandomSource.create();
                for (Direction side : Direction.values()) {
                    random.setSeed(42L);
                    renderQuads(pose, consumer, pass, side, random, packedLight, packedOverlay);
                }
                random.setSeed(42L);
                renderQuads(pose, consumer, pass, null, random, packedLight, packedOverlay);
            }
        }
        pose.popPose();
    }

    private static void renderQuads(PoseStack pose, VertexConsumer consumer, BakedModel model, Direction side, RandomSource random,
            int light, int overlay) {
        // Quads stay untinted here, while Minecraft applies item colours to tinted quads.
        for (BakedQuad quad : model.getQuads(null, side, random)) consumer.putBulkData(pose.last(), quad, 1F, 1F, 1F, 1F, light, overlay);
    }
}
