/*
 * Places a storage block from an item stack that carries saved block-entity data, and builds such
 * stacks from an existing block entity. place runs a chain of permission and state checks, then
 * loads the stack's data into a throwaway entity so data that cannot become an active entity is
 * refused on both sides. On the server it hands the block swap to NativeStationaryPlacement.commit
 * through hooks for staging, rollback, installing the data and a recovery path. Only after a
 * committed placement does it send block updates, call setPlacedBy, play the sound and fire the
 * game event and advancement trigger.
 */
package com.evmevel.neoforge.reservoir;

import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.List;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

public class NativeBufferItem extends BlockItem {
    public NativeBufferItem(NativeBufferBlock block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Builds a stack of the given item carrying the entity's full save, id included, minus the x,
     * y and z keys so the data is not tied to the old position; any other block entity, or null,
     * yields a plain stack.
     */
    public static ItemStack pick(Item item, BlockEntity raw, HolderLookup.Provider registries) {
        ItemStack stack = new ItemStack(item);
        if (raw instanceof NativeBufferEntity owner) {
            CompoundTag data = owner.saveWithId(registries);
            for (String key : List.of("x", "y", "z")) {
                data.remove(key);
            }
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
        }
        return stack;
    }

    /**
     * Returns a copy of the data to load: the BLOCK_ENTITY_DATA component when present, otherwise
     * the "BlockEntityTag" compound under custom data; a stack with neither yields an empty
     * compound, so callers may change the result freely.
     */
    public static CompoundTag snapshot(ItemStack stack) {
        CustomData component = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (component != null) {
            return component.copyTag();
        }
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getCompound("BlockEntityTag").copy();
    }

    /**
     * Flag 16 alone sets the state without the neighbour-notify (1) or client-send (2) bits, so
     * nothing outside sees the block until place sends the update after commit; protected so
     * subclasses can change how the swap is done.
     */
    protected boolean stage(Level level, BlockPos pos, BlockState state) {
        return level.setBlock(pos, state, 16);
    }

    /**
     * Puts the previous state back with the same quiet flag when commit asks for a rollback.
     */
    protected boolean restore(Level level, BlockPos pos, BlockState state) {
        return level.setBlock(pos, state, 16);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        NativeBufferBlock block = (NativeBufferBlock) getBlock();
        // Each failed precondition returns FAIL before anything in the world changes.
        if (player == null || stack.isEmpty() || !context.canPlace() || !level.hasChunkAt(pos)
                || level.isOutsideBuildHeight(pos) || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, context.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        // On the server, placement also needs NativeRedstoneChannels.open to be true; the client
        // does not check this.
        if (level instanceof ServerLevel server && !NativeRedstoneChannels.open(server)) {
            return InteractionResult.FAIL;
        }
        BlockState old = level.getBlockState(pos);
        // Refuses any spot that already holds a block entity or cannot be replaced, so placing
        // never overwrites stored data.
        if (old.hasBlockEntity() || level.getBlockEntity(pos) != null || !old.canBeReplaced(context)) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !canPlace(context, state)) {
            return InteractionResult.FAIL;
        }
        CompoundTag saved = snapshot(stack);
        // The draft is never added to the level; it only proves that the saved data loads into an
        // entity that is not inert.
        NativeBufferEntity draft = (NativeBufferEntity) block.newBlockEntity(pos, state);
        // An id in the data must equal this block's entity type key; data without an id is
        // accepted.
        if (saved.contains("id") && !saved.getString("id")
                .equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(draft.getType()).toString())) {
            return InteractionResult.FAIL;
        }
        draft.loadWithComponents(saved, level.registryAccess());
        if (draft.inert()) {
            return InteractionResult.FAIL;
        }
        // The client reports SUCCESS once every check passes but changes nothing; only the server
        // places the block.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // placed keeps the stack as it was before commit receives the live stack, and it is what
        // setPlacedBy and the advancement trigger see.
        ItemStack placed = stack.copy();
        boolean committed = NativeStationaryPlacement.commit(level, pos, old, state, player, stack, new NativeStationaryPlacement.Hooks<NativeBufferEntity>() {
            @Override public boolean stage() { return NativeBufferItem.this.stage(level, pos, state); }
            @Override public boolean restore() { return NativeBufferItem.this.restore(level, pos, old); }
            @Override public NativeBufferEntity owner() { return level.getBlockEntity(pos) instanceof NativeBufferEntity owner ? owner : null; }
            // Loads a fresh copy of the saved data into the entity the level created; an inert
            // result throws so commit sees the failure.
            @Override public void install(NativeBufferEntity owner) {
                owner.loadWithComponents(saved.copy(), level.registryAccess());
                if (owner.inert()) throw new IllegalStateException("Invalid configured storage owner");
            }
            // Only while the placed state is still at pos: makes sure an entity exists, creating
            // and setting one if needed, then loads the saved data with the recovery flag, which
            // must leave it inert; it returns the entity only if the level still holds that same
            // instance.
            @Override public NativeBufferEntity retainRecovery() {
                if (level.getBlockState(pos) != state) return null;
                NativeBufferEntity owner = owner();
                if (owner == null) {
                    owner = (NativeBufferEntity) block.newBlockEntity(pos, state);
                    level.setBlockEntity(owner);
                }
                CompoundTag retained = saved.copy();
                retained.putBoolean("NativeBufferPlacementRecovery", true);
                owner.loadWithComponents(retained, level.registryAccess());
                if (!owner.inert()) throw new IllegalStateException("Storage recovery became active");
                owner.setChanged();
                return level.getBlockEntity(pos) == owner ? owner : null;
            }
            @Override public String label() { return "Configured storage"; }
        });
        if (!committed) return InteractionResult.FAIL;
        // Flags 3 notify neighbours and send to clients, with 512 as the update depth; passing old
        // lets listeners see the change from the replaced state.
        level.markAndNotifyBlock(pos, level.getChunkAt(pos), old, state, 3, 512);
        block.setPlacedBy(level, pos, state, player, placed);
        SoundType sound = state.getSoundType(level, pos, player);
        // Volume is averaged with 1 and pitch scaled by 0.8, so a sound with volume 1.0 and pitch
        // 1.0 plays at 1.0 and 0.8.
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.PLACED_BLOCK.trigger(serverPlayer, pos, placed);
        }
        return InteractionResult.CONSUME;
    }

}
