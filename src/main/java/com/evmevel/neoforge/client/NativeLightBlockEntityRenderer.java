/*
 * Renders a light block entity by handing its published visual and projection to
 * NativeLightRenderer. Instead of the light value passed in by the game, it uses the brightest
 * packed light among the six neighbouring positions. That neighbour lookup is public and static,
 * and it refuses to run off the client thread.
 */
package com.evmevel.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.NativeLightRenderer;
import com.evmevel.neoforge.light.NativeLightEntity;
import com.evmevel.render.HousingLightPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public final class NativeLightBlockEntityRenderer implements BlockEntityRenderer<NativeLightEntity> {
    /**
     * One mutable probe position per thread, reused so each lookup allocates nothing.
     */
    private static final Direction[] SIDES = Direction.values(); private static final ThreadLocal<BlockPos.MutableBlockPos> POSITION = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    public NativeLightBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}
    public static int neighborLight(Level world, BlockPos owner) {
        if (!Minecraft.getInstance().isSameThread()) throw new IllegalStateException("Light rendering brightness off client thread");
        BlockPos.MutableBlockPos probe=POSITION.get(); int packed=0;
        for (Direction side : SIDES){
            // Neighbours in chunks that are not currently loaded are skipped; block coordinates
            // shift right by 4 to get chunk coordinates, so x = -1 falls in chunk -1.
            probe.setWithOffset(owner,side); if(world.getChunkSource().getChunkNow(probe.getX()>>4,probe.getZ()>>4)==null) continue;
            // Block and sky brightness are packed together and combined through
            // HousingLightPolicy.max. Starting from 0 means that if no neighbour is loaded, the
            // result is fully dark.
            packed=HousingLightPolicy.max(packed,LightTexture.pack(world.getBrightness(LightLayer.BLOCK,probe),world.getBrightness(LightLayer.SKY,probe)));
        }
        return packed;
    }
    @Override public void render(NativeLightEntity owner,float partialTick,PoseStack poses,MultiBufferSource buffers,int light,int overlay){
        Level world=owner.getLevel(); if(world==null) return; var publication=owner.renderPublication();
        // The light argument is ignored in favour of the neighbour maximum.
        NativeLightRenderer.render(publication.visual(),publication.projection(),owner.getBlockPos(),poses,buffers,neighborLight(world,owner.getBlockPos()),overlay);
    }
}
