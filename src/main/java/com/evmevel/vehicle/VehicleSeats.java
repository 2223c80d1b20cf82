package com.evmevel.vehicle;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.tiles.TileEntityProgrammableChair;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/** Shared support and seat-height rules for drive seats:
 *  pilot seats and the programmable bridge chair.
 *  A programmable chair's style and height offset change the seated position,
 *  so that geometry is read from its tile entity rather than from the block state. */
public final class VehicleSeats {

	private VehicleSeats() {}

	/** A drive seat: a pilot seat or a programmable bridge chair. */
	public static boolean supports(IBlockState state) {
		// && binds tighter than ||, so the registry-name check applies only to bridge chairs and
		// every pilot seat qualifies.
		return state.func_177230_c() instanceof BlockPilotSeat
				|| state.func_177230_c() instanceof BlockBridgeChair
				&& "programmable_chair".equals(state.func_177230_c().getRegistryName().func_110623_a());
	}

	/** Maps the upper half of a supported seat to its lower block. */
	public static BlockPos lower(IBlockState state, BlockPos pos) {
		return supports(state) && state.func_177229_b(BlockBridgeChair.UPPER) ? pos.func_177977_b() : pos;
	}

	/** Seat height above the block's floor.  A programmable chair reports its
	 *  style pose plus its height offset in pixels. */
	public static double height(IBlockAccess world, BlockPos pos) {
		IBlockState state = world.func_180495_p(pos);
		if (state.func_177230_c() instanceof BlockPilotSeat)
			return BlockPilotSeat.seatHeight(world, pos);
		// Without a programmable chair tile, style index 0 and a zero offset are used.
		TileEntity raw = world.func_175625_s(pos);
		TileEntityProgrammableChair tile =
				raw instanceof TileEntityProgrammableChair ? (TileEntityProgrammableChair) raw : null;
		// The pixel offset is divided by 16. For example, an offset of 4 pixels raises the seat by
		// 0.25 of a block.
		return BlockBridgeChair.Style.byIndex(
				tile == null ? 0 : tile.getStyle()).seatY + (tile == null ? 0 : tile.getHeightOffsetPixels()) / 16.0;
	}
}
