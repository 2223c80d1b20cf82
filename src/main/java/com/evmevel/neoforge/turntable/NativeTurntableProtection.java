/*
 * Keeps the blocks of a protecting turntable from being broken by players or destroyed by
 * explosions. Both event handlers defer to retained, which checks the block and block entity at a
 * position.
 */
package com.evmevel.neoforge.turntable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeTurntableProtection {
    /**
     * Returns false on the client or when the bound block is unset. It reads the chunk only if
     * already loaded, so a position in an unloaded chunk is never retained.
     */
    public static boolean retained(Level level, BlockPos pos) {
        if (NativeTurntableBindings.block == null || !(level instanceof ServerLevel server)) return false;
        LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getBlockState(pos).is(NativeTurntableBindings.block)
                && chunk.getBlockEntities().get(pos) instanceof NativeTurntableEntity owner
                && owner.protectsContents();
    }

    @SubscribeEvent
    public static void blockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel server && retained(server, event.getPos()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (NativeTurntableBindings.block == null) return;
        // Only protected positions are dropped from the explosion; all other affected blocks are
        // still destroyed.
        event.getAffectedBlocks().removeIf(pos -> retained(event.getLevel(), pos));
    }

    private NativeTurntableProtection() {
    }
}
