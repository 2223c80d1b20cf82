// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Finds each block entity type's renderer (made from the provider registered for it) and runs it. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final Font font;
    private final EntityModelSet entityModelSet;
    private final Supplier<BlockRenderDispatcher> blockRenderDispatcher;
    private final Supplier<ItemRenderer> itemRenderer;

    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModelSet, Supplier<BlockRenderDispatcher> blockRenderDispatcher,
            Supplier<ItemRenderer> itemRenderer) {
        this.font = font;
        this.entityModelSet = entityModelSet;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemRenderer = itemRenderer;
    }

    /** A resource load makes every registered block entity renderer anew, each from its provider with this context; returns how many. */
    public int onResourceManagerReload(net.minecraft.server.packs.resources.ResourceManager manager) {
        // This returns a count, while Minecraft's reload listener method returns nothing.
        renderers.clear();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(this, blockRenderDispatcher.get(), itemRenderer.get(), entityModelSet, font);
        EntityRenderersEvent.blockEntityRenderers().forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return renderers.size();
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRenderer<?> renderer = renderers.get(type);
        // A missing renderer is made on first use here, while Minecraft's lookup returns null
        // until a reload makes it.
        if (renderer == null) {
            BlockEntityRendererProvider<?> provider = EntityRenderersEvent.blockEntityRenderers().get(type);
            if (provider == null) return null;
            renderer = provider.create(new BlockEntityRendererProvider.Context(this, blockRenderDispatcher.get(), itemRenderer.get(),
                    entityModelSet, font));
            renderers.put(type, renderer);
        }
        return (BlockEntityRenderer<E>) renderer;
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        // Minecraft also skips a block entity whose type rejects its state or whose renderer's
        // shouldRender fails for the camera.
        if (renderer == null || !blockEntity.hasLevel()) return;
        int light = blockEntity.getLevel() != null ? LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos())
                : LightTexture.FULL_BRIGHT;
        renderer.render(blockEntity, partialTick, pose, buffers, light, OverlayTexture.NO_OVERLAY);
    }

    public <E extends BlockEntity> void renderItem(E blockEntity, PoseStack pose, MultiBufferSource buffers, int packedLight,
            int packedOverlay) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer != null) renderer.render(blockEntity, 0F, pose, buffers, packedLight, packedOverlay);
    }
}
