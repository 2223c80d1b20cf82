/*
 * Places a configured port as a guarded transaction. place runs permission, replaceability and
 * redstone-channel checks, then loads the stack's stored data into a throwaway candidate entity to
 * confirm it yields an active port of the matching type. On the server it delegates to
 * NativeStationaryPlacement.commit with hooks that set the block, roll it back, find the entity,
 * install the data, or leave an inert recovery entity. Block writes use flag 16 only, and the full
 * update with neighbour and client notification runs through markAndNotifyBlock once commit
 * succeeds.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/** Block item that installs a stored port configuration on placement. */
public class NativePortItem extends BlockItem {
    public NativePortItem(NativePortBlock block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Prefers BLOCK_ENTITY_DATA, as written by NativePortBlock.pick, and otherwise falls back to a
     * BlockEntityTag compound inside CUSTOM_DATA. It yields an empty compound when neither is
     * present. The result is always a copy, so callers may mutate it.
     */
    public static CompoundTag snapshot(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        return custom != null
                ? custom.copyTag()
                : stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag().getCompound("BlockEntityTag").copy();
    }

    // Overridable world writes used by the placement transaction.
    protected boolean stage(Level level, BlockPos pos, BlockState state) {
        // Flag 16 alone sends no neighbour or client updates; those follow in place only after a
        // successful commit.
        return level.setBlock(pos, state, 16);
    }

    protected boolean restore(Level level, BlockPos pos, BlockState previous) {
        return level.setBlock(pos, previous, 16);
    }

    protected void install(NativeResourcePortEntity owner, CompoundTag stored) {
        // A copy is loaded so that stored stays unchanged for retainRecovery. An inert result
        // signals failure to the transaction by throwing.
        owner.loadWithComponents(stored.copy(), owner.getLevel().registryAccess());
        if (owner.inert()) {
            throw new IllegalStateException("Invalid configured port owner");
        }
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        NativePortBlock block = (NativePortBlock) getBlock();
        // A missing player is rejected as well, so placement without a player, such as by a
        // dispenser, never succeeds.
        if (player == null
                || stack.isEmpty()
                || !context.canPlace()
                || !level.hasChunkAt(pos)
                || level.isOutsideBuildHeight(pos)
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, context.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        // Only the server consults the redstone channel registry; the client skips this check.
        if (level instanceof ServerLevel server && !NativeRedstoneChannels.open(server)) {
            return InteractionResult.FAIL;
        }
        BlockState old = level.getBlockState(pos);
        // Refuses any position that already has a block entity or cannot be replaced, so placement
        // never overwrites another entity's data.
        if (old.hasBlockEntity()
                || level.getBlockEntity(pos) != null
                || !old.canBeReplaced(context)) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !canPlace(context, state)) {
            return InteractionResult.FAIL;
        }
        CompoundTag stored = snapshot(stack);
        NativeResourcePortEntity candidate =
                (NativeResourcePortEntity) block.newBlockEntity(pos, state);
        // An id, when present, must match the candidate's registered type; a fluid-port snapshot
        // on a power-port item, for example, fails. A snapshot with no id is accepted.
        if (stored.contains("id")
                && !stored.getString("id").equals(
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(candidate.getType()).toString())) {
            return InteractionResult.FAIL;
        }
        // The candidate is never added to the level; it only proves that the stored data loads
        // into an active port.
        candidate.loadWithComponents(stored, level.registryAccess());
        if (candidate.inert()) {
            return InteractionResult.FAIL;
        }
        // The client predicts success without writing to the world; only the server runs the
        // transaction.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Copied before commit, which receives the live stack, so setPlacedBy and the trigger see
        // the stack as it was before the transaction.
        ItemStack placed = stack.copy();
        boolean committed = NativeStationaryPlacement.commit(
                level, pos, old, state, player, stack,
                new NativeStationaryPlacement.Hooks<NativeResourcePortEntity>() {
                    public boolean stage() {
                        return NativePortItem.this.stage(level, pos, state);
                    }

                    public boolean restore() {
                        return NativePortItem.this.restore(level, pos, old);
                    }

                    public NativeResourcePortEntity owner() {
                        return level.getBlockEntity(pos) instanceof NativeResourcePortEntity owner
                                ? owner : null;
                    }

                    public void install(NativeResourcePortEntity owner) {
                        NativePortItem.this.install(owner, stored);
                    }

                    public NativeResourcePortEntity retainRecovery() {
                        // States are canonical instances, so the identity check means the staged
                        // state is still in place. The hook reuses or creates the entity, loads a
                        // copy of stored marked with NativePortPlacementRecovery, requires the
                        // result to be inert, and returns it only if it is still the entity at the
                        // position.
                        if (level.getBlockState(pos) != state) {
                            return null;
                        }
                        NativeResourcePortEntity owner = owner();
                        if (owner == null) {
                            owner = (NativeResourcePortEntity)
                                    block.newBlockEntity(pos, state);
                            level.setBlockEntity(owner);
                        }
                        CompoundTag rejected = stored.copy();
                        rejected.putBoolean("NativePortPlacementRecovery", true);
                        owner.loadWithComponents(rejected, level.registryAccess());
                        if (!owner.inert()) {
                            throw new IllegalStateException("Port recovery became active");
                        }
                        owner.setChanged();
                        return level.getBlockEntity(pos) == owner ? owner : null;
                    }

                    public String label() {
                        return "Configured resource port";
                    }
                });
        if (!committed) {
            return InteractionResult.FAIL;
        }
        // Performs the deferred update: flags 3 notify neighbours and send the change to clients,
        // using the usual recursion limit of 512.
        level.markAndNotifyBlock(pos, level.getChunkAt(pos), old, state, 3, 512);
        block.setPlacedBy(level, pos, state, player, placed);
        SoundType sound = state.getSoundType(level, pos, player);
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        if (player instanceof ServerPlayer actor) {
            CriteriaTriggers.PLACED_BLOCK.trigger(actor, pos, placed);
        }
        // The server returns CONSUME, while the client has already returned SUCCESS.
        return InteractionResult.CONSUME;
    }
}
