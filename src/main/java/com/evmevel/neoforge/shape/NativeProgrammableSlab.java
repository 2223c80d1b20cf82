/*
 * A directional half-height block whose state carries a facing and a HALF of TOP or BOTTOM, backed
 * by a ProgrammableShapeEntity created with the flag false. On placement it takes its facing from
 * a block of the same type it was set against, or else faces the player; SlabMergePolicy picks the
 * half from the clicked face and the click height. Outline and collision both use one fixed half
 * box, which solidBoxes also exposes as a list. Light emission, liquid placing and pickup go to
 * NativeFluidWorld, and every neighbor change queues the position there. Sneak-use without an item
 * opens CubeConfiguration.
 */
package com.evmevel.neoforge.shape;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.CubeConfiguration;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.render.SlabMergePolicy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * SimpleWaterloggedBlock's liquid hooks are overridden below and routed to NativeFluidWorld. The
 * state definition holds only FACING and HALF.
 */
public final class NativeProgrammableSlab extends DirectionalBlock implements EntityBlock, SimpleWaterloggedBlock {
	public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
	public static final MapCodec<NativeProgrammableSlab> CODEC = simpleCodec(NativeProgrammableSlab::new);

	/**
	 * The lower half of the cell. TOP_BOX is the same box shifted up by 0.5.
	 */
	private static final AABB BOTTOM_BOX = new AABB(0.0D, 0.0D, 0.0D, 1.0D, 0.5D, 1.0D);
	private static final AABB TOP_BOX = new AABB(0.0D, 0.5D, 0.0D, 1.0D, 1.0D, 1.0D);
	/**
	 * Single-box lists returned by solidBoxes, built once so callers share them.
	 */
	private static final List<AABB> BOTTOM = List.of(BOTTOM_BOX);
	private static final List<AABB> TOP = List.of(TOP_BOX);
	private static final VoxelShape BOTTOM_SHAPE = Shapes.create(BOTTOM_BOX);
	private static final VoxelShape TOP_SHAPE = Shapes.create(TOP_BOX);

	public NativeProgrammableSlab(BlockBehaviour.Properties properties) {
		super(properties);
		// New states start facing north in the bottom half. Placement overrides both values.
		this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HALF, Half.BOTTOM));
	}

	@Override
	protected MapCodec<? extends DirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, HALF);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
		return new ProgrammableShapeEntity(EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get(), position, state, false);
	}

	/**
	 * The half-box list matching the state's HALF, the same box getShape uses.
	 */
	public static List<AABB> solidBoxes(BlockState state) {
		return state.getValue(HALF) == Half.TOP ? TOP : BOTTOM;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Steps back from the new position through the clicked face to the block that was clicked.
		// For example, clicking the top of a block at y 5 places at y 6, and the step goes down to
		// y 5.
		BlockState existing = context.getLevel().getBlockState(
				context.getClickedPos().relative(context.getClickedFace().getOpposite()));
		// Placing against another of these blocks copies its facing. Otherwise the block faces the
		// player.
		Direction facing = existing.is(this)
			? existing.getValue(FACING)
			: context.getHorizontalDirection().getOpposite();
		// Passes the clicked face index and the hit height inside the cell. A click at y 64.7 on a
		// block at y 64 gives 0.7.
		boolean top = SlabMergePolicy.upperHalf(context.getClickedFace().get3DDataValue(),
			(float) (context.getClickLocation().y - context.getClickedPos().getY()));
		return this.defaultBlockState().setValue(FACING, facing).setValue(HALF, top ? Half.TOP : Half.BOTTOM);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
		return state.getValue(HALF) == Half.TOP ? TOP_SHAPE : BOTTOM_SHAPE;
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
		return getShape(state, level, position, context);
	}

	/**
	 * Tells the engine to ask getLightEmission per position instead of caching one value per
	 * state.
	 */
	@Override
	public boolean hasDynamicLightEmission(BlockState state) {
		return true;
	}

	@Override
	public int getLightEmission(BlockState state, BlockGetter level, BlockPos position) {
		// Light comes from NativeFluidWorld at this position, not from the block state.
		return NativeFluidWorld.light(level, position);
	}

	@Override
	protected boolean useShapeForLightOcclusion(BlockState state) {
		// Light occlusion follows the half shape rather than a full cube.
		return true;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player,
			BlockHitResult hit) {
		// Acts only when the player is sneaking and CubeConfiguration.open returns true. Otherwise
		// PASS leaves the click to other handlers.
		return player.isShiftKeyDown() && CubeConfiguration.open(player, level, position)
			? InteractionResult.sidedSuccess(level.isClientSide)
			: InteractionResult.PASS;
	}

	@Override
	public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos position,
			Player player) {
		ItemStack stack = new ItemStack(this);
		// Pick-block copies the block entity's data into the stack, so the picked item carries its
		// settings.
		if (level.getBlockEntity(position) instanceof ProgrammableShapeEntity shape)
			shape.saveToItem(stack, level.registryAccess());
		return stack;
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos position, Block block,
			BlockPos fromPosition, boolean movedByPiston) {
		// Any neighbor change queues this cell for the fluid world to recompute.
		NativeFluidWorld.queueAt(level, position);
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
			LevelAccessor level, BlockPos position, BlockPos neighborPosition) {
		// Queues the same recompute and keeps the state unchanged, since nothing in it depends on
		// neighbors.
		NativeFluidWorld.queueAt(level, position);
		return state;
	}

	@Override
	public boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos position, BlockState state, Fluid fluid) {
		return NativeFluidWorld.canPlaceLiquid(level, position, fluid);
	}

	@Override
	public boolean placeLiquid(LevelAccessor level, BlockPos position, BlockState state, FluidState fluidState) {
		return NativeFluidWorld.placeLiquid(level, position, fluidState);
	}

	@Override
	public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos position, BlockState state) {
		return NativeFluidWorld.pickupBlock(level, position);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Only FACING turns. HALF is unaffected by rotation or mirroring.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// The mirror is turned into the rotation it implies for the current facing, then applied
		// through rotate.
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}
}
