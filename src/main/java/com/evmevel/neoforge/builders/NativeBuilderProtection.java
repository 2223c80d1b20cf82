/*
 * Shields builder blocks from replacement and explosions while letting one sanctioned write
 * through. set records a per-thread admission for the exact level, position and state it writes,
 * and replacementBlocked uses that admission up once. Any other replacement of a part, a formed
 * core or a recovering core is refused through retained. Explosion hits on those blocks are also
 * removed.
 */
package com.evmevel.neoforge.builders;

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
public final class NativeBuilderProtection {
    /**
     * Level and state are compared by identity and the position by equals. The used flag lets each
     * admission pass only one replacement.
     */
    private static final class Admission {
        final ServerLevel level; final BlockPos pos; final BlockState state; boolean used;
        Admission(ServerLevel l, BlockPos p, BlockState s) { level = l; pos = p.immutable(); state = s; }
    }
    /** The single write admitted by set(), consumed once by replacementBlocked(). */
    private static final ThreadLocal<Admission> WRITE = new ThreadLocal<>();

    public static boolean set(ServerLevel l, BlockPos p, BlockState state, int flags) {
        // Nested calls on the same thread are refused before anything is recorded. So are writes
        // to positions with no transfer reservation.
        if (WRITE.get() != null || !NativeTransferHolds.reserved(l, p)) throw new IllegalStateException(
                "Builder write requires exact durable cell lease");
        WRITE.set(new Admission(l, p, state));
        // The finally block clears the admission even if setBlock throws, so no later write can
        // reuse it.
        try { return l.setBlock(p, state, flags); } finally { WRITE.remove(); }
    }

    public static boolean retained(Level l, BlockPos p) {
        if (!(l instanceof ServerLevel) || NativeBuilderBindings.PART == null) return false;
        // getChunkNow only returns an already loaded chunk, so unloaded positions are never
        // retained. The shift turns block coordinates into chunk coordinates: x 35 gives 2 and x
        // -1 gives -1.
        LevelChunk chunk = l.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4);
        if (chunk == null) return false;
        BlockState state = chunk.getBlockState(p);
        if (state.getBlock() instanceof NativeBuilderPartBlock) return true;
        if (!(state.getBlock() instanceof NativeBuilderCoreBlock)) return false;
        if (state.getValue(NativeBuilderCoreBlock.FORMED)) return true;
        // An unformed core is retained only while its block entity owns recovery.
        return chunk.getBlockEntities().get(p) instanceof NativeBuilderEntity owner && owner.ownsRecovery();
    }

    public static boolean replacementBlocked(Level l, BlockPos p,
            BlockState next) {
        if (NativeGearHolds.publicationAdmitted(l, p)) return false;
        Admission admission = WRITE.get();
        // The admission matches only the state object that set() passed. A second replacement at
        // the same position during that setBlock falls back to retained.
        if (admission != null && !admission.used && admission.level == l && admission.pos.equals(p)
                && admission.state == next) { admission.used = true; return false; }
        return retained(l, p);
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate e) {
        // Retained positions are dropped from the blast list, so the rest of the explosion still
        // goes ahead.
        e.getAffectedBlocks().removeIf(p -> retained(e.getLevel(), p));
    }

    private NativeBuilderProtection() {}
}
