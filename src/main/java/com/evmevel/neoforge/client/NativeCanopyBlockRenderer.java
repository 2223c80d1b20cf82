/*
 * Renders canopy block entities from their published snapshot, using the shared bake from
 * NativeCanopyRenderer, and draws their HUD. Render bounds are cached per entity and worked out
 * again only when the snapshot object changes. The cache and the HUD state are cleared when a
 * client level unloads.
 */
package com.evmevel.neoforge.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.NativeCanopyHud;
import com.evmevel.neoforge.NativeCanopyRenderer;
import com.evmevel.neoforge.canopy.NativeCanopyEntity;
import com.evmevel.neoforge.canopy.NativeCanopyModels;
import com.evmevel.neoforge.canopy.NativeCanopyRenderSnapshot;
import com.evmevel.neoforge.canopy.NativeCanopyVisualClock;
import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.screen.VehicleInstrument;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class NativeCanopyBlockRenderer implements BlockEntityRenderer<NativeCanopyEntity> {
    private record Presentation(NativeCanopyRenderSnapshot visual, net.minecraft.world.phys.AABB bounds) {}
    /**
     * Weak keys let entries go once their entity is collected, and the cache holds at most 1024
     * entries.
     */
    private static final Cache<NativeCanopyEntity, Presentation> PRESENTATIONS = CacheBuilder.newBuilder().weakKeys().maximumSize(1024).build();

    public NativeCanopyBlockRenderer(BlockEntityRendererProvider.Context context) {}

    private static Presentation presentation(NativeCanopyEntity tile, NativeCanopyRenderSnapshot visual) {
        Presentation value = PRESENTATIONS.getIfPresent(tile);
        // The snapshot is compared by reference, so a new snapshot object forces the bounds to be
        // worked out again even if it is equal.
        if (value == null || value.visual() != visual) {
            var pos = tile.getBlockPos();
            // Supported kinds reach the model width plus the data length plus 2. Others reach
            // their width plus 2, at least 5, so width 10 gives reach 12 and a box 25 blocks wide
            // on each axis.
            int reach = CanopySettingsData.supports(visual.kind()) ?
                NativeCanopyModels.builtin().dimensions(visual.kind()).width() + visual.settings().data().length() + 2 :
                Math.max(5, visual.width() + 2);
            value = new Presentation(visual, new net.minecraft.world.phys.AABB(pos.getX() - reach, pos.getY() - reach, pos.getZ() - reach,
                pos.getX() + 1 + reach, pos.getY() + 1 + reach, pos.getZ() + 1 + reach));
            PRESENTATIONS.put(tile, value);
        }
        return value;
    }

    @Override public void render(NativeCanopyEntity tile, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        var publication = tile.publication();
        // Nothing is drawn without a level or when the publication says not to draw.
        if (tile.getLevel() == null || !publication.draws()) return;
        var visual = publication.visual();
        boolean batched = visual.kind().equals("regular_canopy_glass");
        var settings = visual.settings().data();
        // Regular canopy glass whose two materials are both not flight faces is skipped entirely,
        // HUD included.
        boolean textureBatchingDenied = batched && !VehicleInstrument.flightFace(settings.material) &&
            !VehicleInstrument.flightFace(settings.material(true));
        if (textureBatchingDenied) return;
        var bake = NativeCanopyRenderer.currentBake();
        // Nothing is drawn until a bake exists.
        if (bake == null) return;
        // Inert publications are posed at progress 0 instead of reading the visual clock.
        double progress = publication.inert() ? 0.0 : NativeCanopyVisualClock.pose(tile.getLevel(), tile.getBlockPos(), publication);
        var draw = bake.draw(visual, progress);
        // Batched glass emits no geometry here but still draws its HUD.
        if (!batched) draw.emit(pose.last(), buffers, light, overlay, true, true);
        NativeCanopyHud.draw(draw, visual, null, tile.getBlockPos(), partialTick, pose, buffers);
    }

    @Override public int getViewDistance() { return 256; }
    @Override public net.minecraft.world.phys.AABB getRenderBoundingBox(NativeCanopyEntity tile) { return presentation(tile, tile.publication().visual()).bounds(); }

    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Lifecycle {
        /**
         * Only client-side level unloads clear the cache and the HUD.
         */
        @SubscribeEvent public static void unload(LevelEvent.Unload event) {
            if (event.getLevel().isClientSide()) {
                PRESENTATIONS.invalidateAll();
                NativeCanopyHud.clear();
            }
        }
    }
}
