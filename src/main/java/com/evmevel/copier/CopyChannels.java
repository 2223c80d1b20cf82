/*
 * Shifts the redstone channel numbers inside copied block data by one increment and returns a
 * structure with the same cells. increment hands the tile data of each "evmevel" block to tile,
 * which shifts flat fields and channel banks through CopyChannelFields. tile then descends into
 * known nested spots: transmitter slots, rack autopilot modules, mode and key-reader entries,
 * screen selector rows, cockpit controls and displays, row lists carrying a Tile, and arm block
 * lists. tile and structure call each other and share one depth counter, which throws past 64.
 * Changes are written into the compounds that cell.tileData() returns.
 */
package com.evmevel.copier;

import com.evmevel.copier.core.CopyChannelFields;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.redstone.ChannelRange;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** Applies one channel increment to copied block data. */
public final class CopyChannels
{
	private CopyChannels() {}

	/**
	 * Returns source itself when delta is zero, after ChannelRange.requireIncrement has accepted
	 * delta; otherwise it builds a new cell list with the same positions and states.
	 */
	public static VehicleStructure increment(VehicleStructure source, int delta)
	{
		ChannelRange.requireIncrement(delta);
		if (delta == 0) return source;
		List<VehicleStructure.Cell> cells = new ArrayList<>();
		for (VehicleStructure.Cell cell : source.cells) {
			NBTTagCompound tile = cell.tileData();
			// Only blocks registered under the "evmevel" namespace are shifted. Cells without
			// tile data are kept as they are.
			if (tile != null && cell.state.func_177230_c().getRegistryName()
					.func_110624_b().equals("evmevel")) tile(tile, delta, 0);
			// Every cell is re-added, shifted or not, so the result keeps the count and order of
			// source.cells.
			cells.add(new VehicleStructure.Cell(cell.pos, cell.state, tile));
		}
		// Display-only sources stay display-only; seat, facing and gearCount carry over only to a
		// full structure.
		return source.displayOnly ? VehicleStructure.display(cells) : new VehicleStructure(
			cells, source.seat, source.facing, source.gearCount);
	}

	/**
	 * Shifts the flat channel fields of one compound; cockpit controls and screen selector rows
	 * use this as well as tile roots.
	 */
	private static void fields(NBTTagCompound data, int delta)
	{ CopyChannelFields.shift(new NbtPrimitiveData(data), delta); }

	private static void bank(NBTTagCompound data, String key, int delta)
	{ CopyChannelFields.shiftBank(new NbtPrimitiveData(data), key, delta); }

	/**
	 * Each entry under ForgeData/VandorTransmission is treated as a slot whose "Channels" bank is
	 * shifted.
	 */
	private static void transmitters(NBTTagCompound data, int delta)
	{
		NBTTagCompound transmitters = data.func_74775_l("ForgeData")
			.func_74775_l("VandorTransmission");
		for (String slot : transmitters.func_150296_c())
			bank(transmitters.func_74775_l(slot), "Channels", delta);
	}

	/**
	 * Only stacks whose id is exactly "evmevel:autopilot_module" have their RackAutopilot
	 * RedstoneChannels bank shifted; other stacks in Items are left alone.
	 */
	private static void installedModules(NBTTagCompound data, int delta)
	{
		NBTTagList stacks = data.func_150295_c("Items", 10);
		for (int slot = 0; slot < stacks.func_74745_c(); slot++) {
			NBTTagCompound stack = stacks.func_150305_b(slot);
			if (!"evmevel:autopilot_module".equals(stack.func_74779_i("id")))
				continue;
			NBTTagCompound module = stack.func_74775_l("tag")
				.func_74775_l("RackAutopilot");
			bank(module, "RedstoneChannels", delta);
		}
	}

