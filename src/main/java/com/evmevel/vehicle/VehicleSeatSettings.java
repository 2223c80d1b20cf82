package com.evmevel.vehicle;

import com.evmevel.tiles.TileEntityPilotSeat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Compares a placed pilot seat with its assembled cell and replaces seat tile data in a structure. */
public final class VehicleSeatSettings {
	private VehicleSeatSettings() {}

	/**
	 * Signal edge flags are dropped before comparing, so a seat that differs only in its "High"
	 * edge state still matches. Mode channels 0 to 2 are cleared.
	 */
	static void clearSignalEdges(NBTTagCompound tile) {
		tile.func_82580_o("VehicleSignalHigh");
		for (int mode = 0; mode < 3; mode++)
			tile.func_74775_l("VehicleModeChannels" + mode).func_82580_o("High");
	}

	/** True only when the placed seat at the structure's seat position still matches its vehicle cell. */
	public static boolean matchesPlaced(VehicleStructure structure, World host, BlockPos origin) {
		return matchesPlacedAt(structure, host, origin, structure.seat);
	}

	/** True only when the placed seat still matches the assembled cell at the given position. */
	public static boolean matchesPlacedAt(VehicleStructure structure, World host, BlockPos origin, BlockPos chairPos) {
		VehicleStructure.Cell saved = structure.at(chairPos);
		BlockPos worldPos = origin.func_177971_a(chairPos);
		// A missing cell, an unloaded position, a changed block state, a non-seat tile or a cell
		// without tile data all count as a mismatch.
		if (saved == null || !host.func_175667_e(worldPos) || host.func_180495_p(worldPos) != saved.state
				|| !(host.func_175625_s(worldPos) instanceof TileEntityPilotSeat) || saved.tileData() == null)
			return false;
		// The live data is translated by the negated origin so its positions become
		// structure-relative like the saved data. For example, origin (10, 64, -5) gives the
		// offset (-10, -64, 5).
		NBTTagCompound current = VehicleTileData.translated(host.func_175625_s(worldPos).func_189515_b(
				new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(origin));
		NBTTagCompound expected = saved.tileData();
		clearSignalEdges(current);
		clearSignalEdges(expected);
		return current.equals(expected);
	}

	/** Replaces the tile data of the structure's seat cell. */
	public static VehicleStructure replace(VehicleStructure base, NBTTagCompound seatTileData,
			BlockPos structureOrigin) {
		return replaceAt(base, base.seat, seatTileData, structureOrigin);
	}

	/** Replaces the selected cell's tile data with the translated data. */
	public static VehicleStructure replaceAt(VehicleStructure base, BlockPos chairPos, NBTTagCompound seatTileData,
			BlockPos structureOrigin) {
		List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
		// Only the cell at chairPos is rebuilt and every other cell is reused. If no cell matches,
		// the result holds the same cells.
		for (VehicleStructure.Cell cell : base.cells)
			cells.add(cell.pos.equals(chairPos)
					? new VehicleStructure.Cell(cell.pos, cell.state, VehicleTileData.translated(seatTileData,
							structureOrigin))
					: cell);
		// Seat, facing and gear count carry over unchanged.
		return new VehicleStructure(cells, base.seat, base.facing, base.gearCount);
	}
}
