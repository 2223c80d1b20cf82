/*
 * Places a two-block seat. The clicked position gets the lower state, and the block above gets the
 * same state with UPPER set. The exception is a PILOT seat placed under a canopy, which keeps the
 * existing upper block. ADVANCED seats go through their own install method. During placement, a
 * thread-local scope marks both positions so that mutating can recognise these block changes. Any
 * failure rolls both positions back to their earlier states.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeSeatItem extends BlockItem {
    /**
     * Holds the Level and lower position of one placement in progress. The upper position is
     * always lower.above().
     */
    private record Scope(Level level, BlockPos lower) {}
    // Seat placement currently in progress on this thread.
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    public NativeSeatItem(NativeSeatBlock block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Returns true only for the same Level instance, compared by identity, and only for the lower
     * position or the one directly above it.
     */
    static boolean mutating(Level level, BlockPos pos) {
        Scope active = ACTIVE.get();
        return active != null && active.level == level
            && (active.lower.equals(pos) || active.lower.above().equals(pos));
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState next) {
        Level level = context.getLevel();
        BlockPos lower = context.getClickedPos(), upper = lower.above();
        Player actor = context.getPlayer();
        NativeSeatBlock block = (NativeSeatBlock) getBlock();
        if (block instanceof NativeAdvancedChairBlock advanced) return advanced.install(context, next);
        // Both halves must be loaded and usable by the player. A placement with no player always
        // fails.
        if (actor == null || !NativeSeatBlock.loaded(level, lower) || !NativeSeatBlock.loaded(level, upper)
            || !level.mayInteract(actor, upper)
            || !actor.mayUseItemAt(upper, context.getClickedFace(), context.getItemInHand())
            || NativeRampHeldOwners.blocked(level, upper)) return false;
        BlockState oldLower = level.getBlockState(lower), oldUpper = level.getBlockState(upper);
        boolean shared = block.kind == NativeSeatKind.PILOT && NativeSeatBlock.canopy(oldUpper);
        // Placement never overwrites a block entity. In the shared canopy case the upper block is
        // exempt, because it stays in place.
        if (oldLower.hasBlockEntity() || !shared && oldUpper.hasBlockEntity()) return false;
        // The outer scope is saved and restored, so a nested placement on the same thread does not
        // clear it.
        Scope previous = ACTIVE.get();
        ACTIVE.set(new Scope(level, lower));
        boolean success = false;
        try {
            // The state read back must be the same instance as next. If a neighbour reaction
            // changed it, placement counts as failed.
            if (!level.setBlock(lower, next, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)
                || level.getBlockState(lower) != next) return false;
            if (!shared && (!level.setBlock(upper, next.setValue(NativeSeatBlock.UPPER, true),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE) || !block.complete(level, lower))) return false;
            // Placement succeeds only if a NativeChairEntity exists at the lower position after
            // the writes.
            success = level.getBlockEntity(lower) instanceof NativeChairEntity;
            return success;
        } finally {
            try {
                if (!success) {
                    // Each half counts as restored if setBlock reported a change or the position
                    // already holds the old state. If either half still differs, the thrown
                    // IllegalStateException replaces the false result.
                    boolean restoredUpper = shared
                        || level.setBlock(upper, oldUpper, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)
                            || level.getBlockState(upper) == oldUpper;
                    boolean restoredLower = level.setBlock(lower, oldLower, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)
                        || level.getBlockState(lower) == oldLower;
                    if (!restoredUpper || !restoredLower)
                        throw new IllegalStateException("Seat placement rollback refused");
                }
            } finally {
                if (previous == null) ACTIVE.remove();
                else ACTIVE.set(previous);
            }
        }
    }
}
