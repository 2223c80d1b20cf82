/*
 * Keeps water flowing out of open programmable doors whose contained fluid slots hold water, and
 * takes it back when they stop. update picks the path: horizontal large doors go to horizontal,
 * and other doors run from their lower half over both halves. Each path reads the outlet bitmask
 * stored on the entity, calls supply for the side that is wet now, and calls retainOrDrain for
 * each older outlet not kept. It then stores the new mask and asks for another pass while anything
 * still flows. beginWaterGush and endWaterGush bracket each pass, and the pass is skipped when
 * beginWaterGush returns false.
 */
package com.evmevel.neoforge.door;

import com.evmevel.fluid.DoorWaterOutlets;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

public final class NativeDoorWaterGush {

	private NativeDoorWaterGush() {
	}

	/**
	 * A flooded pass skips the placement checks and the supply step, only drains old outlets, and
	 * never reschedules itself.
	 */
	public static void update(NativeProgrammableDoorEntity owner, boolean flooded) {
		Level level = owner.getLevel();

		if (level == null || level.isClientSide)
			return;
		if (owner instanceof NativeLargeDoorEntity large && large.isHorizontal()) {

			horizontal(large, level, flooded);
			return;
		}

		BlockPos pos = owner.getBlockPos();
		BlockState state = owner.getBlockState();
		Block block = state.getBlock();
		boolean large = block instanceof NativeLargeDoorBlock;
		if (!large && !(block instanceof NativeProgrammableDoorBlock))
			return;
		// Only the lower half runs the pass; it reaches the upper half through pos.above(1).
		if (state.getValue(NativeProgrammableDoorBlock.HALF) != DoubleBlockHalf.LOWER)
			return;

		NativeProgrammableDoorEntity ownerRoot = large ? NativeLargeDoorLifecycle.root(level, pos) : owner;
		// Unless flooded, a pass needs the fluid world installed, a root entity, a complete door
		// and no placement recovery; large doors check completeness through their root.
		if (!flooded && (!NativeFluidWorld.installed(owner) || ownerRoot == null
				|| (large ? !NativeLargeDoorLifecycle.complete(level, (NativeLargeDoorEntity) ownerRoot)
						: !NativeDoorLifecycle.complete(level, pos, (NativeProgrammableDoorBlock) block))
				|| ownerRoot.placementRecovery()))
			return;
		if (!owner.beginWaterGush())
			return;

		try {
			// Outlet bits: four per door half, indexed by horizontal direction.
			int previous = owner.waterOutlets();
			int retained = 0;
			boolean suppliedByTank = false;

			if (!flooded && state.getValue(NativeProgrammableDoorBlock.OPEN)) {
				for (int half = 0; half < 2; half++) {
					BlockPos blockPos = pos.above(half);
					// Halves that are unloaded, hold another block or lack their entity are
					// skipped, so any outlet they had set is left to the drain loop below.
					if (!NativeFluidWorld.loaded(level, blockPos)
							|| !level.getBlockState(blockPos).is(block)
							|| !(level.getBlockEntity(blockPos) instanceof NativeProgrammableDoorEntity part))
						continue;
					NativeFluidSlots.Snapshot contents = part.containedFluids().snapshot();
					FluidStack right = contents.side(0).fluid();
					FluidStack left = contents.side(1).fluid();
					int submerged = DoorWaterOutlets.wetSide(right.is(Fluids.WATER), left.is(Fluids.WATER),
							!right.isEmpty(), !left.isEmpty());
					// A negative result means this half has no wet side to feed.
					if (submerged < 0)
						continue;
					suppliedByTank = true;
					// Large doors use the root's facing rather than this block's state.
					Direction facing = (large && ownerRoot != null ? ownerRoot.getBlockState() : state)
							.getValue(NativeProgrammableDoorBlock.FACING);
					Direction outlet = submerged == 0 ? facing : facing.getOpposite();
					// The shift is half * 4 + the 2D direction value, since + binds tighter than
					// <<: the upper half facing east gives 1 << (4 + 3) = 128.
					int outletBit = 1 << (half * 4) + outlet.get2DDataValue();
					BlockPos target = blockPos.relative(outlet);
					if (supply(level, target, (previous & outletBit) != 0))
						retained |= outletBit;
				}
			}

			for (int half = 0; half < 2; half++) {
				for (Direction direction : Direction.Plane.HORIZONTAL) {
					int bit = 1 << (half * 4) + direction.get2DDataValue();
					// Only outlets set on the last pass and not kept on this one are revisited.
					if ((previous & bit) == 0 || (retained & bit) != 0)
						continue;
					if (retainOrDrain(level, pos.above(half).relative(direction), flooded))
						retained |= bit;
				}
			}
			owner.setWaterOutlets(retained);
			// Reschedule while a tank supplied water or an outlet is still held.
			owner.scheduleWaterGush(!flooded && (suppliedByTank || retained != 0));
		} finally {
			// Runs even if a step throws, so endWaterGush follows every successful beginWaterGush.
			owner.endWaterGush();
		}
	}

