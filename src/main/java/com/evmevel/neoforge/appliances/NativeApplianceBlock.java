/*
 * A horizontally facing appliance block whose right-click is routed by where the hit lands,
 * measured in coordinates relative to the facing. The front face holds a chip slot and an activate
 * button, the scanner has a frame on its top, and an empty hand elsewhere opens the configuration
 * menu. useItemOn and useWithoutItem both funnel into interact. Server ticks and neighbour updates
 * are forwarded to NativeApplianceEntity. On removal the entity's owned items drop unless a
 * placement or hold is in progress, and an inert entity drops as one item carrying its full saved
 * data.
 */
package com.evmevel.neoforge.appliances;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.transfer.NativeTransferHolds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/** Horizontally facing appliance block with hit-zone based right-click interaction. */
public final class NativeApplianceBlock extends BaseEntityBlock {
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * When set, a click on the inset top face goes to interactFrame.
	 */
	private final boolean scanner;

	public NativeApplianceBlock(BlockBehaviour.Properties properties, boolean scanner) {
		super(properties);
		this.scanner = scanner;
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	/** Whether the top face has an interactable frame area. */
	public boolean scanner() {
		return scanner;
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return MapCodec.unit(this);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Takes the opposite of the placer's horizontal direction, so the front faces the player
		// who placed it.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new NativeApplianceEntity(pos, state);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring reuses rotate with the rotation the mirror implies for the current facing.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
			BlockEntityType<T> type) {
		// Ticks only on the server; createTickerHelper returns null when the requested type is not
		// ENTITY.
		return level.isClientSide ? null : createTickerHelper(type, NativeApplianceBindings.ENTITY,
				(tickLevel, tickPos, tickState, tickEntity) -> tickEntity.tick());
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from,
			boolean moving) {
		// Every neighbour change in a loaded chunk is reported as a possible redstone change, and
		// the entity decides what changed.
		if (!level.isClientSide && level.hasChunkAt(pos)
				&& level.getBlockEntity(pos) instanceof NativeApplianceEntity entity) {
			entity.redstoneChanged();
		}
	}

	/**
	 * Rotates the hit's horizontal offset so that one set of zone bounds fits every facing, with
	 * NORTH as identity. Facing SOUTH, a hit at offset x 0.2 becomes 0.8.
	 */
	private static double localX(BlockHitResult hit, BlockPos pos, Direction facing) {
		double x = hit.getLocation().x - pos.getX();
		double z = hit.getLocation().z - pos.getZ();
		return switch (facing) {
			case SOUTH -> 1 - x;
			case EAST -> z;
			case WEST -> 1 - z;
			default -> x;
		};
	}

	/**
	 * Partner of localX under the same rotation; facing EAST, a hit at x offset 0.3 gives local z
	 * 0.7.
	 */
	private static double localZ(BlockHitResult hit, BlockPos pos, Direction facing) {
		double x = hit.getLocation().x - pos.getX();
		double z = hit.getLocation().z - pos.getZ();
		return switch (facing) {
			case SOUTH -> 1 - z;
			case EAST -> 1 - x;
			case WEST -> x;
			default -> z;
		};
	}

	private InteractionResult interact(Player player, Level level, BlockPos pos, InteractionHand hand,
			BlockHitResult hit, ItemStack held) {
		// Only main-hand clicks count; useWithoutItem always passes MAIN_HAND, so an empty
		// off-hand click still reaches the zones.
		if (hand != InteractionHand.MAIN_HAND
				|| !(level.getBlockEntity(pos) instanceof NativeApplianceEntity entity)
				|| entity.inert()
				|| !NativeConfigurationAccess.canEditDialog(player, level, pos, hit.getDirection())) {
			return InteractionResult.FAIL;
		}
		// The configurizer opens the menu wherever the block is hit, before any zone is checked.
		if (held.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
			return NativeApplianceBindings.open(player, level, pos)
					? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.FAIL;
		}
		Direction facing = entity.getBlockState().getValue(FACING);
		double x = localX(hit, pos, facing);
		double z = localZ(hit, pos, facing);
		// y is the height within the block, from 0 at its bottom to 1 at its top.
		double y = hit.getLocation().y - pos.getY();
		if (hit.getDirection() == facing) {
			// Chip zone, a 6/16 square in the upper corner of the front. The server fails if the
			// player is not a ServerPlayer or interactChip refuses, and the client always reports
			// success.
			if (x >= 0.5625 && x <= 0.9375 && y >= 0.5625 && y <= 0.9375) {
				return !level.isClientSide
						&& (!(player instanceof ServerPlayer actor) || !entity.interactChip(actor, hand))
						? InteractionResult.FAIL : InteractionResult.sidedSuccess(level.isClientSide);
			}
			// Button zone. The server activates, and both sides report success whether or not the
			// player is a ServerPlayer.
			if (x >= 0.15 && x <= 0.35 && y >= 0.65 && y <= 0.85) {
				if (player instanceof ServerPlayer actor) {
					entity.activate(actor);
				}
				return InteractionResult.sidedSuccess(level.isClientSide);
			}
		}
		// Frame zone on the top face, inset by 1/8 on every side; only scanner blocks have it.
		if (scanner && hit.getDirection() == Direction.UP
				&& x >= 0.125 && x <= 0.875 && z >= 0.125 && z <= 0.875) {
			return !level.isClientSide
					&& (!(player instanceof ServerPlayer actor) || !entity.interactFrame(actor, hand))
					? InteractionResult.FAIL : InteractionResult.sidedSuccess(level.isClientSide);
		}
		// An empty hand outside every zone opens the menu, while a held item outside the zones
		// passes.
		if (held.isEmpty()) {
			return NativeApplianceBindings.open(player, level, pos)
					? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.FAIL;
		}
		return InteractionResult.PASS;
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player actor, InteractionHand hand, BlockHitResult hit) {
		InteractionResult result = interact(actor, level, pos, hand, hit, stack);
		// FAIL stays FAIL and a consuming result becomes success. PASS hands over to the default
		// block interaction, so the held item's own use can follow.
		return result == InteractionResult.FAIL ? ItemInteractionResult.FAIL
				: result.consumesAction() ? ItemInteractionResult.sidedSuccess(level.isClientSide)
						: ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player actor,
			BlockHitResult hit) {
		return interact(actor, level, pos, InteractionHand.MAIN_HAND, hit, actor.getMainHandItem());
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
		// Owned items drop only when the block really changes, on the server, and while no
		// stationary placement mutation or gear or transfer hold covers this position. This avoids
		// drops while the block is being moved or held.
		if (state.getBlock() != next.getBlock() && !level.isClientSide
				&& !NativeStationaryPlacement.mutating(level, pos)
				&& !NativeGearHolds.reserved(level, pos)
				&& !NativeTransferHolds.reserved(level, pos)
				&& level.getBlockEntity(pos) instanceof NativeApplianceEntity entity) {
			for (ItemStack stack : entity.ownedDrops()) {
				// Each stack drops at the horizontal centre, 0.8 blocks up.
				Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, stack);
			}
		}
		super.onRemove(state, level, pos, next, moving);
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
		// An inert entity drops as this block's item with its full saved data, so placing it again
		// restores the entity. Any other case uses the normal loot table.
		if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY)
				instanceof NativeApplianceEntity entity && entity.inert()) {
			ItemStack recovery = new ItemStack(this);
			recovery.set(DataComponents.BLOCK_ENTITY_DATA,
					CustomData.of(entity.saveWithFullMetadata(builder.getLevel().registryAccess())));
			return List.of(recovery);
		}
		return super.getDrops(state, builder);
	}
}
