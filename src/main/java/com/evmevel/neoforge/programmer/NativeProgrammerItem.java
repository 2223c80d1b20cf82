/*
 * Places a programmer block that fills four cells as one unit. It checks every cell, writes all
 * four states with flag 16 and checks the block entity at the clicked position. Only then does it
 * shrink the stack and run the neighbour updates, sound, game event and advancement trigger.
 * During the writes a thread-local scope holds the level and cells, so the static mutating check
 * can see that those positions are being changed here. A failed check or an exception before
 * commit rolls the cells back in reverse order and marks a surviving root entity for recovery.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

public class NativeProgrammerItem extends BlockItem {
    /**
     * The level and the four cell positions that place is writing on the current thread.
     */
    private record Scope(Level level, BlockPos[] cells) {
    }

    /**
     * Holds the innermost active scope; place saves the previous value and puts it back in
     * finally, so a nested placement on the same thread does not erase the outer scope.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    public NativeProgrammerItem(NativeProgrammerBlock block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * True only if this thread's scope is for the same level object (compared by identity) and
     * position equals one of its cells; with no scope it returns false.
     */
    static boolean mutating(Level level, BlockPos position) {
        Scope scope = ACTIVE.get();
        if (scope == null || scope.level() != level) {
            return false;
        }
        for (BlockPos part : scope.cells()) {
            if (part.equals(position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes with flag 16 only; the full neighbour notification is sent later through
     * markAndNotifyBlock, after all four cells are committed.
     */
    protected boolean stage(Level level, BlockPos position, BlockState state) {
        return level.setBlock(position, state, 16);
    }

    protected boolean restore(Level level, BlockPos position, BlockState state) {
        return level.setBlock(position, state, 16);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        NativeProgrammerBlock programmer = (NativeProgrammerBlock) getBlock();
        BlockPos min = context.getClickedPos();
        // The redstone-channel check runs only on a ServerLevel, so the client skips it.
        if (player == null || stack.isEmpty() || !context.canPlace()
                || level instanceof ServerLevel server && !NativeRedstoneChannels.open(server)) {
            return InteractionResult.FAIL;
        }
        BlockState base = programmer.getStateForPlacement(context);
        if (base == null) {
            return InteractionResult.FAIL;
        }
        // Parallel arrays indexed by part number 0 to 3, shared by the staging, rollback and
        // notification loops.
        BlockPos[] cells = new BlockPos[4];
        BlockState[] before = new BlockState[4];
        BlockState[] after = new BlockState[4];
        for (int i = 0; i < 4; i++) {
            BlockPos cell = NativeProgrammerBlock.cell(min, base.getValue(NativeProgrammerBlock.FACING), i);
            cells[i] = cell;
            after[i] = base.setValue(NativeProgrammerBlock.PART, i);
            // Any cell that is unloaded, outside build height (maximum exclusive) or the world
            // border, or not usable by the player aborts before anything is written.
            if (!level.hasChunkAt(cell) || cell.getY() < level.getMinBuildHeight()
                    || cell.getY() >= level.getMaxBuildHeight() || !level.getWorldBorder().isWithinBounds(cell)
                    || !level.mayInteract(player, cell)
                    || !player.mayUseItemAt(cell, context.getClickedFace(), stack)) {
                return InteractionResult.FAIL;
            }
            BlockState existing = level.getBlockState(cell);
            before[i] = existing;
            // Cells with a block entity or that cannot be replaced abort, so placement never
            // overwrites an existing entity.
            if (existing.hasBlockEntity() || level.getBlockEntity(cell) != null || !existing.canBeReplaced(context)) {
                return InteractionResult.FAIL;
            }
        }
        if (!canPlace(context, base)) {
            return InteractionResult.FAIL;
        }
        // The client reports success after the checks alone; only the server writes blocks.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // Copied before shrinking so that setPlacedBy and the trigger get the stack as it was
        // used.
        ItemStack placed = stack.copy();
        Scope outer = ACTIVE.get();
        ACTIVE.set(new Scope(level, cells));
        boolean committed = false;
        Throwable primary = null;
        NativeProgrammerEntity owner = null;
        try {
            for (int i = 0; i < 4; i++) {
                // Reading back by identity catches a write that was refused or replaced while the
                // level updated.
                if (!stage(level, cells[i], after[i]) || level.getBlockState(cells[i]) != after[i]) {
                    return InteractionResult.FAIL;
                }
                // Part 0 must produce a NativeProgrammerEntity at min that is not inert; every
                // other part must have no block entity.
                if (i == 0) {
                    if (!(level.getBlockEntity(min) instanceof NativeProgrammerEntity created) || created.inert()) {
                        return InteractionResult.FAIL;
                    }
                    owner = created;
                } else if (level.getBlockEntity(cells[i]) != null) {
                    return InteractionResult.FAIL;
                }
            }
            // Checks all four states again after all writes, since a later write could have
            // changed an earlier cell.
            for (int i = 0; i < 4; i++) {
                if (level.getBlockState(cells[i]) != after[i]) {
                    return InteractionResult.FAIL;
                }
            }
            if (level.getBlockEntity(min) != owner) {
                return InteractionResult.FAIL;
            }
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            // Set only here; every early return leaves it false, and that makes finally roll back.
            committed = true;
        } catch (RuntimeException | Error exception) {
            primary = exception;
            throw exception;
        } finally {
            Throwable rollback = null;
            try {
                if (!committed) {
                    // Restores only cells still holding their staged state; a refused restore
                    // counts as failure only when the cell does not already hold its old state.
                    // The first failure is kept, later ones are suppressed, and the loop goes on.
                    for (int i = 3; i >= 0; i--) {
                        try {
                            if (level.getBlockState(cells[i]) == after[i]
                                    && !restore(level, cells[i], before[i])
                                    && level.getBlockState(cells[i]) != before[i]) {
                                throw new IllegalStateException("Programmer rollback refused at " + cells[i]);
                            }
                        } catch (RuntimeException | Error exception) {
                            if (rollback == null) {
                                rollback = exception;
                            } else {
                                rollback.addSuppressed(exception);
                            }
                        }
                    }
                    // If the root state survived rollback, a matching entity is reloaded with the
                    // recovery marker; if there is no entity at all, the item is still used up
                    // outside creative mode.
                    if (level.getBlockState(min) == after[0]) {
                        BlockEntity installed = level.getBlockEntity(min);
                        if (installed instanceof NativeProgrammerEntity survivor
                                && (owner == null || owner == survivor)) {
                            // Reload the surviving root with a placement-recovery marker.
                            CompoundTag snapshot = survivor.saveWithoutMetadata(level.registryAccess());
                            snapshot.putBoolean("ProgrammerPlacementRecovery", true);
                            survivor.loadWithComponents(snapshot, level.registryAccess());
                            survivor.setChanged();
                        } else if (installed == null && !player.getAbilities().instabuild) {
                            stack.shrink(1);
                        }
                    }
                }
            } finally {
                // Puts back the outer scope, or clears it when this was the outermost call.
                if (outer == null) {
                    ACTIVE.remove();
                } else {
                    ACTIVE.set(outer);
                }
            }
            // A rollback failure is thrown only when nothing else was thrown, and it replaces a
            // FAIL return; otherwise it is added to the primary exception as suppressed.
            if (rollback != null) {
                if (primary == null) {
                    throw new IllegalStateException("Programmer rollback failed; surviving root ownership retained", rollback);
                }
                primary.addSuppressed(rollback);
            }
        }

        // Sends the delayed neighbour notifications with flags 3, passing the saved earlier state
        // as the old state, for each cell that still holds its placed state.
        for (int i = 0; i < 4; i++) {
            if (level.getBlockState(cells[i]) == after[i]) {
                level.markAndNotifyBlock(cells[i], level.getChunkAt(cells[i]), before[i], after[i], 3, 512);
            }
        }
        // setPlacedBy runs only if the root entity is still the one checked during staging.
        if (level.getBlockEntity(min) == owner) {
            programmer.setPlacedBy(level, min, base, player, placed);
        }
        SoundType sound = base.getSoundType(level, min, player);
        // Volume is averaged with 1 and pitch is scaled by 0.8; for example, volume 1.0 and pitch
        // 1.0 play at 1.0 and 0.8.
        level.playSound(null, min, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, min);
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.PLACED_BLOCK.trigger(serverPlayer, min, placed);
        }
        return InteractionResult.CONSUME;
    }
}
