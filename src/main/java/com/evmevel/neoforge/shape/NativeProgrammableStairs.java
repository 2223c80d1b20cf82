/*
 * A stair block built on StairBlock with iron block as its base state, backed by a
 * ProgrammableShapeEntity created with the flag true. Outline and collision are computed by
 * NativeStairGeometry from facing, half, stair shape and the packed stair settings stored in the
 * block entity. Waterlogging is kept off in three places: placement, updateShape and the reported
 * fluid state. Liquid placement, pickup and light go through NativeFluidWorld instead, and
 * neighbor changes queue the position there.
 */
package com.evmevel.neoforge.shape;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.CubeConfiguration;
import com.evmevel.neoforge.NativeStairGeometry;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.render.StairGeometry;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeProgrammableStairs extends StairBlock implements EntityBlock {
	public static final MapCodec<NativeProgrammableStairs> CODEC = simpleCodec(NativeProgrammableStairs::new);

	public NativeProgrammableStairs(BlockBehaviour.Properties properties) {
		// StairBlock needs a base state. Iron block is passed for that role.
		super(Blocks.IRON_BLOCK.defaultBlockState(), properties);
	}

	@Override
	public MapCodec<? extends StairBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
		return new ProgrammableShapeEntity(EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get(), position, state, true);
	}

	public static List<AABB> solidBoxes(BlockState state, int stairSettings) {
		// The caller supplies the settings here, unlike getShape, which reads them from the block
		// entity. The vanilla stair shape is mapped to StairGeometry.Shape by enum name, so the
		// two enums must share names or valueOf throws IllegalArgumentException.
		return NativeStairGeometry.boxes(state.getValue(FACING), state.getValue(HALF) == Half.TOP,
			StairGeometry.Shape.valueOf(state.getValue(SHAPE).name()), stairSettings);
	}

	private static int settings(BlockGetter level, BlockPos position) {
		// Falls back to packed settings 8 when no ProgrammableShapeEntity sits at the position,
		// for example before its entity exists.
		return level.getBlockEntity(position) instanceof ProgrammableShapeEntity shape
			? shape.appearance().stairs().packed() : 8;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The vanilla placement may set WATERLOGGED from the fluid at the spot. It is forced back
		// to false so fluid stays with NativeFluidWorld.
		return super.getStateForPlacement(context).setValue(WATERLOGGED, false);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
		// Rebuilt on every call from live block entity settings, so a settings change alters the
		// outline without any block state change.
		return NativeStairGeometry.shape(state.getValue(FACING), state.getValue(HALF) == Half.TOP,
			StairGeometry.Shape.valueOf(state.getValue(SHAPE).name()), settings(level, position));
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position,
			CollisionContext context) {
		return getShape(state, level, position, context);
	}

	@Override
	public boolean hasDynamicLightEmission(BlockState state) {
		return true;
	}

	@Override
	public int getLightEmission(BlockState state, BlockGetter level, BlockPos position) {
		return NativeFluidWorld.light(level, position);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player,
			BlockHitResult hit) {
		return player.isShiftKeyDown() && CubeConfiguration.open(player, level, position)
			? InteractionResult.sidedSuccess(level.isClientSide)
			: InteractionResult.PASS;
	}

	@Override
	public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos position,
			Player player) {
		ItemStack stack = new ItemStack(this);
		if (level.getBlockEntity(position) instanceof ProgrammableShapeEntity shape)
			shape.saveToItem(stack, level.registryAccess());
		return stack;
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos position, Block changedBlock,
			BlockPos fromPosition, boolean movedByPiston) {
		NativeFluidWorld.queueAt(level, position);
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
			LevelAccessor level, BlockPos position, BlockPos neighborPosition) {
		// The fluid recompute is queued first. The stair shape and corner connections are then
		// recomputed by the superclass.
		NativeFluidWorld.queueAt(level, position);
		BlockState updated = super.updateShape(state, direction, neighbor, level, position, neighborPosition);
		// Any waterlogged value that comes back is cleared.
		return updated.setValue(WATERLOGGED, false);
	}

	@Override
	protected FluidState getFluidState(BlockState state) {
		// Reports no fluid in any state, so the vanilla waterlogged fluid never shows here.
		return Fluids.EMPTY.defaultFluidState();
	}

	@Override
	public boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos position, BlockState state, Fluid fluid) {
		// Whether a bucket may fill this cell is decided by NativeFluidWorld.
		return NativeFluidWorld.canPlaceLiquid(level, position, fluid);
	}

	@Override
	public boolean placeLiquid(LevelAccessor level, BlockPos position, BlockState state, FluidState fluidState) {
		return NativeFluidWorld.placeLiquid(level, position, fluidState);
	}

	@Override
	public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos position, BlockState state) {
		// Emptying the cell by bucket returns whatever stack NativeFluidWorld produces.
		return NativeFluidWorld.pickupBlock(level, position);
	}
}
