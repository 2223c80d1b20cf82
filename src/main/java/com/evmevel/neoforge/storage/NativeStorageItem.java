/*
 * Turns a storage item into a placed block through a guarded, server-side transaction. place()
 * first rejects contexts it cannot use. It then builds a validated snapshot of the item's
 * configuration before the world is touched. On the server it hands staging, rollback, owner
 * lookup, installation and recovery to NativeStationaryPlacement.commit through an anonymous Hooks
 * object. Block updates, setPlacedBy, the place sound, the game event and the advancement trigger
 * run only after commit reports success.
 */
package com.evmevel.neoforge.storage;

import com.evmevel.neoforge.placement.NativeStationaryPlacement;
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

public class NativeStorageItem extends BlockItem
{
	public NativeStorageItem(NativeStorageBlock block, Item.Properties properties)
	{
		super(block, properties);
	}

	public static boolean mutating(Level level, BlockPos pos)
	{
		return NativeStationaryPlacement.mutating(level, pos);
	}

	/**
	 * Flag 16 alone writes the state without notifying neighbours or clients and skips shape
	 * updates, so a staged state that is later rolled back is never announced. The real
	 * notification is sent by place() through markAndNotifyBlock once commit succeeds.
	 */
	protected boolean stage(Level level, BlockPos pos, BlockState state)
	{
		return level.setBlock(pos, state, 16);
	}

	protected boolean restore(Level level, BlockPos pos, BlockState old)
	{
		return level.setBlock(pos, old, 16);
	}

	/**
	 * Rebuilds an inert owner at pos from the prepared snapshot for the recovery hook. Returns
	 * null if the state at pos is no longer the exact staged instance, or if a newly created
	 * entity is not the one the level then holds. If the loaded owner is not inert, this throws
	 * instead of returning an active owner.
	 */
	private static NativeStorageEntity recovery(Level level, BlockPos pos, BlockState state,
		NativeStorageItemSettings.Prepared prepared)
	{
		if (level.getBlockState(pos) != state)
			return null;
		NativeStorageEntity owner = level.getBlockEntity(pos) instanceof NativeStorageEntity tile ? tile : null;
		if (owner == null)
		{
			owner = new NativeStorageEntity(prepared.type(), pos, state);
			level.setBlockEntity(owner);
			if (level.getBlockEntity(pos) != owner)
				return null;
		}
		// snapshot() hands out a fresh copy, so the recovery marker never leaks into the choices
		// that install() loads.
		CompoundTag original = prepared.snapshot();
		original.putBoolean("NativeStoragePlacementRecovery", true);
		owner.loadWithComponents(original, prepared.registries());
		if (!owner.inert())
			throw new IllegalStateException("Storage recovery owner became active");
		owner.setChanged();
		return owner;
	}

	@Override
	public InteractionResult place(BlockPlaceContext context)
	{
		Level level = context.getLevel();
		Player player = context.getPlayer();
		ItemStack stack = context.getItemInHand();
		BlockPos pos = context.getClickedPos();
		NativeStorageBlock block = (NativeStorageBlock)getBlock();
		// These checks run on both client and server before any world write, and a placement
		// without a player always fails.
		if (player == null || stack.isEmpty() || !context.canPlace() || !level.hasChunkAt(pos)
			|| level.isOutsideBuildHeight(pos) || !level.mayInteract(player, pos)
			|| !player.mayUseItemAt(pos, context.getClickedFace(), stack))
			return InteractionResult.FAIL;
		if (level instanceof ServerLevel server && !NativeRedstoneChannels.open(server))
			return InteractionResult.FAIL;
		BlockState old = level.getBlockState(pos);
		// Old is required to carry no block entity, so writing the old state back in restore() is
		// a complete rollback of the position.
		if (old.hasBlockEntity() || level.getBlockEntity(pos) != null || !old.canBeReplaced(context))
			return InteractionResult.FAIL;
		BlockState state = block.getStateForPlacement(context);
		if (state == null || !canPlace(context, state))
			return InteractionResult.FAIL;
		NativeStorageItemSettings.Prepared choices;
		// Item data is validated against a throwaway entity first; malformed or recovery-marked
		// data raises IllegalArgumentException from configuration or prepare and becomes FAIL on
		// both sides.
		try
		{
			BlockEntity blank = block.newBlockEntity(pos, state);
			if (!(blank instanceof NativeStorageEntity draft))
				return InteractionResult.FAIL;
			choices = NativeStorageItemSettings.prepare(draft.getType(), pos, state,
				NativeStorageItemSettings.configuration(stack), level.registryAccess());
		}
		catch (IllegalArgumentException invalid)
		{
			return InteractionResult.FAIL;
		}
		// The client reports success only after the same validation and never writes the block
		// itself.
		if (level.isClientSide)
			return InteractionResult.SUCCESS;
		// commit receives the live stack, and this copy keeps what was held beforehand for
		// setPlacedBy and the placement trigger.
		ItemStack placed = stack.copy();
		boolean committed = NativeStationaryPlacement.commit(level, pos, old, state, player, stack,
			new NativeStationaryPlacement.Hooks<NativeStorageEntity>()
			{
				@Override
				public boolean stage()
				{
					return NativeStorageItem.this.stage(level, pos, state);
				}

				@Override
				public boolean restore()
				{
					return NativeStorageItem.this.restore(level, pos, old);
				}

				@Override
				public NativeStorageEntity owner()
				{
					return level.getBlockEntity(pos) instanceof NativeStorageEntity tile ? tile : null;
				}

				@Override
				public void install(NativeStorageEntity owner)
				{
					NativeStorageItemSettings.install(owner, choices);
				}

				@Override
				public NativeStorageEntity retainRecovery()
				{
					return recovery(level, pos, state, choices);
				}

				@Override
				public String label()
				{
					return "Storage";
				}
			});
		if (!committed)
			return InteractionResult.FAIL;
		// Sends the neighbour and client updates that staging held back (flags 3, recursion limit
		// 512), comparing the old state to the new one.
		level.markAndNotifyBlock(pos, level.getChunkAt(pos), old, state, 3, 512);
		block.setPlacedBy(level, pos, state, player, placed);
		SoundType sound = state.getSoundType(level, pos, player);
		// A sound of volume 1.0 and pitch 1.0 plays at volume (1.0 + 1.0) / 2 = 1.0 and pitch 0.8.
		level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
			(sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
		level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
		if (player instanceof ServerPlayer serverPlayer)
			CriteriaTriggers.PLACED_BLOCK.trigger(serverPlayer, pos, placed);
		return InteractionResult.CONSUME;
	}
}
