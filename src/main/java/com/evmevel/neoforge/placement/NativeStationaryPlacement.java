package com.evmevel.neoforge.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Installs a staged block entity owner and consumes the placed item, rolling back on failure. */
public final class NativeStationaryPlacement {
    /** Local placement mutation identity. */
    private record Scope(Level level, BlockPos pos) {}

    /** Family-specific placement and rollback steps. */
    public interface Hooks<T extends BlockEntity> {
        /** Place/populate/publish the coordinated carrier. */
        boolean stage();

        /** Remove the coordinated carrier owner. */
        boolean restore();

        /** Resolve the staged owner at mutation time; null fails closed and rolls back. */
        T owner();

        /** Install the exact populated staged owner returned by owner(). */
        void install(T owner);

        /** Retain a recovery owner when rollback left the staged block in place. */
        T retainRecovery();

        /** Operator-facing family name. */
        String label();
    }

    /**
     * Scope of the commit running on this thread, so code called from the hooks can ask mutating()
     * whether a change at a position is this placement's own.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private NativeStationaryPlacement() {
    }

    /** True while this thread is committing a placement at the given position. */
    public static boolean mutating(Level level, BlockPos pos) {
        Scope scope = ACTIVE.get();
        // Level is matched by identity and position by value; only the innermost active commit is
        // visible.
        return scope != null && scope.level == level && scope.pos.equals(pos);
    }

    /** Consumes one item unless the player builds instantly. */
    private static void transfer(Player player, ItemStack stack) {
        if (!player.getAbilities().instabuild) stack.shrink(1);
    }

    /**
     * Succeeds only when stage() works, the exact expected state stands at pos and owner()
     * resolves. Otherwise it rolls back. A rollback failure replaces the false result, or is
     * suppressed onto a pending exception.
     */
    public static <T extends BlockEntity> boolean commit(
            Level level,
            BlockPos pos,
            BlockState old,
            BlockState state,
            Player player,
            ItemStack stack,
            Hooks<T> hooks
    ) {
        // Saved so a nested commit restores the outer scope instead of clearing it.
        Scope previous = ACTIVE.get();
        ACTIVE.set(new Scope(level, pos));
        boolean staged = false;
        boolean consumed = false;
        T owner = null;
        Throwable failure = null;
        try {
            // BlockState instances are shared per property combination, so == checks for exactly
            // the staged state.
            if (hooks.stage()
                    && level.getBlockState(pos) == state
                    && (owner = hooks.owner()) != null) {
                hooks.install(owner);
                owner.setChanged();
                transfer(player, stack);
                // Set only after every step succeeded; a throw above leaves it false and the
                // finally block rolls back.
                staged = true;
                consumed = true;
            }
            return staged;
        } catch (RuntimeException | Error caught) {
            failure = caught;
            throw caught;
        } finally {
            try {
                Throwable rollback = null;
                // Roll back only this staging: the staged state must still be there and, if an
                // owner was resolved, still be the block entity.
                if (!staged && level.getBlockState(pos) == state
                        && (owner == null || level.getBlockEntity(pos) == owner)) {
                    try {
                        // The rollback only counts when the previous block state is back.
                        hooks.restore();
                        if (level.getBlockState(pos) != old)
                            throw new IllegalStateException(
                                    "Refused " + hooks.label() + " placement rollback");
                    } catch (RuntimeException | Error caught) {
                        rollback = caught;
                    }
                    // If the staged block is still present, keep a recovery owner for it.
                    if (level.getBlockState(pos) == state) {
                        try {
                            T recovery = hooks.retainRecovery();
                            if (recovery != null) {
                                // The staged block stays, so the item is charged once even though
                                // commit returns false.
                                if (!consumed) {
                                    transfer(player, stack);
                                    consumed = true;
                                }
                                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
                            }
                        } catch (RuntimeException | Error caught) {
                            if (rollback == null) {
                                rollback = caught;
                            } else {
                                rollback.addSuppressed(caught);
                            }
                        }
                    }
                }
                if (rollback != null) {
                    if (failure == null) {
                        throw new IllegalStateException(hooks.label()
                                + " placement rollback failed; native owner retained", rollback);
                    }
                    failure.addSuppressed(rollback);
                }
            } finally {
                // Restored in an inner finally so a throwing rollback cannot leak this scope.
                if (previous == null) {
                    ACTIVE.remove();
                } else {
                    ACTIVE.set(previous);
                }
            }
        }
    }
}