	private static void horizontal(NativeLargeDoorEntity owner, Level level, boolean flooded) {
		BlockPos pos = owner.getBlockPos();
		// A flooded pass looks up no root, so control stays null and the supply branch below is
		// skipped.
		NativeLargeDoorEntity control = flooded ? null : NativeLargeDoorLifecycle.root(level, pos);
		if (!flooded && (control == null || control.placementRecovery()
				|| !NativeFluidWorld.installed(owner)))
			return;
		if (!owner.beginWaterGush())
			return;

		try {
			// Outlet bits: bit 0 below the door, bit 1 above it.
			int previous = owner.waterOutlets();
			int retained = 0;
			int submerged = -1;
			if (control != null && control.getBlockState().getValue(NativeLargeDoorBlock.OPEN)) {
				NativeFluidSlots.Snapshot contents = owner.containedFluids().snapshot();
				FluidStack first = contents.side(0).fluid();
				FluidStack second = contents.side(1).fluid();
				submerged = DoorWaterOutlets.wetSide(first.is(Fluids.WATER), second.is(Fluids.WATER),
						!first.isEmpty(), !second.isEmpty());
				if (submerged >= 0) {
					// submerged 0 feeds the block below through bit value 1, and submerged 1 feeds
					// the block above through bit value 2.
					Direction side = submerged == 0 ? Direction.DOWN : Direction.UP;
					int bit = 1 << submerged;
					if (supply(level, pos.relative(side), (previous & bit) != 0))
						retained |= bit;
				}
			}

			for (int slot = 0; slot < 2; slot++) {
				int bit = 1 << slot;
				if ((previous & bit) == 0 || (retained & bit) != 0)
					continue;
				// Slot 0 is the block below the door, slot 1 the block above.
				if (retainOrDrain(level, slot == 0 ? pos.below() : pos.above(), flooded))
					retained |= bit;
			}
			owner.setWaterOutlets(retained);
			owner.scheduleWaterGush(!flooded && (submerged >= 0 || retained != 0));
		} finally {
			owner.endWaterGush();
		}
	}

	private static boolean supply(Level level, BlockPos target, boolean alreadyRetained) {
		// An unloaded target keeps whatever state the outlet already had.
		if (!NativeFluidWorld.loaded(level, target))
			return alreadyRetained;
		BlockState targetState = level.getBlockState(target);
		boolean water = targetState.getBlock() instanceof LiquidBlock
				&& targetState.getFluidState().is(FluidTags.WATER);
		// The outcome code comes from DoorWaterOutlets: 3 places a water source and schedules its
		// tick, and both 3 and 1 keep the outlet bit.
		int action = DoorWaterOutlets.supply(alreadyRetained, true, water,
				water && targetState.getFluidState().isSource(),
				!targetState.getFluidState().isEmpty(),
				!water && targetState.getFluidState().isEmpty() && targetState.canBeReplaced());
		if (action == 3) {
			// Flag 3 notifies neighbours and sends the change to clients.
			level.setBlock(target, Blocks.WATER.defaultBlockState(), 3);
			level.scheduleTick(target, Fluids.WATER, Fluids.WATER.getTickDelay(level));
		}
		return action == 3 || action == 1;
	}

	private static boolean retainOrDrain(Level level, BlockPos target, boolean flooded) {
		// Outside a flooded pass, an unloaded target keeps its bit, so it is drained on a later
		// pass once loaded.
		if (!flooded && !NativeFluidWorld.loaded(level, target))
			return true;
		BlockState state = level.getBlockState(target);
		boolean ownWater = state.getBlock() instanceof LiquidBlock && state.getFluidState().is(FluidTags.WATER)
				&& state.getFluidState().isSource();
		// A water source here becomes level-1 flowing water with a scheduled tick, so vanilla flow
		// rules let it drain away.
		if (ownWater) {
			level.setBlock(target, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1), 3);
			level.scheduleTick(target, Fluids.FLOWING_WATER, Fluids.FLOWING_WATER.getTickDelay(level));
		}
		// Every path that reaches here drops the outlet bit.
		return false;
	}
}
