/*
 * Block entity renderer for glass. Its static renderGlass can also be called with a vehicle and a
 * local position, while the normal render path passes null for both. Nothing is drawn until
 * NativeFlatGlassRenderer.currentBake() returns a bake and the owner has a level. Corner glass
 * blocks go to a separate corner path. Other glass draws its published pane and then the
 * instruments, using the pane's RenderType.
 */
package com.evmevel.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.NativeFlatGlassRenderer;
import com.evmevel.neoforge.NativeGlassInstrumentRenderer;
import com.evmevel.neoforge.glass.NativeCornerGlassBlock;
import com.evmevel.neoforge.glass.NativeGlassEntity;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;

public final class NativeGlassBlockEntityRenderer
        implements BlockEntityRenderer<NativeGlassEntity> {
    /**
     * The context is not used, and the renderer holds no state.
     */
    public NativeGlassBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(NativeGlassEntity owner, float partialTick, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        renderGlass(owner, null, null, poses, buffers, light, overlay);
    }

    public static void renderGlass(NativeGlassEntity owner, NativeGroundVehicle craft,
            BlockPos local, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay) {
        NativeFlatGlassRenderer.Bake bake = NativeFlatGlassRenderer.currentBake();
        if (bake == null || owner.getLevel() == null) {
            return;
        }
        if (owner.getBlockState().getBlock()
                instanceof NativeCornerGlassBlock corner) {
            // Corner glass returns here, so instrument rendering never runs for corners.
            NativeFlatGlassRenderer.renderCornerAt(bake, owner, corner,
                    poses, buffers, light, overlay);
            return;
        }
        NativeGlassEntity.Publication publication = owner.publication();
        RenderType pane = NativeFlatGlassRenderer.renderAt(bake,
                publication.visual(), poses, buffers, light, overlay);
        // The render type the pane was drawn with is passed on, together with craft and local,
        // which are null when called from render.
        NativeGlassInstrumentRenderer.render(owner, craft, local,
                poses, buffers, pane);
    }

}
