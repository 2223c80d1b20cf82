/*
 * A directional redstone endpoint block that works as either a transmitter or a receiver, set by a
 * flag fixed at construction and carried in its codec. Placement picks a facing. Signal queries
 * read the attached block entity and answer on one side only. Neighbour changes make a transmitter
 * re-sample its input. Removal unregisters the entity from the channel registry inside a signal
 * batch. Server-side paths first check NativeRedstoneChannels.open; when channels are closed,
 * signal queries yield 0 and removal skips the registry work.
 */
package com.evmevel.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public final class NativeWirelessRedstoneBlock extends DirectionalBlock implements EntityBlock {
	/**
	 * The codec round-trips the transmitter flag with the common block properties, so both
	 * variants share this one class.
	 */
	public static final MapCodec<NativeWirelessRedstoneBlock> CODEC =
			RecordCodecBuilder.mapCodec(instance -> instance.group(
					propertiesCodec(),
					Codec.BOOL.fieldOf("transmitter").forGetter(NativeWirelessRedstoneBlock::transmitter)
			).apply(instance, NativeWirelessRedstoneBlock::new));

	private final boolean transmitter;

	public NativeWirelessRedstoneBlock(BlockBehaviour.Properties properties, boolean transmitter) {
		super(properties);
		this.transmitter = transmitter;
		// FACING is the only state property; new states start facing north until placement chooses
		// a direction.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	public boolean transmitter() {
		return transmitter;
	}

	@Override protected MapCodec<? extends DirectionalBlock> codec() {
		return CODEC;
	}

	@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
		return new NativeWirelessRedstoneBlockEntity(position, state);
	}

	/**
	 * The block faces away from the player horizontally. A player within two blocks of the block
	 * centre on both X and Z gets a vertical facing instead when their eyes are above or below the
	 * block.
	 */
	@Override public BlockState getStateForPlacement(BlockPlaceContext context) {
		Player player = context.getPlayer();
		Direction face = context.getHorizontalDirection().getOpposite();
		if (player != null) {
			BlockPos position = context.getClickedPos();
			if (Math.abs(player.getX() - position.getX() - 0.5D) < 2.0D
					&& Math.abs(player.getZ() - position.getZ() - 0.5D) < 2.0D) {
				// Eye height is measured from the block's bottom: with the block at y=64, eyes at
				// 66.6 give 2.6, so UP; eyes at 63.5 give -0.5, so DOWN; anything from 0 to 2
				// keeps the horizontal facing.
				double eye = player.getEyeY() - position.getY();
				if (eye > 2.0D) face = Direction.UP;
				else if (eye < 0.0D) face = Direction.DOWN;
			}
		}
		return defaultBlockState().setValue(FACING, face);
	}

	/**
	 * Wire connects only on the side opposite the facing.
	 */
	@Override public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos position,
			Direction side) {
		return side == state.getValue(FACING).getOpposite();
	}

	/**
	 * Returning false means the block is never treated as a conductor that passes on weak power
	 * from its neighbours.
	 */
	@Override public boolean shouldCheckWeakPower(BlockState state, SignalGetter level, BlockPos position,
			Direction side) {
		return false;
	}

	@Override protected boolean isSignalSource(BlockState state) {
		return true;
	}

	/**
	 * On a server the signal is 0 whenever channels are closed or the chunk is not loaded. A
	 * client skips those checks and reads the synced block entity directly.
	 */
	@Override protected int getSignal(BlockState state, BlockGetter level, BlockPos position, Direction side) {
		if (level instanceof ServerLevel serverLevel
				&& (!NativeRedstoneChannels.open(serverLevel) || !serverLevel.hasChunkAt(position))) {
			return 0;
		}
		if (level.getBlockEntity(position)
				instanceof NativeWirelessRedstoneBlockEntity tile) {
			// A transmitter emits its sampled level only when localRedstone is set and the query
			// side equals the facing. A receiver emits its output level only on the side opposite
			// the facing. Every other side reads 0.
			return transmitter
					? (tile.localRedstone() && side == state.getValue(FACING)
							? tile.localSignalLevel(0) : 0)
					: side == state.getValue(FACING).getOpposite() ? tile.getOutputLevel() : 0;
		}
		return 0;
	}

	/**
	 * Direct and plain signals are equal, so a block fed by this endpoint is strongly powered.
	 */
	@Override protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos position,
			Direction side) {
		return getSignal(state, level, position, side);
	}

	@Override protected void neighborChanged(BlockState state, Level level, BlockPos position, Block block,
			BlockPos source, boolean movedByPiston) {
		if (level instanceof ServerLevel serverLevel
				&& (NativeRedstoneChannels.open(serverLevel) && serverLevel.hasChunkAt(position))
				&& serverLevel.getBlockEntity(position) instanceof NativeWirelessRedstoneBlockEntity tile) {
			// Only transmitters react here, because sampleInput returns at once for receivers.
			tile.sampleInput();
		}
	}

	/**
	 * Opens the configuration screen through WirelessConfiguration. When it does not open, PASS
	 * lets other interaction handling run.
	 */
	public InteractionResult activate(Level level, BlockPos position, Player player) {
		return WirelessConfiguration.open(player, level, position)
				? InteractionResult.sidedSuccess(level.isClientSide)
				: InteractionResult.PASS;
	}

	@Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
			Player player, BlockHitResult hit) {
		return activate(level, position, player);
	}

	@Override protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement,
			boolean movedByPiston) {
		if (level instanceof ServerLevel serverLevel
				&& !NativeRedstoneChannels.open(serverLevel)) {
			super.onRemove(state, level, position, replacement, movedByPiston);
			return;
		}
		// A state-only change, such as a rotation or the facing change made by configure, keeps
		// the block and its registration. The teardown runs only when the block itself is
		// replaced.
		if (state.getBlock() != replacement.getBlock()
				&& level instanceof ServerLevel serverLevel) {
			NativeSignalUpdateBatch.apply(() -> {
			// The entity must be looked up before super.onRemove, which takes it out of the level.
			BlockEntity blockEntity = serverLevel.getBlockEntity(position);
			if (blockEntity instanceof NativeWirelessRedstoneBlockEntity tile) {
				NativeRedstoneChannels.unregister(tile);
			}
			super.onRemove(state, level, position, replacement, movedByPiston);
			// After the registry settles, neighbours of this position and of the faced block are
			// updated, so blocks this endpoint powered directly or through that block lose the
			// signal.
			NativeRedstoneChannels.settlePublishedWorldChange(serverLevel);
			NativeWirelessRedstoneBlockEntity.notifyAround(serverLevel, position, this);
			NativeWirelessRedstoneBlockEntity.notifyAround(serverLevel,
					position.relative(state.getValue(FACING)), this);
			});
		} else {
			super.onRemove(state, level, position, replacement, movedByPiston);
		}
	}

	@Override protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override protected BlockState mirror(BlockState state, Mirror mirror) {
		return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
	}
}
