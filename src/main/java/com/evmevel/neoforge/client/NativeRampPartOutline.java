/*
 * Replaces the block highlight for ramp parts with an outline of the part's published geometry
 * bounds, and leaves the normal highlight in place whenever those bounds are unavailable.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ramp.NativeRampPartBlock;
import com.evmevel.neoforge.ramp.NativeRampPartEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeRampPartOutline {
    private NativeRampPartOutline() {}

    public static AABB selected(NativeRampPartEntity tile) {
        NativeRampPartEntity.Publication value = tile.publication();
        // Null when ownership is unknown, nothing is published, or the geometry has no pieces; the
        // bounds are relative to the block position.
        return tile.ownershipKnown() && value != null && !value.geometry().pieces().isEmpty()
                ? value.geometry().bounds() : null;
    }

    @SubscribeEvent public static void render(RenderHighlightEvent.Block event) {
        ClientLevel level = Minecraft.getInstance().level; if (level == null) return;
        BlockPos pos = event.getTarget().getBlockPos();
        // Shifting by 4 gives the chunk coordinate, e.g. x = 37 gives 2 and x = -1 gives -1;
        // getChunkNow returns null for a chunk that is not loaded instead of loading it.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null || !(chunk.getBlockState(pos).getBlock() instanceof NativeRampPartBlock)) return;
        BlockEntity blockEntity = chunk.getBlockEntities().get(pos);
        if (!(blockEntity instanceof NativeRampPartEntity tile)) return;
        AABB box = selected(tile);
        if (box == null) return;
        // The default highlight is cancelled only after a box has been found.
        Vec3 camera = event.getCamera().getPosition(); event.setCanceled(true);
        // Moves the box to world space, grows it by 0.002 on every side so the lines sit just
        // outside the part's surfaces, and offsets it by the camera; it is drawn black at 40%
        // opacity.
        LevelRenderer.renderLineBox(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.lines()),
                pos.getX() + box.minX - .002 - camera.x, pos.getY() + box.minY - .002 - camera.y,
                pos.getZ() + box.minZ - .002 - camera.z, pos.getX() + box.maxX + .002 - camera.x,
                pos.getY() + box.maxY + .002 - camera.y, pos.getZ() + box.maxZ + .002 - camera.z,
                0F, 0F, 0F, .4F);
    }
}
