/*
 * Shields observer blocks from replacement and explosions. set() is the one sanctioned write path:
 * it needs a reservation from NativeTransferHolds and records a single-use, thread-local
 * admission. replacementBlocked honours that admission for exactly its level, position and state.
 * retained() decides which cells count as protected.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.transfer.NativeTransferHolds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeObserverProtection {
    /**
     * Holds an admission only for the duration of one setBlock call on this thread.
     */
    private static final ThreadLocal<Admission> WRITE = new ThreadLocal<>();

    private static final class Admission {
        final ServerLevel level;
        final BlockPos pos;
        final BlockState state;
        /**
         * Flipped on the first match, so any further replacement of the same cell during that
         * setBlock is still blocked.
         */
        boolean used;

        Admission(ServerLevel level, BlockPos pos, BlockState state) {
            this.level = level;
            this.pos = pos.immutable();
            this.state = state;
        }
    }

    public static boolean set(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        // The call throws when another write on this thread is already in progress, or when the
        // position holds no reservation.
        if (WRITE.get() == null && NativeTransferHolds.reserved(level, pos)) {
            WRITE.set(new Admission(level, pos, state));
            try {
                return level.setBlock(pos, state, flags);
            } finally {
                WRITE.remove();
            }
        }
        throw new IllegalStateException(
                "Observer write requires exact durable cell lease");
    }

    public static boolean retained(Level level, BlockPos pos) {
        // A null PART means the part block is not registered, and then nothing is protected.
        if (!(level instanceof ServerLevel) || NativeObserverBindings.PART == null) {
            return false;
        }
        // getChunkNow does not load chunks, so a cell in an unloaded chunk is not protected.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState state = chunk.getBlockState(pos);
        if (state.getBlock() instanceof NativeObserverPartBlock) {
            return true;
        }
        if (!(state.getBlock() instanceof NativeObserverCoreBlock)) {
            return false;
        }
        // A formed core is always protected. An unformed core is protected only while its entity
        // owns recovery.
        if (state.getValue(NativeObserverCoreBlock.FORMED)) {
            return true;
        }
        return chunk.getBlockEntities().get(pos)
                instanceof NativeObserverEntity owner && owner.ownsRecovery();
    }

    public static boolean replacementBlocked(Level level, BlockPos pos, BlockState next) {
        if (NativeGearHolds.publicationAdmitted(level, pos)) {
            return false;
        }
        Admission admission = WRITE.get();
        // States are compared by identity, so only the exact state passed to set() is let through.
        if (admission != null && !admission.used
                && admission.level == level
                && admission.pos.equals(pos)
                && admission.state == next) {
            admission.used = true;
            return false;
        }
        return retained(level, pos);
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        // Protected positions are removed from the explosion list, and other blocks are still
        // destroyed.
        event.getAffectedBlocks().removeIf(pos -> retained(event.getLevel(), pos));
    }

    private NativeObserverProtection() {
    }
}
