/*
 * Replaces every cell of an engine group with the same-family variant of the requested shape while
 * keeping each cell's block entity object. It checks the group and the actor, then snapshots each
 * cell's state and saved data. It writes the new states in order and reattaches the original owner
 * after each write. A thread-local scope records the cells being rewritten, so retirements
 * triggered by these writes are ignored. In every outcome each owner is queued, marked changed and
 * resent to clients.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.propulsion.PropulsionPlacement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Switches the shape of an engine group transactionally. A rejected write is
 * rolled back, leaving the original owner objects attached.
 */
public final class NativePropulsionShape {
    /**
     * The level and cell positions of the group currently being rewritten on this thread.
     */
    private record Scope(Level world, java.util.Set<BlockPos> cells) {
    }

    /**
     * Holds the active scope. configure saves any earlier value and restores it in finally, so
     * nested calls unwind correctly.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private NativePropulsionShape() {
    }

    static boolean mutating(Level world, BlockPos pos) {
        Scope scope = ACTIVE.get();
        return scope != null && scope.world == world && scope.cells.contains(pos);
    }

    /**
     * The write step used by configure; it returns whether the write took effect. configure also
     * accepts a false return when the cell already holds the requested state.
     */
    interface Writer {
        boolean write(ServerLevel world, BlockPos pos, BlockState state);

        /**
         * Called around each cell write; does nothing by default.
         */
        default void phase(String phase, BlockPos pos) {
        }
    }

    private static final Writer WORLD = (world, pos, state) ->
            world.setBlock(pos, state, 16);

    public static boolean configure(NativePropulsionEntity selected, int shape, Player actor) {
        return configure(selected, shape, actor, WORLD);
    }

