package com.evmevel.gear;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ArmPassages {
	private ArmPassages() { }

	// Looks up to 8 loaded cells along each side, passing only through door cells,
	// for an arm controller that currently occupies the given cell.
	public static boolean occupied(World world, BlockPos pos) {
		// Client worlds and unloaded origins always report unoccupied.
		if (world == null || world.field_72995_K || !GearAssembly.loaded(world, pos)) return false;
		for (EnumFacing side : EnumFacing.values()) {
			for (int distance = 1; distance <= 8; distance++) {
				BlockPos at = pos.func_177967_a(side, distance);
				// An unloaded cell ends the search in that direction.
				if (!GearAssembly.loaded(world, at)) break;
				TileEntity te = world.func_175625_s(at);
				if (te instanceof GearTileEntity) {
					GearTileEntity arm = ((GearTileEntity) te).loadedController();
					if (arm != null && arm.occupiesNow(pos)) return true;
					// The first gear tile found ends this direction whether it occupies the cell
					// or not.
					break;
				}
				if (!GearAssembly.doorCell(world, at)) break;
			}
		}
		return false;
	}
}