	/**
	 * depth is 0 at a cell's own tile and is shared with structure, so a path tile, then arm block
	 * list, then block tile runs at depths 0, 1 and 2.
	 */
	private static void tile(NBTTagCompound data, int delta, int depth)
	{
		// Deep nesting ends in an exception rather than running out of stack; depth 64 is still
		// processed, and 65 throws and aborts the whole increment.
		if (depth > 64) throw new IllegalArgumentException("Nested block channel data is too deep");
		fields(data, delta);
		transmitters(data, delta);
		if ("evmevel:module_rack".equals(data.func_74779_i("id")))
			installedModules(data, delta);
		// These five entries are handled as whole tiles one level deeper, so every rule in this
		// method applies inside them too.
		for (String key : new String[] {"VehicleModeChannels0", "VehicleModeChannels1",
				"VehicleModeChannels2", "DoorKeyReader", "DoorRearKeyReader"})
			if (data.func_150297_b(key, 10)) tile(data.func_74775_l(key), delta, depth + 1);
		// Each of the four screen selector tags that is present has its Rows shifted field by
		// field, with no recursion.
		for (int slot = 0; slot < 4; slot++) {
			String key = TileEntityAnimatedScreenSelector.redstoneTag(slot);
			if (data.func_150297_b(key, 10)) {
				NBTTagList rows = data.func_74775_l(key).func_150295_c("Rows", 10);
				for (int row = 0; row < rows.func_74745_c(); row++)
					fields(rows.func_150305_b(row), delta);
			}
		}

		NBTTagList controls = data.func_150295_c("CockpitControls", 10);
		for (int index = 0; index < controls.func_74745_c(); index++) {
			NBTTagCompound control = controls.func_150305_b(index);
			fields(control, delta);
			bank(control, "LevelChannels", delta);
		}
		NBTTagList displays = data.func_150295_c("CockpitDisplays", 10);
		for (int index = 0; index < displays.func_74745_c(); index++) {
			NBTTagCompound display = displays.func_150305_b(index);
			// Gate is rewritten only when it is present with the checked type, so a display
			// without a gate gets no Gate key.
			if (display.func_150297_b("Gate", 3))
				display.func_74768_a("Gate", ChannelRange.shift(
					display.func_74762_e("Gate"), delta));
			bank(display, "ReceiveChannels", delta);
		}

		// A row is followed only when its Tile id starts with "evmevel:", which matches the
		// namespace test in increment.
		for (String key : new String[] {"Sources", "Cells", "Origins", "RampSourceTiles"}) {
			NBTTagList rows = data.func_150295_c(key, 10);
			for (int index = 0; index < rows.func_74745_c(); index++) {
				NBTTagCompound row = rows.func_150305_b(index);
				// Nested rows are followed only when their tile id carries the "evmevel:"
				// prefix.
				if (row.func_150297_b("Tile", 10)
						&& row.func_74775_l("Tile").func_74779_i("id").startsWith("evmevel:"))
					tile(row.func_74775_l("Tile"), delta, depth + 1);
			}
		}
		NBTTagCompound payload = data.func_74775_l("ArmPayload");
		NBTTagCompound stored = data.func_74775_l("ArmStoredSections");
		if (payload.func_150297_b("Blocks", 10))
			structure(payload.func_74775_l("Blocks"), delta, depth + 1);
		if (payload.func_150297_b("PlacedBlocks", 10))
			structure(payload.func_74775_l("PlacedBlocks"), delta, depth + 1);
		if (stored.func_150297_b("Blocks", 10))
			structure(stored.func_74775_l("Blocks"), delta, depth + 1);
	}

	/**
	 * Each block's State indexes Palette, and a block is recursed into only when that palette Name
	 * starts with "evmevel:" and the block carries a Tile.
	 */
	private static void structure(NBTTagCompound data, int delta, int depth)
	{
		if (depth > 64) throw new IllegalArgumentException("Nested block channel data is too deep");
		NBTTagList palette = data.func_150295_c("Palette", 10);
		NBTTagList blocks = data.func_150295_c("Blocks", 10);
		for (int index = 0; index < blocks.func_74745_c(); index++) {
			NBTTagCompound block = blocks.func_150305_b(index);
			int state = block.func_74762_e("State");
			// With 3 palette entries, a State of 3 or -1 throws and rejects the whole copy rather
			// than skipping that block.
			if (state < 0 || state >= palette.func_74745_c())
				throw new IllegalArgumentException("Invalid nested block palette");
			if (palette.func_150305_b(state).func_74779_i("Name").startsWith("evmevel:")
					&& block.func_150297_b("Tile", 10))
				tile(block.func_74775_l("Tile"), delta, depth + 1);
		}
	}
}