    /**
     * Returns false, without touching the world, when the level is not a server level, its
     * channels are closed, the owner is not installed or not available, or the shape lies outside
     * 0 to 2. A definition with no family, or one already of the requested shape, counts as
     * success with nothing to do.
     */
    static boolean configure(NativePropulsionEntity selected, int shape, Player actor,
                             Writer writer) {
        if (!(selected.getLevel() instanceof ServerLevel world) ||
                !NativeRedstoneChannels.open(world) ||
                !NativePropulsionService.installed(selected) || !selected.available() ||
                shape < 0 || shape > 2) {
            return false;
        }
        NativePropulsionBlock source = (NativePropulsionBlock) selected.getBlockState().getBlock();
        PropulsionDefinition definition = source.definition();
        if (definition.family.isEmpty() || definition.shape == shape) {
            return true;
        }
        int face = selected.getBlockState().getValue(NativePropulsionBlock.FACING)
                .get3DDataValue();
        // Chooses the family member for the requested shape and facing, passing fixed 0.25 values.
        // If the source block has no variant for that id, the call fails.
        PropulsionDefinition targetDefinition = PropulsionPlacement.select(
                PropulsionDefinition.of(definition.family), shape, face, 0.25f, 0.25f, 0.25f);
        NativePropulsionBlock target = source.variant(targetDefinition.id);
        if (target == null) {
            return false;
        }
        // Refreshing the projection first brings the owner's part up to date, so the member list
        // below reflects the current grouping.
        NativePropulsionService.refreshProjection(selected);
        // Shape 2 and non-connecting definitions switch only the selected cell. Otherwise the
        // whole group is switched, and an incomplete group comes back empty and fails.
        List<NativePropulsionEntity> members = shape == 2 ||
                definition.maxConnected <= 0 ?
                List.of(selected) : NativePropulsionService.members(selected);
        if (members.isEmpty()) {
            return false;
        }
        Map<BlockPos, NativePropulsionEntity> owners = new LinkedHashMap<>();
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> saved = new LinkedHashMap<>();
        // Each member must still be installed, available and of the source block. A non-null actor
        // must be in this level, alive, not spectating, and allowed to interact and to use its
        // held item at the cell. Any failure rejects the whole group before a single write.
        for (NativePropulsionEntity owner : members) {
            BlockPos pos = owner.getBlockPos();
            if (!NativePropulsionService.installed(owner) || !owner.available() ||
                    owner.getBlockState().getBlock() != source) {
                return false;
            }
            if (actor != null && (actor.level() != world || !actor.isAlive() ||
                    actor.isSpectator() || !world.mayInteract(actor, pos) ||
                    !actor.mayUseItemAt(pos, Direction.UP, actor.getMainHandItem()))) {
                return false;
            }
            owners.put(pos, owner);
            before.put(pos, owner.getBlockState());
            saved.put(pos, owner.saveWithoutMetadata(world.registryAccess()));
        }
        Scope previous = ACTIVE.get();
        ACTIVE.set(new Scope(world, java.util.Set.copyOf(owners.keySet())));
        List<BlockPos> touched = new ArrayList<>();
        boolean success = false;
        try {
            for (Map.Entry<BlockPos, BlockState> entry : before.entrySet()) {
                BlockPos pos = entry.getKey();
                touched.add(pos);
                writer.phase("before-write", pos);
                BlockState old = entry.getValue();
                BlockState after = target.defaultBlockState()
                        .setValue(NativePropulsionBlock.FACING,
                                old.getValue(NativePropulsionBlock.FACING))
                        .setValue(NativePropulsionBlock.POWERED,
                                old.getValue(NativePropulsionBlock.POWERED));
                // A write reported as failed is still accepted if the world already holds the
                // target state; otherwise the exception starts the rollback.
                if (!writer.write(world, pos, after) && world.getBlockState(pos) != after) {
                    throw new IllegalStateException("Rejected propulsion shape replacement");
                }
                writer.phase("after-write", pos);
                // Puts the original owner object back at the cell, bound to the new state.
                reattach(world, pos, owners.get(pos));
            }
            success = true;
        } catch (RuntimeException failure) {
            // Rolls back only the cells already touched, newest first, restoring each old state
            // and reattaching its owner.
            for (int i = touched.size() - 1; i >= 0; i--) {
                BlockPos pos = touched.get(i);
                BlockState old = before.get(pos);
                try {
                    if (!writer.write(world, pos, old) && world.getBlockState(pos) != old) {
                        throw new IllegalStateException("Rejected propulsion shape rollback");
                    }
                    reattach(world, pos, owners.get(pos));
                } catch (RuntimeException rollback) {
                    // If the old state cannot be restored but the cell still holds a propulsion
                    // block, the owner is reattached and keeps its saved data and original
                    // definition id for recovery. The rollback error, carrying the first failure
                    // as suppressed, is then thrown.
                    if (world.getBlockState(pos).getBlock() instanceof NativePropulsionBlock) {
                        reattach(world, pos, owners.get(pos));
                        owners.get(pos).retainShapeRecovery(saved.get(pos),
                                source.definition().id);
                    }
                    rollback.addSuppressed(failure);
                    throw new IllegalStateException(
                            "Propulsion shape rollback failed; owner retained", rollback);
                }
            }
        } finally {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
            // Runs after a success, a completed rollback or a failed rollback alike, so every
            // owner is queued for the next flush and every cell is resent.
            for (NativePropulsionEntity owner : owners.values()) {
                NativePropulsionService.queue(owner);
                owner.setChanged();
                BlockState state = world.getBlockState(owner.getBlockPos());
                /*
                 * Send each cell to clients with its previous and current state.
                 */
                world.sendBlockUpdated(owner.getBlockPos(), before.get(owner.getBlockPos()),
                        state, 2);
            }
        }
        return success;
    }

    /**
     * Swaps the block entity registered at pos for the given owner: any other entity there is
     * removed first, then the owner is rebound to the current state and registered. A cell that no
     * longer holds a propulsion block fails, and so does a level that did not accept the
     * registration.
     */
    private static void reattach(ServerLevel world, BlockPos pos,
                                 NativePropulsionEntity owner) {
        BlockState state = world.getBlockState(pos);
        if (!(state.getBlock() instanceof NativePropulsionBlock)) {
            throw new IllegalStateException("Propulsion owner cell replaced by a foreign block");
        }
        if (world.getBlockEntity(pos) != owner) {
            world.removeBlockEntity(pos);
        }
        owner.reattach(state);
        world.setBlockEntity(owner);
        if (world.getBlockEntity(pos) != owner) {
            throw new IllegalStateException("Propulsion owner reattachment refused");
        }
    }
}
